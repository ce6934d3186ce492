/*
 * Intersects two posting streams. next() reads a head from each input and keeps advancing
 * whichever head holds the larger id until the two agree, so each input must yield ids in
 * descending order, with a negative id ending a stream. The batch next fills an array through
 * repeated single calls. Weighted reads throw NxException.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarning;
import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;

public class AndPostingIterator implements OperatedPostingIterator{

	private OperatedPostingIterator first,second;
	private int weight = 1;
	private int nextCount = 0;

	public AndPostingIterator(OperatedPostingIterator first, OperatedPostingIterator second) throws NxException{

		this.first = first;
		this.second = second;

		SearchWarning.set(this, first, second);

	}


	/**
	 * Counts every completed next() call, including one that returns the negative end id, and
	 * guessedSize multiplies by it.
	 */
	public int nextCount() {
		return nextCount;
	}

	public int next() throws NxException {

		int firstID = first.next();
		int secondID = second.next();
		// Example: with heads 9 and 7, first advances until it is at or below 7. If it then shows
		// 5, second advances until it is at or below 5, and this repeats until both heads match.
		while(firstID != secondID){
			while(firstID>secondID){
				firstID = first.next();
			}
			while(secondID>firstID){
				secondID = second.next();
			}
		}

		nextCount++;
		return firstID;

	}

	public int guessedSize(){

		int firstGuessed = first.guessedSize();
		int secondGuessed = second.guessedSize();
		int firstNextCount = first.nextCount() > 0 ? first.nextCount() - 1 : 0;
		int secondNextCount = second.nextCount() > 0 ? second.nextCount() - 1 : 0;

		float firstRate = (firstGuessed == 0 || firstNextCount == 0) ? 0 : (float)firstGuessed / firstNextCount;
		float secondRate = (secondGuessed == 0 || secondNextCount == 0) ? 0 : (float)secondGuessed / secondNextCount;
		// Blends the two rates weighted by each input's guess, and gives 0 if either rate is 0.
		// Example: guesses 100 and 300 with counts 11 and 31 give rates 10 and 10, so the rate is
		// 10 and 5 calls here yield 50.
		float rate = (firstRate == 0 || secondRate == 0) ? 0 : ((firstRate*firstGuessed + secondRate*secondGuessed)/(firstGuessed+secondGuessed));

		return (int)(nextCount * rate);

	}

	public void nextAndWeight(IDWeight idWeight) throws NxException {
		throw new NxException("AndPostingIterator",
				"[ERROR] get next document and weight",
				"This method is not supported.");
	}

	public int next(int[] docs, int from, int to) throws NxException{
		int actualSize = 0;
		for (int i=from;i<to;++i){
			docs[i] = next();
			// The end id is still written to docs[i] but is not counted in the returned size.
			if (docs[i] < 0) break;
			actualSize++;
		}
		return actualSize;
	}

	public int nextAndWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		throw new NxException("AndPostingIterator",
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
