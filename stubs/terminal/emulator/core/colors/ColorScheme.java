/*
 * Stand-in for the terminal library's colour scheme type, which no registry serves: the colours
 * of one terminal scheme, written from FontManagerFragment's calls.
 */
package terminal.emulator.core.colors;

public class ColorScheme {

    private final int foreground;
    private final int boldForeground;
    private final int background;

    public ColorScheme(int foreground, int boldForeground, int background) {
        this.foreground = foreground;
        this.boldForeground = boldForeground;
        this.background = background;
    }

    public int getForegroundColor(boolean bold) {
        return bold ? boldForeground : foreground;
    }

    public int getBackgroundColor() {
        return background;
    }
}
