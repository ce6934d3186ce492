/*
 * Base for weight-adjusting single-value filters: it keeps the amount to add to a weight and
 * rejects plain filtering.
 */
package m2.core.index.filter.multiple;

import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

public abstract class WeightAdjustSingleValueDocumentMultiFilter extends SingleValueDocumentMultiFilter {

	protected final int adjustValue;
	
	public WeightAdjustSingleValueDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue, boolean conditionAll) throws NxException {
		super(service, charValue, bulkFactor, conditionAll);
		this.adjustValue = adjustValue;
	}
	
	/**
	 * Plain filtering always throws, so these filters can only change weights and never drop
	 * documents.
	 */
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustSingleValueDocumentMultiFilter", "[ERROR] filter documents", "Unsupported method.");
	}	
	
}
