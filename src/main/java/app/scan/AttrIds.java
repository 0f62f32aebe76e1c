/*
 * Declares four fixed int constants under attribute names; nothing here is computed at run time.
 */
package app.scan;

public final class AttrIds {

    public static final int attrShape   = 0x7f01002f;

    public static final int attrTint    = 0x7f010031;

    public static final int attrElevation = 0x7f010032;

    public static final int attrRadius  = 0x7f010034;
}
