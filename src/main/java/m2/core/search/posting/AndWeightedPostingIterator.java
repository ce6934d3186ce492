/*
 * Intersects two weighted posting streams by the same stepping as the unweighted form, but through
 * nextAndWeight. The current head of each input is kept in its own reusable IDWeight. Each
 * matching id is emitted with the sum of both input weights scaled by this iterator's posting
 * weight. Inputs must yield ids in descending order, ended by a negative id, and plain id reads
 * throw NxException.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarning;
import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;

public class AndWeightedPostingIterator implements OperatedPostingIterator{

	private OperatedPostingIterator first,second;
	private IDWeight nextIDWeight;
	private IDWeight firstIDWeight;
	private IDWeight secondIDWeight;
	private int weight = 1;
	private int nextCount = 0;
	
	public AndWeightedPostingIterator(OperatedPostingIterator first, OperatedPostingIterator second) throws NxException{

		this.first = first;
		this.second = second;

		SearchWarning.set(this, first, second);

		this.nextIDWeight = new IDWeight();
		this.firstIDWeight = new IDWeight();
		this.secondIDWeight = new IDWeight();
	}


    public int nextCount() {
        return nextCount;
    }


    /**
     * The caller's IDWeight is overwritten in place. Every call reads a fresh head from both
     * inputs before matching, so a previous match is not emitted again.
     */
    public void nextAndWeight(IDWeight idWeight) throws NxException {
        
        first.nextAndWeight(firstIDWeight);
        second.nextAndWeight(secondIDWeight);
        
		while (firstIDWeight.id != secondIDWeight.id) {
			while (firstIDWeight.id > secondIDWeight.id) {
                first.nextAndWeight(firstIDWeight);
			}
			while (secondIDWeight.id > firstIDWeight.id) {
				second.nextAndWeight(secondIDWeight);
			}
		}
        
        idWeight.id = firstIDWeight.id;
        // Example: input weights 3 and 4 with a posting weight of 2 give 14.
        idWeight.weight = (firstIDWeight.weight + secondIDWeight.weight) * weight;
        nextCount++;
        
    }

	public int guessedSize(){

		int firstGuessed = first.guessedSize();
		int secondGuessed = second.guessedSize();
		int firstNextCount = first.nextCount() > 0 ? first.nextCount() - 1 : 0;
		int secondNextCount = second.nextCount() > 0 ? second.nextCount() - 1 : 0;

		float firstRate = (firstGuessed == 0 || firstNextCount == 0) ? 0 : (float)firstGuessed / firstNextCount;
		float secondRate = (secondGuessed == 0 || secondNextCount == 0) ? 0 : (float)secondGuessed / secondNextCount;
		// Gives 0 if either input rate is 0. Otherwise it is the guess-weighted mean of the two
		// rates, each rate built from a call count reduced by one.
		float rate = (firstRate == 0 || secondRate == 0) ? 0 : ((firstRate*firstGuessed + secondRate*secondGuessed)/(firstGuessed+secondGuessed));

		return (int)(nextCount * rate);

	}

    public int next() throws NxException {
        throw new NxException("AndWeightedPostingIterator",
				"[ERROR] get next documents",
				"This method is not supported.");
    }

	public int next(int[] docs, int from, int to) throws NxException{
		throw new NxException("AndWeightedPostingIterator",
				"[ERROR] get next documents",
				"This method is not supported.");
	}

	public int nextAndWeight(int[] docs, int[] weights, int from, int to) throws NxException {
        int actualSize = 0;
        // One holder is reused for every slot. The end id and its weight are written to docs[i]
        // and weights[i] before the loop stops, outside the returned count.
        IDWeight idWeight = new IDWeight (-1,0);
		for (int i=from;i<to;i++) {
            nextAndWeight(idWeight);
            
            docs[i] = idWeight.id;
            weights[i] = idWeight.weight;
			if (idWeight.id < 0) break;
			actualSize++;
        }
		return actualSize;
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
