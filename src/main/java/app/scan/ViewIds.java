/*
 * Font resource ids; ErrorDialogFragment loads both through ResourcesCompat.getFont.
 */
package app.scan;

public final class ViewIds {

    public static final int fontFamilyId = 0x7f090001;

    public static final int fontWeightId = 0x7f090002;
}
