package m2.core.search.symbolmap;

/**
 * The parts of the UTF-16 range that the English and special-character maps rule, as flat
 * [from, to, from, to, ...] pairs, both ends inclusive. Where several options are combined
 * (SymbolTable(Option[])) each option's table is taken only inside its own ranges.
 */
public class SymbolRange
{
    /**
     * ASCII letters and digits (case) and the full-width forms of ASCII (U+FF01-FF5E).
     */
    static int[] engRange = {
        0x0030, 0x0039,
        0x0041, 0x005A,
        0x0061, 0x007A,
        0xFF01, 0xFF5E,
    };

    /**
     * Latin-1 punctuation, general punctuation (dashes, quotes, spaces), CJK punctuation and the
     * small Roman numerals.
     */
    static int[] spCharRange = {
        0x00A0, 0x00BF,
        0x2000, 0x206F,
        0x2160, 0x217F,
        0x3000, 0x303F,
    };
}
