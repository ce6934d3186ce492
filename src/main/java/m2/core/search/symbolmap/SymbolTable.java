package m2.core.search.symbolmap;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

/**
 * A char-for-char table over all 65536 UTF-16 units, with the HTML entity and Japanese kana steps
 * that SymbolMapTransformer runs before the table. Tables are shared by all threads; each
 * get(char[]) of a table with those steps runs them through a transformer of its own.
 */
public class SymbolTable
{
    private static SymbolTable identityTable;

    protected final char[] symbols;
    protected final boolean html;
    protected final boolean japanese;

    public SymbolTable(char[] symbols, boolean html, boolean japanese)
    {
        this.symbols = symbols;
        this.html = html;
        this.japanese = japanese;
    }

    /**
     * Combines several options: the identity, overwritten inside each option's range by that
     * option's table, in the given order. The HTML and Japanese steps run if any option asks for
     * them.
     */
    public SymbolTable(SymbolMapManager.Option[] options) throws NxException
    {
        char[] table = identity();
        boolean useHtml = false;
        boolean useJapanese = false;
        for (SymbolMapManager.Option option : options)
        {
            if (option.range != null)
            {
                for (int r = 0; r + 1 < option.range.length; r += 2)
                    copy(option.table, table, option.range[r], option.range[r + 1]);
            }
            else if (option.rangeFrom >= 0)
            {
                copy(option.table, table, option.rangeFrom, option.rangeTo);
            }
            useHtml |= option.html;
            useJapanese |= option.japanese;
        }
        this.symbols = table;
        this.html = useHtml;
        this.japanese = useJapanese;
    }

    private static char[] identity()
    {
        char[] table = new char[65536];
        for (int i = 0; i < table.length; i++)
            table[i] = (char) i;
        return table;
    }

    private static void copy(char[] from, char[] to, int first, int last)
    {
        for (int c = first; c <= last; c++)
            to[c] = from[c];
    }

    /**
     * The identity table, with no HTML or Japanese step.
     */
    public static synchronized SymbolTable getIdentity()
    {
        if (identityTable == null) identityTable = new SymbolTable(identity(), false, false);
        return identityTable;
    }

    /**
     * A new transformer each call, since a transformer keeps the positions of its last input.
     */
    public SymbolTransformer getSymbolTransformer()
    {
        return new SymbolMapTransformer(symbols, html, japanese);
    }

    public char get(char c)
    {
        return symbols[c];
    }

    /**
     * The same text the transformer gives, as a new array.
     */
    public char[] get(char[] cs)
    {
        return getSymbolTransformer().transform(cs);
    }

    /**
     * The mapped span, as a new vector starting at 0.
     */
    public CharVector get(CharVector cv)
    {
        char[] span = new char[cv.length];
        System.arraycopy(cv.vector, cv.start, span, 0, cv.length);
        char[] mapped = get(span);
        return new CharVector(mapped, 0, mapped.length);
    }

    public String get(String str)
    {
        return new String(get(str.toCharArray()));
    }
}
