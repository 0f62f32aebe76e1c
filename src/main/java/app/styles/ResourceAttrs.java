/*
 * Pairs int arrays of attribute ids with int constants that name positions inside each array; no
 * logic runs, so every value is fixed when the class loads. A constant named attrsNIndexK always
 * equals K and refers only to array attrsN, so one id can sit at different positions in different
 * sets. Some positions also have no constant. Every array with entries keeps its ids in ascending
 * order. In each such array, every position constant is below the array's length. Because
 * constants name positions rather than ids, inserting an id moves the ids after it while their
 * constants stay the same.
 */
package app.styles;

/** Attribute sets, each followed by the positions of attributes within that set. */
public final class ResourceAttrs {

    /**
     * The positions named for this set run from 0 to 28 with gaps; 4 to 6, 8, 11, 16, 18, 19, 21,
     * 23 and 24 have no constant.
     */
    public static final int[] attrs1 = new int[]{};
    public static final int attrs1Index0 = 0;
    public static final int attrs1Index1 = 1;
    public static final int attrs1Index2 = 2;
    public static final int attrs1Index3 = 3;
    public static final int attrs1Index7 = 7;
    public static final int attrs1Index9 = 9;
    public static final int attrs1Index10 = 10;
    public static final int attrs1Index12 = 12;
    public static final int attrs1Index13 = 13;
    public static final int attrs1Index14 = 14;
    public static final int attrs1Index15 = 15;
    public static final int attrs1Index17 = 17;
    public static final int attrs1Index20 = 20;
    public static final int attrs1Index22 = 22;
    public static final int attrs1Index25 = 25;
    public static final int attrs1Index26 = 26;
    public static final int attrs1Index27 = 27;
    public static final int attrs1Index28 = 28;

    /**
     * Single-entry set. attrs2Index0 selects its only id, the same value that opens attrs19 at
     * position 0.
     */
    public static final int[] attrs2 = new int[]{16842931};
    public static final int attrs2Index0 = 0;

    /**
     * Single-entry set, read through attrs3Index0.
     */
    public static final int[] attrs3 = new int[]{16843071};
    public static final int attrs3Index0 = 0;

    /**
     * Zero-length set with no position constants.
     */
    public static final int[] attrs4 = new int[0];

    /**
     * Six ids. For example, attrs5Index2 is 2 and selects 2130968797, while position 1, holding
     * 2130968653, has no named constant.
     */
    public static final int[] attrs5 = new int[]{2130968646, 2130968653, 2130968797, 2130969133, 2130969741, 2130969890};
    public static final int attrs5Index0 = 0;
    public static final int attrs5Index2 = 2;
    public static final int attrs5Index3 = 3;
    public static final int attrs5Index4 = 4;
    public static final int attrs5Index5 = 5;

    /**
     * Two ids, and no position constants are declared for this set.
     */
    public static final int[] attrs6 = new int[]{2130969048, 2130969243};

    /**
     * Names positions 0 through 7 without gaps.
     */
    public static final int[] attrs7 = new int[]{};
    public static final int attrs7Index0 = 0;
    public static final int attrs7Index1 = 1;
    public static final int attrs7Index2 = 2;
    public static final int attrs7Index3 = 3;
    public static final int attrs7Index4 = 4;
    public static final int attrs7Index5 = 5;
    public static final int attrs7Index6 = 6;
    public static final int attrs7Index7 = 7;

    /**
     * Zero-length like attrs4, also without position constants.
     */
    public static final int[] attrs8 = new int[0];

    /**
     * Four ids, but constants name only positions 1 to 3, so the first id, 16843033, has none.
     * attrs9Index3 selects 2130969876.
     */
    public static final int[] attrs9 = new int[]{16843033, 2130969711, 2130969875, 2130969876};
    public static final int attrs9Index1 = 1;
    public static final int attrs9Index2 = 2;
    public static final int attrs9Index3 = 3;

