package m2.core.search.symbolmap.japanese;

/**
 * Folds Japanese kana variants: half-width katakana and punctuation (U+FF61-FF9F) become their
 * full-width forms, and a voiced or semi-voiced sound mark (half-width U+FF9E/FF9F, spacing
 * U+309B/309C or combining U+3099/309A) that follows a kana able to take it is merged into that
 * kana (ｶﾞ, か゛ and か&#x3099; all become one char). A mark that cannot merge stays, in its
 * full-width spacing form.
 */
public class JapaneseSymbolMap {

    /**
     * Full-width forms of U+FF61 to U+FF9F, in order.
     */
    private static final String HALF_TO_FULL =
        "\u3002\u300c\u300d\u3001\u30fb\u30f2\u30a1\u30a3\u30a5\u30a7\u30a9\u30e3\u30e5\u30e7\u30c3" // ｡｢｣､･ｦｧｨｩｪｫｬｭｮｯ
      + "\u30fc\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd" // ｰｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿ
      + "\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de" // ﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏ
      + "\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f3\u309b\u309c"; // ﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜﾝﾞﾟ

    private static final char VOICED = '\u309b';
    private static final char SEMI_VOICED = '\u309c';

    /**
     * Writes into mapping (as long as input) the output index of each input char, or -1 for a
     * mark merged into the kana before it, and returns the folded text as a new array.
     */
    public static char[] apply(char[] input, int[] mapping) {
        MyCharBuffer buffer = new MyCharBuffer(input.length == 0 ? 1 : input.length);
        for (int i = 0; i < input.length; i++) {
            char c = fold(input[i]);
            if ((c == VOICED || c == SEMI_VOICED) && buffer.getSize() > 0) {
                char merged = (c == VOICED) ? voiced(buffer.getTop()) : semiVoiced(buffer.getTop());
                if (merged != 0) {
                    buffer.setTop(merged);
                    mapping[i] = -1;
                    continue;
                }
            }
            mapping[i] = buffer.getSize();
            buffer.append(c);
        }
        return buffer.getArray();
    }

    private static char fold(char c) {
        if (c >= '\uff61' && c <= '\uff9f') return HALF_TO_FULL.charAt(c - '\uff61');
        if (c == '\u3099') return VOICED;
        if (c == '\u309a') return SEMI_VOICED;
        return c;
    }

    // the voiced form of a kana, or 0 if it has none
    private static char voiced(char c) {
        char base = c;
        int offset = 0;
        if (c >= '\u30a1' && c <= '\u30fe') {        // katakana: work on the hiragana place
            base = (char) (c - 0x60);
            offset = 0x60;
        }
        if ((base >= '\u304b' && base <= '\u3062' && (base - '\u304b') % 2 == 0)   // か..ぢ rows k, s, t up to ち
            || base == '\u3064' || base == '\u3066' || base == '\u3068'         // つ て と
            || base == '\u309d')                                                // ゝ
            return (char) (c + 1);
        if (base >= '\u306f' && base <= '\u307b' && (base - '\u306f') % 3 == 0) // は ひ ふ へ ほ
            return (char) (c + 1);
        if (base == '\u3046') return offset == 0 ? '\u3094' : '\u30f4';       // う ウ
        if (offset != 0 && c >= '\u30ef' && c <= '\u30f2') return (char) (c + 8); // ワ ヰ ヱ ヲ
        return 0;
    }

    // the semi-voiced form of a kana (only the h row has one), or 0
    private static char semiVoiced(char c) {
        char base = (c >= '\u30a1' && c <= '\u30fe') ? (char) (c - 0x60) : c;
        if (base >= '\u306f' && base <= '\u307b' && (base - '\u306f') % 3 == 0)
            return (char) (c + 2);
        return 0;
    }
}
