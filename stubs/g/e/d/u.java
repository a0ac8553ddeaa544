package g.e.d;

/** Stand-in kept under its obfuscated name: an unchecked exception type that callers catch. */
public class u extends RuntimeException {

    public u(String message) {
        super(message);
    }
}
