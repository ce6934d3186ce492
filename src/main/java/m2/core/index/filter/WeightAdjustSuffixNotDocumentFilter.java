/*
 * Adds adjustValue to documents whose stored field ends with none of the configured values. Each
 * elemsize-byte slot has trailing two-byte padding trimmed first, and each value is then compared
 * against the end of the remaining content.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

public class WeightAdjustSuffixNotDocumentFilter extends SuffixMatchDocumentFilter {

	protected final int adjustValue;

	public WeightAdjustSuffixNotDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor,
			int adjustValue) throws NxException {
		super(service, charValue, bulkFactor);
		this.adjustValue = adjustValue;
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustSuffixNotDocumentFilter", "[ERROR] filter documents", "Unsupported method.");
	}

	@Override
	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to)
			throws NxException {
		if (!dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("WeightAdjustSuffixNotDocumentFilter", "[ERROR] filtering documents",
					"Cannot find filtering information.");
		}
		int bufferPos = 0;
		for (int i = from; i < to; ++i) {
			// Trimming walks backward from the last byte of the slot.
			int bufferEndPos = bufferPos + elemsize - 1;
			int reduceSize = 0;
			// A pair is removed while the last byte equals blankBytes[0] and the previous one
			// equals blankBytes[1]. Each pair subtracts 2 from reduceSize.
			while (buffer[bufferEndPos] == blankBytes[0] && buffer[bufferEndPos - 1] == blankBytes[1]) {
				bufferEndPos -= 2;
				reduceSize -= 2;
				if (bufferEndPos < bufferPos) {
					break;
				}
			}
			int v;
			for (v = 0; v < nValue; ++v) {
				final byte[] currentValue = value[v];
				final int currentLength = currentValue.length;
				// A value longer than the trimmed content is skipped and counts as a non-match.
				if (currentLength > elemsize + reduceSize) {
					continue;
				}
				// With elemsize 6, no padding and a 2-byte value, bias is 4, so bytes bufferPos+4
				// and bufferPos+5 are compared.
				final int bias = elemsize + reduceSize - currentLength;
				int j;
				for (j = 0; j < currentLength; ++j) {
					if (buffer[bufferPos + bias + j] != currentValue[j]) {
						break;
					}
				}
				if (j == currentLength) {
					break;
				}
			}
			// v equals nValue only when no value matched the end, and only then is the weight
			// raised.
			if (v == nValue) {
				weights[i] += adjustValue;
			}
			bufferPos += elemsize;
		}
		// Returns to - from because the document list itself is not narrowed.
		return to - from;
	}

}
