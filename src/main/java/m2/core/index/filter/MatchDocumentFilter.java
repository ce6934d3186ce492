/*
 * Keeps the documents whose whole filter record equals any of the target values byte for byte, and
 * compacts the survivors to the front of the docs slice in place.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

public class MatchDocumentFilter extends SingleValueDocumentFilter
{
	public MatchDocumentFilter(final FilterInfoService service, final char[][] charValue, final int bulkFactor) throws NxException
	{
		super(service, charValue, bulkFactor);
	}
	
	@Override
	public int filter(final int[] docs, final int from, final int to) throws NxException
	{
		if (dataFile.getBulk(docs, from, to, buffer) == false) {
			throw new NxException("MatchDocumentFilter", "[ERROR] filtering documents", "Cannot find filtering information."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; i++)
		{
			for (int v = 0; v < nValue; v++) {
				
				byte [] currentValue = value[v];
				
				int j = 0;
				// Each target is read for elemsize bytes, so every value must be at least that
				// long; the first differing byte rejects it.
				for (; j < elemsize; j++) {
					if (buffer[bufferPos + j] != currentValue[j]) break;
				}
				
				if (j == elemsize) {
					docs[writePos++] = docs[i]; // match
					// Stops at the first matching value so a doc is written only once.
					break;
				}
			}
			bufferPos += elemsize;
		}
		return writePos - from;
	}
	
	@Override
	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to) throws NxException
	{
		if (dataFile.getBulk(docs, from, to, buffer) == false) {
			throw new NxException("MatchDocumentFilter", "[ERROR] filtering documents", "Cannot find filtering information."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; i++)
		{
			for (int v = 0; v < nValue; v++) {
				
				byte [] currentValue = value[v];
				
				int j = 0;
				for (; j < elemsize; j++) {
					if (buffer[bufferPos + j] != currentValue[j]) break;
				}
				
				if (j == elemsize) {
					docs[writePos] = docs[i];
					// Weights are copied alongside so they stay paired with their doc ids.
					weights[writePos] = weights[i]; // match
					writePos++;
					break;
				}
			}
			bufferPos += elemsize;
		}
		return writePos - from;
	}
}
