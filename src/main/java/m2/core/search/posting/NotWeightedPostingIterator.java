/*
 * Weighted form of the difference. The current heads of first and second are kept in IDWeight
 * holders that the constructor primes. Ids of first that second also holds are dropped, and each
 * surviving id is passed on with first's weight. Both inputs must yield ids in descending order,
 * ended by a negative id, and plain id reads throw NxException.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarning;
import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;

public class NotWeightedPostingIterator implements OperatedPostingIterator{


	private OperatedPostingIterator first,second;
	private IDWeight nextIDWeight;
	private IDWeight firstIDWeight;
	private IDWeight secondIDWeight;
	private int weight = 1;
	private int nextCount = 0;

	public NotWeightedPostingIterator(OperatedPostingIterator first, OperatedPostingIterator second) throws NxException{

		this.first = first;
		this.second = second;

		SearchWarning.set(this, first, second);

		this.nextIDWeight = new IDWeight();
		this.firstIDWeight = new IDWeight();
		this.secondIDWeight = new IDWeight();

		first.nextAndWeight(firstIDWeight);
        second.nextAndWeight(secondIDWeight);
	}


	public int nextCount() {
		return nextCount;
	}

	public void nextAndWeight(IDWeight idWeight) throws NxException {

		// Same stepping as the unweighted form: a tie excludes the id and advances first, and
		// otherwise second is moved down until it is no longer above first.
		while(firstIDWeight.id <= secondIDWeight.id){

			if(firstIDWeight.id == secondIDWeight.id) first.nextAndWeight(firstIDWeight);
            else second.nextAndWeight(secondIDWeight);

			while (firstIDWeight.id < secondIDWeight.id){
                second.nextAndWeight(secondIDWeight);
			}
			if(firstIDWeight.id < 0) break;

		}

        idWeight.id = firstIDWeight.id;
        // Only first's weight is copied. Neither second's weight nor this iterator's posting
        // weight enters the result.
        idWeight.weight = firstIDWeight.weight;
        // The head is copied out before first advances, because the next read overwrites the same
        // holder.
        first.nextAndWeight(firstIDWeight);
        nextCount++;
	}

	public int guessedSize(){

		int firstGuessed = first.guessedSize();
		int firstNextCount = first.nextCount() > 0 ? first.nextCount() - 1 : 0;
		float firstRate = (firstGuessed == 0 || firstNextCount == 0) ? 0 : (float)firstGuessed / firstNextCount;

		return (int)(nextCount * firstRate);

	}

	public int next() throws NxException {
		throw new NxException("NotWeightedPostingIterator",
				"[ERROR] get next documents",
				"This method is not supported.");
	}

	public int next(int[] docs, int from, int to) throws NxException{
		throw new NxException("NotWeightedPostingIterator",
				"[ERROR] get next documents",
				"This method is not supported.");
	}

	public int nextAndWeight(int[] docs, int[] weights, int from, int to) throws NxException {
        
		int actualSize = 0;
		IDWeight idWeight = new IDWeight (-1,0);
		for (int i=from;i<to;i++) {
			nextAndWeight(idWeight);

			docs[i] = idWeight.id;
			weights[i] = idWeight.weight;
			// The end id is stored before the loop stops, so docs[i] may hold it beyond the
			// returned count.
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
        return first.getMaxWeight();
    }

    SearchWarningType warning = null;

    public SearchWarningType getWarning(){
       return warning;
    }

    public void setWarning(SearchWarningType warning){
        this.warning = warning;
    }

}
