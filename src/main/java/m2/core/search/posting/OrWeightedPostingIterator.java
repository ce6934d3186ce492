/*
 * Weighted union of two descending id streams ended by negative ids. The constructor seeds each
 * head holder with id -1 and weight 0, then reads each input's first entry into it. nextAndWeight
 * emits the larger head with its weight, or on a tie a single entry whose weight is the sum of
 * both. Either way it scales the weight by the posting weight and advances the input or inputs it
 * used. Plain id reads throw NxException.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarning;
import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;

public class OrWeightedPostingIterator implements OperatedPostingIterator{

	private OperatedPostingIterator first,second;
	private IDWeight nextFirstIDWeight;
    private IDWeight nextSecondIDWeight;
    private int weight = 1;
    private int nextCount = 0;

    public OrWeightedPostingIterator(OperatedPostingIterator first, OperatedPostingIterator second) throws NxException{

       this.first = first;
       this.second = second;

       SearchWarning.set(this, first, second);

       this.nextFirstIDWeight = new IDWeight(-1,0);
       this.nextSecondIDWeight = new IDWeight(-1,0);

       first.nextAndWeight(nextFirstIDWeight);
       second.nextAndWeight(nextSecondIDWeight);
    }


    public int nextCount() {
       return nextCount;
    }

    public void nextAndWeight(IDWeight idweight) throws NxException {
       // Id and weight are copied into the caller's holder before advancing, since the advance
       // overwrites the same holder.
       if(nextFirstIDWeight.id > nextSecondIDWeight.id) {
            idweight.id = nextFirstIDWeight.id;
            idweight.weight = nextFirstIDWeight.weight;
            first.nextAndWeight(nextFirstIDWeight);
       } else if(nextSecondIDWeight.id > nextFirstIDWeight.id) {
            idweight.id = nextSecondIDWeight.id;
            idweight.weight = nextSecondIDWeight.weight;
            second.nextAndWeight(nextSecondIDWeight);
       } else {
            idweight.id = nextFirstIDWeight.id;
            // Example: both heads at id 9 with weights 2 and 5 give weight 7, which becomes 21
            // after a posting weight of 3.
            idweight.weight = nextFirstIDWeight.weight + nextSecondIDWeight.weight;
            first.nextAndWeight(nextFirstIDWeight);
            second.nextAndWeight(nextSecondIDWeight);
       }
       // Applied on every branch, including the negative end entry.
       idweight.weight *= weight;
       nextCount++;
    }

    public int next() throws NxException {
       throw new NxException("OrWeightedPostingIterator", "[ERROR] get next document", "This method is not supported.");
    }

    public int guessedSize(){

		int firstGuessed = first.guessedSize();
		int secondGuessed = second.guessedSize();
		int firstNextCount = first.nextCount() > 0 ? first.nextCount() - 1 : 0;
		int secondNextCount = second.nextCount() > 0 ? second.nextCount() - 1 : 0;

		float firstRate = (firstGuessed == 0 || firstNextCount == 0) ? 0 : (float)firstGuessed / firstNextCount;
		float secondRate = (secondGuessed == 0 || secondNextCount == 0) ? 0 : (float)secondGuessed / secondNextCount;
        
        float rate;
        // If one input has no usable rate, the other's rate is used alone. If both are zero, the
        // estimate is 0.
        if (firstRate == 0) rate = secondRate;
        else if (secondRate == 0) rate = firstRate;
        else rate = (firstRate*firstGuessed + secondRate*secondGuessed)/(firstGuessed+secondGuessed);
        
		return (int)(nextCount * rate);

	}

    public int next(int[] docs, int from, int to) throws NxException {
       throw new NxException("OrWeightedPostingIterator", "[ERROR] get next documents", "This method is not supported.");
    }

    public int nextAndWeight(int[] docs, int[] weights,int from, int to) throws NxException {
       int actualSize = 0;
       // One holder serves every slot. The end id and its weight are written at docs[i] and
       // weights[i] before the break.
       IDWeight idweight = new IDWeight(-1,0);
       for(int i=from;i<to;++i) {
             nextAndWeight(idweight);
             docs[i] = idweight.id;
             weights[i] = idweight.weight;
             if (docs[i] < 0) break;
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
        // Sum of both inputs' maxima, which matches the tie case where both weights are added.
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
