/*
 * Filters an offset/length slice of an int result array, optionally alongside a matching weight
 * array.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

public interface DocumentFilter {
	public int filter(int result[], int offset, int length) throws NxException;
	
	public int filterWithWeight(int result[], int weight[], int offset, int length) throws NxException;
	
}
