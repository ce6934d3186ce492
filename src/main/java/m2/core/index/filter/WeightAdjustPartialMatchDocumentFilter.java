/*
 * Raises the weight of each document whose stored field contains any configured value, as found by
 * the inherited indexOf. Non-matching documents keep their weight rather than being removed. Only
 * filterWithWeight works.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

public class WeightAdjustPartialMatchDocumentFilter extends PartialMatchDocumentFilter {

	protected final int adjustValue;

	public WeightAdjustPartialMatchDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor,
			int adjustValue) throws NxException {
		super(service, charValue, bulkFactor);
		this.adjustValue = adjustValue;
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		// Plain filtering is refused, so callers must go through filterWithWeight.
		throw new NxException("WeightAdjustPartialMatchDocumentFilter", "[ERROR] filter documents",
				"Unsupported method.");
	}

	@Override
	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to)
			throws NxException {
		if (!dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("WeightAdjustPartialMatchDocumentFilter", "[ERROR] filtering documents",
					"Cannot find filtering information.");
		}
		// The buffer holds one elemsize-byte slot per document, with docs[from] at offset 0, so
		// bufferPos trails i by from.
		int bufferPos = 0;
		for (int i = from; i < to; ++i) {
			for (int v = 0; v < nValue; ++v) {
				// A non-negative indexOf result counts as a hit. The break keeps the increase to
				// one per document.
				if (indexOf(buffer, bufferPos, elemsize, value[v]) >= 0) {
					weights[i] += adjustValue;
					break;
				}
			}
			bufferPos += elemsize;
		}
		return to - from;
	}

}
