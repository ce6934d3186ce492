/*
 * Merges two descending id streams into their union. The constructor reads a head from each input.
 * next() returns the larger head and advances only that input. On a tie it returns the id once and
 * advances both, so an id found in both inputs comes out one time. A negative return happens only
 * when both heads are negative.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarning;
import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;

public class OrPostingIterator implements OperatedPostingIterator{

	private OperatedPostingIterator first,second;
	private int nextFirst,nextSecond;
	private int weight = 1;
	private int nextCount = 0;

	public OrPostingIterator(OperatedPostingIterator first, OperatedPostingIterator second) throws NxException{

		this.first = first;
		nextFirst = first.next();
		this.second = second;
		nextSecond = second.next();

		SearchWarning.set(this, first, second);

	}


	public int nextCount() {
		return nextCount;
	}

	/**
	 * Stays true while either head is a real id, which matches whether next() would return a
	 * non-negative id.
	 */
	public boolean hasNext() {
		return (nextFirst >= 0 || nextSecond >= 0);
	}

    public void nextAndWeight(IDWeight idWeight) throws NxException {
        throw new NxException("OrPostingIterator",
                "[ERROR] get next document and weight",
                "This method is not supported.");
    }

	public int next() throws NxException {

		int returnID;
		if(nextFirst > nextSecond){
			returnID = nextFirst;
			nextFirst = first.next();
		}else if(nextSecond > nextFirst){
			returnID = nextSecond;
			nextSecond = second.next();
		}else{
			returnID = nextFirst;
			nextFirst = first.next();
			nextSecond = second.next();
		}
		nextCount++;
		return returnID;
	}
	
	public int guessedSize(){

		int firstGuessed = first.guessedSize();
		int secondGuessed = second.guessedSize();
		int firstNextCount = first.nextCount() > 0 ? first.nextCount() - 1 : 0;
		int secondNextCount = second.nextCount() > 0 ? second.nextCount() - 1 : 0;

		float firstRate = (firstGuessed == 0 || firstNextCount == 0) ? 0 : (float)firstGuessed / firstNextCount;
		float secondRate = (secondGuessed == 0 || secondNextCount == 0) ? 0 : (float)secondGuessed / secondNextCount;
		
		float rate;
		// A zero rate from one input falls back to the other input's rate. Only when both rates
		// are nonzero are they blended by guess.
		if (firstRate == 0 ) rate = secondRate;
		else if (secondRate == 0) rate = firstRate;
		else rate = ((firstRate*firstGuessed + secondRate*secondGuessed)/(firstGuessed+secondGuessed));

		return (int)(nextCount * rate);

	}

	public int next(int[] docs, int size) throws NxException{
	
		int actualSize = 0;
		// Results are gathered in a temporary array. Only the real ids, not the end id, are copied
		// into docs, starting at index 0.
		int[] tempDocs = new int[size];
		for (int i=0;i<size;i++) {
			tempDocs[i] = next();
			if (tempDocs[i] < 0) break;
			actualSize++;
		}
		System.arraycopy(tempDocs, 0, docs, 0, actualSize);
		return actualSize;
	}

	public int next(int[] docs, int from, int to) throws NxException{
		int actualSize = 0;
		for (int i=from;i<to;++i){
			docs[i] = next();
			// Here the end id does land in docs[i], outside the returned count.
			if (docs[i] < 0) break;
			actualSize++;
		}
		return actualSize;
	}

	public int nextAndWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		throw new NxException("OrPostingIterator",
				"[ERROR] get next documents and weights",
				"This method is not supported.");
	}

	public void setPostingWeight(int weight) {
		this.weight = weight;
	}

	public int getPostingWeight() {
		return weight;
	}

    public int getMaxWeight(){
        return first.getMaxWeight() + second.getMaxWeight();
    }

    SearchWarningType warning = null;

    public SearchWarningType getWarning(){
       return warning;
    }

    public void setWarning(SearchWarningType warning){
        this.warning = warning;
    }

}
