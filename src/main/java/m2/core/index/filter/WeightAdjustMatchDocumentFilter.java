/*
 * Adds adjustValue to the weight of each document whose stored field equals any configured value
 * byte for byte. No document is dropped. The field bytes for docs[from..to) are read in one bulk
 * call into the shared buffer, and each document takes elemsize bytes there.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

/**
 * Filter for match value with adjust weight.
 */
public class WeightAdjustMatchDocumentFilter extends WeightAdjustSingleValueDocumentFilter {

	public WeightAdjustMatchDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue) throws NxException {
		super(service, charValue, bulkFactor, adjustValue);
	}

	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to) throws NxException {
		if (!dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("WeightAdjustMatchDocumentFilter", "[ERROR] filter documents", "Unsupported method.");
		}
		int bufferPos = 0;
		for (int i = from; i < to; ++i) {
			for (int v = 0; v < nValue; ++v) {
				final byte[] currentValue = value[v];
				int j;
				for (j = 0; j < elemsize; ++j) {
					if (buffer[bufferPos + j] != currentValue[j]) {
						break;
					}
				}
				// When j reaches elemsize, every byte matched. The break skips the remaining
				// values, so a weight of 10 with adjustValue 5 becomes 15 once, even if two values
				// match.
				if (j == elemsize) {
					weights[i] += adjustValue;
					break;
				}
			}
			bufferPos += elemsize;
		}
		// The result is the count of documents examined, not the count adjusted.
		return to - from;
	}

}
