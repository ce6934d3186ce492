/*
 * Converts a char array through JapaneseSymbolMap.apply, handing it a new int array sized to the
 * input, which getPosition then returns until the next transform call.
 */
package m2.core.search.symbolmap.japanese;

import m2.core.search.symbolmap.SymbolTransformer;

public class JapaneseTransformer implements SymbolTransformer {

    int[] mapping;

    public int[] getPosition() {
        return mapping;
    }

    public char[] transform(char[] input) {
        mapping = new int[input.length];
        return JapaneseSymbolMap.apply(input, mapping);
    }
}
