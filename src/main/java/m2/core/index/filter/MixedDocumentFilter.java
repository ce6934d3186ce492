/*
 * Applies several filters in turn to the same docs slice, so a document survives only if every
 * filter keeps it.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

public class MixedDocumentFilter implements DocumentFilter
{
	private final DocumentFilter[] filters;
	private final int nFilter;

	public MixedDocumentFilter(final DocumentFilter[] filters)
	{
		nFilter = filters.length;
		this.filters = filters;
	}
	
	public int filter(final int[] docs, final int from, int to) throws NxException
	{
		int size = 0;
		// With no filters, every doc in the slice passes.
		if (nFilter == 0) {
			size = to - from;
		} else {
			for (int i = 0; i < nFilter; i++)
			{
				size = this.filters[i].filter(docs, from, to);
				// Each later filter sees only the survivors; for example, if the first keeps 40 of
				// 100 docs, the second runs on docs[from, from+40).
				to = from + size;
			}
		}
		return size;
	}
	
	public int filterWithWeight(final int[] docs, final int[] weights, final int from, int to) throws NxException
	{
		int size = 0;
		if (nFilter == 0) {
			size = to - from;
		} else {
			for (int i = 0; i < nFilter; i++)
			{
				size = this.filters[i].filterWithWeight(docs, weights, from, to);
				to = from + size;
			}
		}
		return size;
	}
}
