/*
 * Adds adjustValue to documents whose stored field starts with none of the configured values.
 * Prefix bytes are compared at the front of each document's elemsize-byte slot in the buffer
 * filled by one bulk read.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

public class WeightAdjustPrefixNotDocumentFilter extends PrefixMatchDocumentFilter {

	protected final int adjustValue;

	public WeightAdjustPrefixNotDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor,
			int adjustValue) throws NxException {
		super(service, charValue, bulkFactor);
		this.adjustValue = adjustValue;
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustPrefixNotDocumentFilter", "[ERROR] filter documents", "Unsupported method.");
	}

	@Override
	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to)
			throws NxException {
		if (!dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("WeightAdjustPrefixNotDocumentFilter", "[ERROR] filtering documents",
					"Cannot find filtering information.");
		}
		int bufferPos = 0;
		for (int i = from; i < to; ++i) {
			int v;
			for (v = 0; v < nValue; ++v) {
				final byte[] currentValue = value[v];
				final int currentLength = currentValue.length;
				// Skipping an over-long value counts as a non-match for it, and it keeps reads
				// inside the slot.
				if (currentLength > elemsize) {
					continue;
				}
				int j;
				for (j = 0; j < currentLength; ++j) {
					if (buffer[bufferPos + j] != currentValue[j]) {
						break;
					}
				}
				// A full prefix match leaves v below nValue, so the document gets no adjustment.
				if (j == currentLength) {
					break;
				}
			}
			// v equals nValue only after every value failed or was skipped. For example, values of
			// 12 bytes against an 8-byte field are all skipped, so the weight is raised.
			if (v == nValue) {
				weights[i] += adjustValue;
			}
			bufferPos += elemsize;
		}
		return to - from;
	}

}
