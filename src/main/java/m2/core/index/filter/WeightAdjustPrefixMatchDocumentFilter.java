/*
 * Raises the weight of documents whose stored field starts with any configured value, comparing
 * bytes from the start of each document's elemsize-byte slot in the bulk buffer. Documents without
 * a matching prefix keep their weight.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

public class WeightAdjustPrefixMatchDocumentFilter extends PrefixMatchDocumentFilter {

	protected final int adjustValue;

	public WeightAdjustPrefixMatchDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor,
			int adjustValue) throws NxException {
		super(service, charValue, bulkFactor);
		this.adjustValue = adjustValue;
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustPrefixMatchDocumentFilter", "[ERROR] filter documents",
				"Unsupported method.");
	}

	@Override
	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to)
			throws NxException {
		if (!dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("WeightAdjustPrefixMatchDocumentFilter", "[ERROR] filtering documents",
					"Cannot find filtering information.");
		}
		int bufferPos = 0;
		for (int i = from; i < to; ++i) {
			for (int v = 0; v < nValue; ++v) {
				final byte[] currentValue = value[v];
				final int currentLength = currentValue.length;
				// A value longer than the field cannot be its prefix. Skipping it also keeps the
				// byte loop inside this document's slot.
				if (currentLength > elemsize) {
					continue;
				}
				int j;
				// Only the value's own length is compared. For example, with elemsize 8 and a
				// 3-byte value, bytes bufferPos to bufferPos+2 are checked.
				for (j = 0; j < currentLength; ++j) {
					if (buffer[bufferPos + j] != currentValue[j]) {
						break;
					}
				}
				// Every byte of the value matched. The break stops further values from adding
				// adjustValue a second time.
				if (j == currentLength) {
					weights[i] += adjustValue;
					break;
				}
			}
			bufferPos += elemsize;
		}
		return to - from;
	}

}
