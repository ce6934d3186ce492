package m2.core.search.symbolmap;

/**
 * getPosition gives, for each index of the last input, its index in the output, or -1 where the
 * character was dropped.
 */
public interface SymbolTransformer {
    public char[] transform(char[] input);
    public int[] getPosition();
}
