/*
 * Maps characters through the symbol table, optionally first stripping HTML entities and applying
 * the Japanese transform, and records where each input char ended up. The char-array get runs the
 * enabled stages in order, HTML then Japanese, and composes their position maps with
 * mergePosition. It then maps every remaining char through symbols. The position map is instance
 * state overwritten by each call, so getPosition reflects only the latest transform.
 */
package m2.core.search.symbolmap;

import aiur.forge.util.vector.CharVector;

import m2.core.search.symbolmap.japanese.JapaneseTransformer;
import m2.core.util.HTMLSpecialCharRemover;

public class SymbolMapTransformer
extends SymbolTable
 implements SymbolTransformer
{
    private SymbolTransformer remover = null;
    private SymbolTransformer jpTransformer = null;
    private int[] position;
    public SymbolMapTransformer(char[] symbols, boolean html) {
        this(symbols, html, false);
    }
    public SymbolMapTransformer(char[] symbols, boolean html, boolean japanese) {
        super(symbols, html, japanese);
        if (html)
            remover = new HTMLSpecialCharRemover();
        if (japanese)
            jpTransformer = new JapaneseTransformer();
    }
    public char get(char c) {
        return super.get(c);
    }
    // chains two position maps: original -> intermediate -> final
    public int[] mergePosition(int[] first, int[] second) {
        // Precondition: each non -1 value of first is a valid index into second. For example,
        // first {0,-1,1} and second {0,2} give {0,-1,2}, and -1 keeps dropped chars dropped.
        int[] res = new int[first.length];
        for (int i = 0; i < res.length; ++i) {
            if (first[i] == -1) res[i] = -1;
            else res[i] = second[first[i]];
        }
        return res;
    }
    public char[] get(char[] cs) {
        if (!html && !japanese) {
            // Plain path: same length and identity positions, e.g. 3 chars give {0,1,2}.
            char[] copy = new char[cs.length];
            position = new int[cs.length];
            for (int i = 0, len = cs.length; i < len; ++i) {
                copy[i] = symbols[cs[i]];
                position[i] = i;
            }            
            return copy;
        }
        char[] copy = null;
        if (html) {
            copy = remover.transform(cs);
            position = remover.getPosition();
        }
        if (japanese) {
            // HTML already ran, so the Japanese transform sees its output and positions are
            // chained back to the original input.
            if (copy != null) {
                copy = jpTransformer.transform(copy);
                int[] pos = jpTransformer.getPosition();
                position = mergePosition(position, pos);
            } else {
                copy = jpTransformer.transform(cs);
                position = jpTransformer.getPosition();
            }
        }
        // Table lookup runs last, on the already shortened text.
        for (int i = 0, len = copy.length; i < len; ++i)
            copy[i] = symbols[copy[i]];
        return copy;
    }

    public CharVector get(CharVector cv) {
        return super.get(cv);
    }

    public String get(String str) {
        return super.get(str);
    }
    public int[] getPosition() {
        return position;
    }
    public char[] transform(char[] input) {
        return get(input);
    }

}
