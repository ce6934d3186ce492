/*
 * Defines the read side of a document-ID stream that has one posting-wide weight, read one ID at a
 * time or in batches into caller arrays; the implementations shown return -1 when exhausted and
 * report how many slots a batch filled.
 */
package m2.core.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarnable;

public interface OperatedPostingIterator extends SearchWarnable {

	public int next() throws NxException;
	public int nextCount();
	public void nextAndWeight(IDWeight idWeight) throws NxException;
	/**	res docs[from] ... docs[from + actualSize - 1] is true */
	public int next(int[] docs, int from, int booleanSizeLimit) throws NxException;
	public int nextAndWeight(int[] docs, int[] weights, int from, int booleanSizeLimit) throws NxException;

	public int guessedSize();
	public void setPostingWeight(int weight);
	public int getPostingWeight();
	public int getMaxWeight();
}
