/*
 * Yields the ids of the first stream that do not appear in the second, treating both inputs as
 * descending id streams ended by a negative id. The constructor reads one head from each input,
 * and next() keeps those heads in fields between calls. It skips any head of first that matches
 * second, returns the surviving head and reads first's next head ahead. The size estimate and
 * maximum weight come from first alone.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarning;
import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;

public class NotPostingIterator implements OperatedPostingIterator{

    private OperatedPostingIterator first,second;
    private int weight = 1;

    private int firstID,secondID;
    private int nextCount = 0;

    public NotPostingIterator(OperatedPostingIterator first, OperatedPostingIterator second) throws NxException{

        this.first = first;
        this.second = second;

        SearchWarning.set(this, first, second);

        this.firstID = first.next();
        this.secondID = second.next();
    }

    public int nextCount() {
        return nextCount;
    }


    public int next() throws NxException {

		// Equal heads mean the id is excluded, so first moves on. A head of second above first's
		// head is stale, so second moves down. The loop ends once first's head is above second's,
		// where second can no longer show it, or once first runs out.
		while(firstID <= secondID){

			if(firstID == secondID) firstID = first.next();
			else secondID = second.next();

			while (firstID < secondID){
				secondID = second.next();
			}
			if(firstID < 0) break;

		}

		int tmp = firstID;
		// Reads ahead so that the next call starts from first's following head.
		firstID = first.next();

		nextCount++;
		return tmp;

    }

    public int guessedSize(){

		int firstGuessed = first.guessedSize();
		int firstNextCount = first.nextCount() > 0 ? first.nextCount() - 1 : 0;
		float firstRate = (firstGuessed == 0 || firstNextCount == 0) ? 0 : (float)firstGuessed / firstNextCount;

		return (int)(nextCount * firstRate);

	}

    public void nextAndWeight(IDWeight idweight) throws NxException {
        
        throw new NxException("NotPostingIterator",
                "[ERROR] get next document and weight",
                "This method is not supported.");
    }

    public int next(int[] docs, int from, int to) throws NxException{
        int actualSize = 0;
        for (int i=from;i<to;++i){
            docs[i] = next();
            if (docs[i] < 0) break;
            actualSize++;
        }
        return actualSize;
    }

	public int nextAndWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		throw new NxException("NotPostingIterator",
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
