/*
 * Stand-in for the terminal library's colour scheme list, which no registry serves: a few real
 * schemes by name and the default one, written from FontManagerFragment's calls.
 */
package terminal.emulator.core.colors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ColorSchemes {

    private static final Map<String, ColorScheme> SCHEMES = new LinkedHashMap<>();

    static {
        SCHEMES.put("Solarized Dark", new ColorScheme(0xFF839496, 0xFF93A1A1, 0xFF002B36));
        SCHEMES.put("Solarized Light", new ColorScheme(0xFF657B83, 0xFF586E75, 0xFFFDF6E3));
        SCHEMES.put("Monokai", new ColorScheme(0xFFF8F8F2, 0xFFFFFFFF, 0xFF272822));
    }

    public static final List<String> schemeNames = Collections.unmodifiableList(new ArrayList<>(SCHEMES.keySet()));

    private ColorSchemes() {
    }

    public static String getDefaultSchemeName() {
        return "Solarized Dark";
    }

    /** The named scheme, or the default one for an unknown name. */
    public static ColorScheme getScheme(String name) {
        ColorScheme scheme = SCHEMES.get(name);
        return scheme != null ? scheme : SCHEMES.get(getDefaultSchemeName());
    }
}
