/*
 * Raises the weight of each document whose stored field falls inside any configured range. The
 * field is decoded to an int, and each range value1[v]..value2[v] includes both ends. Only
 * filterWithWeight is supported.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

public class WeightAdjustRangeDocumentFilter extends RangeDocumentFilter {

	protected final int adjustValue;

	public WeightAdjustRangeDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor,
			int adjustValue) throws NxException {
		super(service, charValue, bulkFactor);
		this.adjustValue = adjustValue;
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustRangeDocumentFilter", "[ERROR] filter documents", "Unsupported method.");
	}

	@Override
	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to)
			throws NxException {
		if (!dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("WeightAdjustRangeDocumentFilter", "[ERROR] filtering documents",
					"Cannot find filtering information.");
		}
		int bufferPos = 0;
		for (int i = from; i < to; ++i) {
			// Decodes elemsize bytes at bufferPos. Advancing bufferPos right away keeps the next
			// document's offset correct whether or not a range matches.
			final int intValue = fieldSetting.fromByteToInt(buffer, bufferPos, elemsize);
			bufferPos += elemsize;
			for (int v = 0; v < nValue; ++v) {
				// Both bounds are inclusive. With the range 10..20, the values 10 and 20 gain
				// adjustValue and 21 does not. The break keeps overlapping ranges from adding
				// twice.
				if (intValue >= value1[v] && intValue <= value2[v]) {
					weights[i] += adjustValue;
					break;
				}
			}
		}
		// Returns the count examined, since every document is kept.
		return to - from;
	}

}
