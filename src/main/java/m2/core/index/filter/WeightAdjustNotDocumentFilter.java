/*
 * Adds adjustValue only to documents whose stored field equals none of the configured values,
 * which is the inverse of the match filter. All field bytes come from one bulk read, and each
 * document takes elemsize bytes of the shared buffer.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

/**
 * Filter for not match value with adjust weight.
 */
public class WeightAdjustNotDocumentFilter extends WeightAdjustSingleValueDocumentFilter {

	public WeightAdjustNotDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue)
			throws NxException {
		super(service, charValue, bulkFactor, adjustValue);
	}

	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to)
			throws NxException {
		if (!dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("WeightAdjustNotDocumentFilter", "[ERROR] filter documents", "Unsupported method.");
		}
		int bufferPos = 0;
		for (int i = from; i < to; ++i) {
			int v;
			for (v = 0; v < nValue; ++v) {
				final byte[] currentValue = value[v];
				int j;
				for (j = 0; j < elemsize; ++j) {
					if (buffer[bufferPos + j] != currentValue[j]) {
						break;
					}
				}
				// A full-length match stops the scan early, which leaves v below nValue.
				if (j == elemsize) {
					break;
				}
			}
			// v equals nValue only when no value matched. For example, with two values and no
			// match, v ends at 2 and the weight is raised.
			if (v == nValue) {
				weights[i] += adjustValue;
			}
			bufferPos += elemsize;
		}
		return to - from;
	}

}
