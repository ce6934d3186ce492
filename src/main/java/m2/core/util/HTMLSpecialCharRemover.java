package m2.core.util;

import java.util.HashMap;

import m2.core.search.symbolmap.SymbolTransformer;

/**
 * Decodes HTML character references: named ones (&amp;nbsp; &amp;lt; ...), decimal &amp;#44032;
 * and hexadecimal &amp;#xAC00;. A reference needs its closing ';'; anything else is copied as it
 * is. getPosition maps each input index to its output index: the '&amp;' of a reference goes to
 * the decoded char, the rest of the reference to -1. transform always returns a new array.
 */
public class HTMLSpecialCharRemover implements SymbolTransformer {

    private static final int MAX_NAME = 8;
    private static final HashMap<String, Character> ENTITIES = new HashMap<String, Character>();
    static {
        String[] names = {
            "nbsp", "lt", "gt", "amp", "quot", "apos",
            "copy", "reg", "trade", "middot", "times", "divide", "deg", "plusmn",
            "laquo", "raquo", "lsquo", "rsquo", "ldquo", "rdquo", "ndash", "mdash", "hellip", "bull",
            "cent", "pound", "yen", "euro", "sect", "para",
        };
        char[] chars = {
            ' ', '<', '>', '&', '"', '\'',
            '\u00a9', '\u00ae', '\u2122', '\u00b7', '\u00d7', '\u00f7', '\u00b0', '\u00b1',
            '\u00ab', '\u00bb', '\u2018', '\u2019', '\u201c', '\u201d', '\u2013', '\u2014', '\u2026', '\u2022',
            '\u00a2', '\u00a3', '\u00a5', '\u20ac', '\u00a7', '\u00b6',
        };
        for (int i = 0; i < names.length; i++)
            ENTITIES.put(names[i], chars[i]);
    }

    private int[] position;

    public int[] getPosition() {
        return position;
    }

    public char[] transform(char[] input) {
        char[] out = new char[input.length];
        position = new int[input.length];
        int o = 0;
        for (int i = 0; i < input.length; ) {
            if (input[i] == '&') {
                int semi = -1;
                for (int p = i + 1; p < input.length && p <= i + MAX_NAME + 1; p++) {
                    if (input[p] == ';') { semi = p; break; }
                }
                int code = (semi > i + 1) ? decode(input, i + 1, semi) : -1;
                if (code >= 0) {
                    position[i] = o;
                    if (code > 0xFFFF) {
                        out[o++] = Character.highSurrogate(code);
                        out[o++] = Character.lowSurrogate(code);
                    } else {
                        out[o++] = (char) code;
                    }
                    for (int p = i + 1; p <= semi; p++)
                        position[p] = -1;
                    i = semi + 1;
                    continue;
                }
            }
            position[i] = o;
            out[o++] = input[i++];
        }
        if (o == out.length) return out;
        char[] result = new char[o];
        System.arraycopy(out, 0, result, 0, o);
        return result;
    }

    // the code point of the reference body input[from, to), or -1 when it is none
    private static int decode(char[] input, int from, int to) {
        if (input[from] == '#') {
            int radix = 10;
            int p = from + 1;
            if (p < to && (input[p] == 'x' || input[p] == 'X')) { radix = 16; p++; }
            if (p == to) return -1;
            int code = 0;
            for (; p < to; p++) {
                int d = Character.digit(input[p], radix);
                if (d < 0) return -1;
                code = code * radix + d;
                if (code > Character.MAX_CODE_POINT) return -1;
            }
            return code;
        }
        Character c = ENTITIES.get(new String(input, from, to - from));
        return c == null ? -1 : c.charValue();
    }
}
