/*
 * Holds an original text, its transformed text and the index mapping between them, so spans found
 * in one can be located in the other. The constructor copies both texts and builds forward and
 * reverse maps from a per-input array in which -1 marks dropped input chars. IndexIterator walks
 * the mapped indices of either side and reports the span up to the next mapped index. main
 * reproduces this on a fixed sample.
 */
package m2.core.search.symbolmap;

import java.util.Arrays;

public class TextBridge {
    private static final int DISABLED = -1;
    private final char[] input;
    private final char[] output;
    private final int[] in2Out;
    private final int[] out2In;
    /**
     * map[i] is the output index for input i; map must not be longer than input, and its values
     * must be below output.length. When several inputs share an output, out2In keeps the last one.
     */
    public TextBridge(char[] input, char[] output, int[] map) {
        this.input = new char[input.length];
        System.arraycopy(input, 0, this.input, 0, input.length);
        this.output = new char[output.length];
        System.arraycopy(output, 0, this.output, 0, output.length);
        in2Out = new int[this.input.length];
        out2In = new int[this.output.length];
        // Output positions that no input maps to stay -1.
        Arrays.fill(out2In, DISABLED);
        for (int i = 0; i < map.length; ++i) {
            in2Out[i] = map[i];
            if (map[i] != DISABLED) {
                out2In[map[i]] = i;
            }
        }
    }
    public int toInputIndex(int outputIndex) {
        // An index at or past the end returns the other side's length as an end marker, e.g.
        // toOutputIndex(33) on the sample gives 19; unmapped positions return -1.
        if (outputIndex >= output.length) return input.length;
        return out2In[outputIndex];
    }
    public int toOutputIndex(int inputIndex) {
        if (inputIndex >= input.length) return output.length;
        return in2Out[inputIndex];
    }
    public IndexIterator getInputIndexIterator() {
        return new IndexIterator(in2Out);
    }
    public IndexIterator getOutputIndexIterator() {
        return new IndexIterator(out2In);
    }
    public char[] getOutput() {
        char[] copy = new char[output.length];
        System.arraycopy(output, 0, copy, 0, output.length);
        return copy;
    }
    /**
     * Walks only the mapped indices. length() reaches up to the next mapped index, so unmapped
     * entries join the span before them. In the main sample, input 9 has length 6 ("&nbsp;") and
     * output 0 has length 3 ("TEL").
     */
    public class IndexIterator {
        private static final int NO_MORE_INDEX = -1;
        int index = DISABLED;
        int[] indices;
        public IndexIterator(int[] indices) {
            this.indices = indices;
        }
        public int next() {
        	int lookup = lookup();
            // After returning -1, index is -1 again, so a further next() starts over from index 0.
            return index = lookup == indices.length ? NO_MORE_INDEX : lookup;
        }
        // next mapped index after the current one, or indices.length if none
        private int lookup() {
            int tempIndex = index;
            for (++tempIndex; tempIndex < indices.length && indices[tempIndex] == DISABLED; ++tempIndex) {
            }
            return tempIndex >= indices.length ? indices.length: tempIndex;
        }
        public int length() {
            int lookup = lookup();
            // At the last mapped index, lookup returns indices.length: in the sample, input 32 has
            // length 33 - 32 = 1 and output 16 has length 19 - 16 = 3.
            return lookup - index;
        }
    }

	public static void main(String[] args) {
		String original = "\u260f\ud55c\uae00\u6f22\u6587aBcD&nbsp;&gt;&lt; &#xAC00;\u00bc";
		String trans    = "TEL\ud55c\uae00\ud55c\ubb38ABCD >< \uac001/4";
		// One entry per original char; -1 entries are chars folded into the span before them, e.g.
		// indices 10 to 14 after input 9.
		int[] map = {0, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb,
				     -1, -1, -1, -1, -1, 0xc, -1, -1, -1, 0xd, 
				     -1, -1, -1, 0xe, 0xf, -1, -1, -1, -1, -1, 
				     -1, -1, 0x10};
		TextBridge textBridge = new TextBridge(original.toCharArray(), trans.toCharArray(), map);
		IndexIterator inputIndexIterator = textBridge.getInputIndexIterator();
		printMatches(original, inputIndexIterator);
		IndexIterator outputIndexIterator = textBridge.getOutputIndexIterator();
		printMatches(trans, outputIndexIterator);
	}

	private static void printMatches(String original,
			IndexIterator inputIndexIterator) {
		int index = 0;
		while ((index = inputIndexIterator.next()) != IndexIterator.NO_MORE_INDEX) {
			int length = inputIndexIterator.length();
			System.out.print(index + "\t" + length);
			System.out.println("\t" + new String(original.toCharArray(), index, length));
		}
	}
}
