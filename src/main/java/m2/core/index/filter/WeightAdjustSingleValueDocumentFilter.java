/*
 * Holds the adjustValue shared by the exact-value match and not-match weight filters. It disables
 * plain filtering, so these subclasses only change weights through filterWithWeight and never
 * narrow the document list.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

/**
 * Abstract class for single value filters that adjust weights instead of
 * filtering documents.
 */
public abstract class WeightAdjustSingleValueDocumentFilter extends SingleValueDocumentFilter {

	protected final int adjustValue;

	public WeightAdjustSingleValueDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor,
			int adjustValue) throws NxException {
		super(service, charValue, bulkFactor);
		this.adjustValue = adjustValue;
	}

	/**
	 * Always throws, because these filters adjust weights instead of removing documents.
	 */
	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustSingleValueDocumentFilter", "[ERROR] filter documents",
				"Unsupported method.");
	}

}