    /**
     * Each of the four positions has a constant; attrs10Index0 selects 16843074 and attrs10Index3
     * selects 2130969873.
     */
    public static final int[] attrs10 = new int[]{16843074, 2130969871, 2130969872, 2130969873};
    public static final int attrs10Index0 = 0;
    public static final int attrs10Index1 = 1;
    public static final int attrs10Index2 = 2;
    public static final int attrs10Index3 = 3;

    /**
     * Seven ids, each named. attrs11Index6 is the last valid position of this seven-entry array
     * and selects 16843667.
     */
    public static final int[] attrs11 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int attrs11Index0 = 0;
    public static final int attrs11Index1 = 1;
    public static final int attrs11Index2 = 2;
    public static final int attrs11Index3 = 3;
    public static final int attrs11Index4 = 4;
    public static final int attrs11Index5 = 5;
    public static final int attrs11Index6 = 6;

    /**
     * The named positions here start at 1, skip 16 and 17, and end at 19.
     */
    public static final int[] attrs12 = new int[]{};
    public static final int attrs12Index1 = 1;
    public static final int attrs12Index2 = 2;
    public static final int attrs12Index3 = 3;
    public static final int attrs12Index4 = 4;
    public static final int attrs12Index5 = 5;
    public static final int attrs12Index6 = 6;
    public static final int attrs12Index7 = 7;
    public static final int attrs12Index8 = 8;
    public static final int attrs12Index9 = 9;
    public static final int attrs12Index10 = 10;
    public static final int attrs12Index11 = 11;
    public static final int attrs12Index12 = 12;
    public static final int attrs12Index13 = 13;
    public static final int attrs12Index14 = 14;
    public static final int attrs12Index15 = 15;
    public static final int attrs12Index18 = 18;
    public static final int attrs12Index19 = 19;

    /**
     * Only a few positions are named, from 0 up to 126. Positions 2 to 85 and 87 to 115 have no
     * constant.
     */
    public static final int[] attrs13 = new int[]{};
    public static final int attrs13Index0 = 0;
    public static final int attrs13Index1 = 1;
    public static final int attrs13Index86 = 86;
    public static final int attrs13Index116 = 116;
    public static final int attrs13Index117 = 117;
    public static final int attrs13Index118 = 118;
    public static final int attrs13Index119 = 119;
    public static final int attrs13Index120 = 120;
    public static final int attrs13Index121 = 121;
    public static final int attrs13Index122 = 122;
    public static final int attrs13Index123 = 123;
    public static final int attrs13Index124 = 124;
    public static final int attrs13Index125 = 125;
    public static final int attrs13Index126 = 126;

    /**
     * One id, reached through attrs14Index0.
     */
    public static final int[] attrs14 = new int[]{2130968622};
    public static final int attrs14Index0 = 0;

    /**
     * Four ids, each with a constant. attrs15Index1 selects 2130968741.
     */
    public static final int[] attrs15 = new int[]{16843016, 2130968741, 2130968742, 2130968743};
    public static final int attrs15Index0 = 0;
    public static final int attrs15Index1 = 1;
    public static final int attrs15Index2 = 2;
    public static final int attrs15Index3 = 3;

    /**
     * Same shape as attrs15 but with different ids; attrs16Index3 selects 2130968713.
     */
    public static final int[] attrs16 = new int[]{16843015, 2130968705, 2130968712, 2130968713};
    public static final int attrs16Index0 = 0;
    public static final int attrs16Index1 = 1;
    public static final int attrs16Index2 = 2;
    public static final int attrs16Index3 = 3;

    /**
     * Names positions 0 through 7, all contiguous.
     */
    public static final int[] attrs17 = new int[]{};
    public static final int attrs17Index0 = 0;
    public static final int attrs17Index1 = 1;
    public static final int attrs17Index2 = 2;
    public static final int attrs17Index3 = 3;
    public static final int attrs17Index4 = 4;
    public static final int attrs17Index5 = 5;
    public static final int attrs17Index6 = 6;
    public static final int attrs17Index7 = 7;

