package m2.core.index.filter.multiple;

import aiur.nexus.common.NxException;

/**
 * Compacts the kept ids to the front of docs[from..to) and returns how many were kept.
 */
public interface DocumentMultiFilter {
	/**
	 * @param docs Document id bulk
	 * @param from start position in the document id bulk array
	 * @param to end position in the document id bulk array
	 * @return valid size
	 */
	public int filter(int[] docs,int from,int to) throws NxException ;

}
