/*
 * Raises the weight of documents whose stored field ends with any configured value. Trailing
 * padding, two bytes at a time, is ignored first. Each document's elemsize-byte slot is trimmed,
 * and then each value is aligned to the end of what remains.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

public class WeightAdjustSuffixMatchDocumentFilter extends SuffixMatchDocumentFilter {

	protected final int adjustValue;

	public WeightAdjustSuffixMatchDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor,
			int adjustValue) throws NxException {
		super(service, charValue, bulkFactor);
		this.adjustValue = adjustValue;
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustSuffixMatchDocumentFilter", "[ERROR] filter documents",
				"Unsupported method.");
	}

	@Override
	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to)
			throws NxException {
		if (!dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("WeightAdjustSuffixMatchDocumentFilter", "[ERROR] filtering documents",
					"Cannot find filtering information.");
		}
		int bufferPos = 0;
		for (int i = from; i < to; ++i) {
			// Starts at the last byte of this document's slot.
			int bufferEndPos = bufferPos + elemsize - 1;
			int reduceSize = 0;
			// A pair is trimmed while the last byte equals blankBytes[0] and the one before equals
			// blankBytes[1]. reduceSize goes negative by the trimmed count, so elemsize +
			// reduceSize is the effective length.
			while (buffer[bufferEndPos] == blankBytes[0] && buffer[bufferEndPos - 1] == blankBytes[1]) {
				bufferEndPos -= 2;
				reduceSize -= 2;
				// Stops once the whole slot has been trimmed away.
				if (bufferEndPos < bufferPos) {
					break;
				}
			}
			for (int v = 0; v < nValue; ++v) {
				final byte[] currentValue = value[v];
				final int currentLength = currentValue.length;
				// A value longer than the effective content cannot be a suffix.
				if (currentLength > elemsize + reduceSize) {
					continue;
				}
				int j = 0;
				// bias aligns the value to the content end. For example, with elemsize 10 and one
				// padding pair trimmed (reduceSize -2), a 4-byte value gives bias 4, so bytes
				// bufferPos+4 to bufferPos+7 are compared.
				final int bias = elemsize + reduceSize - currentLength;
				for (; j < currentLength; ++j) {
					if (buffer[bufferPos + bias + j] != currentValue[j]) {
						break;
					}
				}
				// All bytes matched. The break keeps the increase to one per document.
				if (j == currentLength) {
					weights[i] += adjustValue;
					break;
				}
			}
			// Moves by the full elemsize, because trimming only affects comparison and not slot
			// layout.
			bufferPos += elemsize;
		}
		return to - from;
	}

}