    /**
     * Names positions 0 through 8, all contiguous.
     */
    public static final int[] attrs18 = new int[]{};
    public static final int attrs18Index0 = 0;
    public static final int attrs18Index1 = 1;
    public static final int attrs18Index2 = 2;
    public static final int attrs18Index3 = 3;
    public static final int attrs18Index4 = 4;
    public static final int attrs18Index5 = 5;
    public static final int attrs18Index6 = 6;
    public static final int attrs18Index7 = 7;
    public static final int attrs18Index8 = 8;

    /**
     * Four ids without position constants. Its first id equals the sole entry of attrs2.
     */
    public static final int[] attrs19 = new int[]{16842931, 16842996, 16842997, 16843137};

    /**
     * Two ids, named at positions 0 and 1.
     */
    public static final int[] attrs20 = new int[]{16843436, 16843437};
    public static final int attrs20Index0 = 0;
    public static final int attrs20Index1 = 1;

    /**
     * Six ids, all named. The id 16842960 sits at attrs21Index1 here but at attrs34Index0 in
     * attrs34, which shows that positions belong to each set.
     */
    public static final int[] attrs21 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int attrs21Index0 = 0;
    public static final int attrs21Index1 = 1;
    public static final int attrs21Index2 = 2;
    public static final int attrs21Index3 = 3;
    public static final int attrs21Index4 = 4;
    public static final int attrs21Index5 = 5;

    /**
     * Names positions 0 through 22 with no gaps.
     */
    public static final int[] attrs22 = new int[]{};
    public static final int attrs22Index0 = 0;
    public static final int attrs22Index1 = 1;
    public static final int attrs22Index2 = 2;
    public static final int attrs22Index3 = 3;
    public static final int attrs22Index4 = 4;
    public static final int attrs22Index5 = 5;
    public static final int attrs22Index6 = 6;
    public static final int attrs22Index7 = 7;
    public static final int attrs22Index8 = 8;
    public static final int attrs22Index9 = 9;
    public static final int attrs22Index10 = 10;
    public static final int attrs22Index11 = 11;
    public static final int attrs22Index12 = 12;
    public static final int attrs22Index13 = 13;
    public static final int attrs22Index14 = 14;
    public static final int attrs22Index15 = 15;
    public static final int attrs22Index16 = 16;
    public static final int attrs22Index17 = 17;
    public static final int attrs22Index18 = 18;
    public static final int attrs22Index19 = 19;
    public static final int attrs22Index20 = 20;
    public static final int attrs22Index21 = 21;
    public static final int attrs22Index22 = 22;

    /**
     * Only positions 1, 5, 7 and 8 have constants.
     */
    public static final int[] attrs23 = new int[]{};
    public static final int attrs23Index1 = 1;
    public static final int attrs23Index5 = 5;
    public static final int attrs23Index7 = 7;
    public static final int attrs23Index8 = 8;

    /**
     * Three ids, with positions 0 and 2 named and position 1 (16843465) left unnamed. 16843126 is
     * at position 0 here and at attrs28Index1 in attrs28.
     */
    public static final int[] attrs24 = new int[]{16843126, 16843465, 2130969578};
    public static final int attrs24Index0 = 0;
    public static final int attrs24Index2 = 2;

    /**
     * One id, with no position constant.
     */
    public static final int[] attrs25 = new int[]{2130969720};

    /**
     * Two ids, both named.
     */
    public static final int[] attrs26 = new int[]{2130969580, 2130969586};
    public static final int attrs26Index0 = 0;
    public static final int attrs26Index1 = 1;

    /**
     * Names positions 0 through 16 in order.
     */
    public static final int[] attrs27 = new int[]{};
    public static final int attrs27Index0 = 0;
    public static final int attrs27Index1 = 1;
    public static final int attrs27Index2 = 2;
    public static final int attrs27Index3 = 3;
    public static final int attrs27Index4 = 4;
    public static final int attrs27Index5 = 5;
    public static final int attrs27Index6 = 6;
    public static final int attrs27Index7 = 7;
    public static final int attrs27Index8 = 8;
    public static final int attrs27Index9 = 9;
    public static final int attrs27Index10 = 10;
    public static final int attrs27Index11 = 11;
    public static final int attrs27Index12 = 12;
    public static final int attrs27Index13 = 13;
    public static final int attrs27Index14 = 14;
    public static final int attrs27Index15 = 15;
    public static final int attrs27Index16 = 16;

