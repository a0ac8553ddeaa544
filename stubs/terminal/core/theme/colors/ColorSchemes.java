/*
 * Stand-in for the terminal library's other name of the colour scheme list (FontEditorLayout):
 * it hands on to terminal.emulator.core.colors.ColorSchemes.
 */
package terminal.core.theme.colors;

public final class ColorSchemes {

    private ColorSchemes() {
    }

    public static String getDefaultColorScheme() {
        return terminal.emulator.core.colors.ColorSchemes.getDefaultSchemeName();
    }
}
