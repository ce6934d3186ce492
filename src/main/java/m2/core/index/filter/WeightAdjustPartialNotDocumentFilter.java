/*
 * Adds adjustValue to documents whose stored field contains none of the configured values, as
 * checked by the inherited indexOf. Matching documents are left unchanged, and every document in
 * the range stays in the result.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

public class WeightAdjustPartialNotDocumentFilter extends PartialMatchDocumentFilter {

	protected final int adjustValue;

	public WeightAdjustPartialNotDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor,
			int adjustValue) throws NxException {
		super(service, charValue, bulkFactor);
		this.adjustValue = adjustValue;
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		// Only the weighted call is supported.
		throw new NxException("WeightAdjustPartialNotDocumentFilter", "[ERROR] filter documents", "Unsupported method.");
	}

	@Override
	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to)
			throws NxException {
		if (!dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("WeightAdjustPartialNotDocumentFilter", "[ERROR] filtering documents",
					"Cannot find filtering information.");
		}
		int bufferPos = 0;
		for (int i = from; i < to; ++i) {
			int v;
			for (v = 0; v < nValue; ++v) {
				// Any hit means the document is excluded from the increase.
				if (indexOf(buffer, bufferPos, elemsize, value[v]) >= 0) {
					break;
				}
			}
			// This is reached with v equal to nValue only when every value was searched without a
			// hit.
			if (v == nValue) {
				weights[i] += adjustValue;
			}
			bufferPos += elemsize;
		}
		// Returns to - from because no document is removed.
		return to - from;
	}

}