    /**
     * Five ids, all named. attrs28Index4 selects 2130969617, the only id here at or above
     * 2130000000.
     */
    public static final int[] attrs28 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969617};
    public static final int attrs28Index0 = 0;
    public static final int attrs28Index1 = 1;
    public static final int attrs28Index2 = 2;
    public static final int attrs28Index3 = 3;
    public static final int attrs28Index4 = 4;

    /**
     * No entries and no position constants.
     */
    public static final int[] attrs29 = new int[]{};

    /**
     * Names positions 0 to 5 and 10 to 15; positions 6 to 9 have no constant.
     */
    public static final int[] attrs30 = new int[]{};
    public static final int attrs30Index0 = 0;
    public static final int attrs30Index1 = 1;
    public static final int attrs30Index2 = 2;
    public static final int attrs30Index3 = 3;
    public static final int attrs30Index4 = 4;
    public static final int attrs30Index5 = 5;
    public static final int attrs30Index10 = 10;
    public static final int attrs30Index11 = 11;
    public static final int attrs30Index12 = 12;
    public static final int attrs30Index13 = 13;
    public static final int attrs30Index14 = 14;
    public static final int attrs30Index15 = 15;

    /**
     * Names position 0 and positions 2 through 29; position 1 has no constant.
     */
    public static final int[] attrs31 = new int[]{};
    public static final int attrs31Index0 = 0;
    public static final int attrs31Index2 = 2;
    public static final int attrs31Index3 = 3;
    public static final int attrs31Index4 = 4;
    public static final int attrs31Index5 = 5;
    public static final int attrs31Index6 = 6;
    public static final int attrs31Index7 = 7;
    public static final int attrs31Index8 = 8;
    public static final int attrs31Index9 = 9;
    public static final int attrs31Index10 = 10;
    public static final int attrs31Index11 = 11;
    public static final int attrs31Index12 = 12;
    public static final int attrs31Index13 = 13;
    public static final int attrs31Index14 = 14;
    public static final int attrs31Index15 = 15;
    public static final int attrs31Index16 = 16;
    public static final int attrs31Index17 = 17;
    public static final int attrs31Index18 = 18;
    public static final int attrs31Index19 = 19;
    public static final int attrs31Index20 = 20;
    public static final int attrs31Index21 = 21;
    public static final int attrs31Index22 = 22;
    public static final int attrs31Index23 = 23;
    public static final int attrs31Index24 = 24;
    public static final int attrs31Index25 = 25;
    public static final int attrs31Index26 = 26;
    public static final int attrs31Index27 = 27;
    public static final int attrs31Index28 = 28;
    public static final int attrs31Index29 = 29;

    /**
     * Five ids with only the two ends named: attrs32Index0 selects 16842752 and attrs32Index4
     * selects 2130969857.
     */
    public static final int[] attrs32 = new int[]{16842752, 16842970, 2130969582, 2130969585, 2130969857};
    public static final int attrs32Index0 = 0;
    public static final int attrs32Index4 = 4;

    /**
     * Three ids, all named; attrs33Index0 selects 16842964.
     */
    public static final int[] attrs33 = new int[]{16842964, 2130968655, 2130968656};
    public static final int attrs33Index0 = 0;
    public static final int attrs33Index1 = 1;
    public static final int attrs33Index2 = 2;

    /**
     * Three ids, all named. attrs34Index0 selects 16842960, the id that attrs21 holds at position
     * 1.
     */
    public static final int[] attrs34 = new int[]{16842960, 16842994, 16842995};
    public static final int attrs34Index0 = 0;
    public static final int attrs34Index1 = 1;
    public static final int attrs34Index2 = 2;
}
