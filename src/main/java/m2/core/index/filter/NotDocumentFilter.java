/*
 * Keeps the documents whose filter record equals none of the target values, which is the
 * complement of MatchDocumentFilter over the same slice, and compacts the survivors in place.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

public class NotDocumentFilter extends SingleValueDocumentFilter
{
	public NotDocumentFilter(final FilterInfoService service, final char[][] charValue, final int bulkFactor) throws NxException
	{
		super(service, charValue, bulkFactor);
	}
	
	@Override
    public int filter(final int[] docs, final int from, final int to) throws NxException
	{
		if (dataFile.getBulk(docs, from, to, buffer) == false) {
			throw new NxException("NotDocumentFilter", "[ERROR] filtering documents", "Cannot find filtering information."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; i++)
		{
			int v = 0;
			// v reaches nValue only when every comparison failed, because a full match breaks out
			// early; with no values, every doc passes.
			for (; v < nValue; v++) {
				
				// compare field value
				byte [] currentValue = value[v];
				
				int j = 0;
				// Compares exactly elemsize bytes, so each value must be at least that long.
				for (; j < elemsize; j++) {
					if (buffer[bufferPos + j] != currentValue[j]) break;
				}
				
				if (j == elemsize) {
					// value field is equal with filtering field
					break;				
				}
			}
			if (v == nValue) {
				docs[writePos++] = docs[i]; // not match all..
			}
			// Moves to the next record whether or not the doc was kept.
			bufferPos += elemsize;
		}
		return writePos - from;
	}
	@Override
	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to) throws NxException
	{
		if (dataFile.getBulk(docs, from, to, buffer) == false) {
			throw new NxException("NotDocumentFilter", "[ERROR] filtering documents", "Cannot find filtering information."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; i++)
		{
			int v = 0;
			for (; v < nValue; v++) {
				
				// compare field value
				byte [] currentValue = value[v];
				
				int j = 0;
				for (; j < elemsize; j++) {
					if (buffer[bufferPos + j] != currentValue[j]) break;
				}
				
				if (j == elemsize) {
					// value field is equal with filtering field
					break;
				}
			}
			if (v == nValue) {
				// Weights are moved in step with the doc ids.
				docs[writePos] = docs[i];
				weights[writePos] = weights[i]; // not match all..
				writePos++;
			}
			bufferPos += elemsize;
		}
		return writePos - from;
	}
}
