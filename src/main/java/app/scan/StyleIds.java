/*
 * Holds two style constants; ErrorDialogFragment passes alertThemeId as its AlertDialog theme.
 */
package app.scan;

public final class StyleIds {

    public static final int dialogThemeId = 0x7f14033d;

    public static final int alertThemeId = 0x7f1404a4;
}
