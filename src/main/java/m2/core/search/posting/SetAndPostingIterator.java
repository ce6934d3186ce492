/*
 * Intersects any number of descending id streams, each ended by a negative id. The current head of
 * every iterator lives in tempIdWeights. The smallest head is the largest id that all streams
 * could still share, so it becomes the candidate, and each other iterator is read down to it. Once
 * all heads agree, the match is held in minID and every iterator reads one entry ahead. next()
 * then hands out the held match and runs the same search for the following one.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;

public class SetAndPostingIterator implements OperatedPostingIterator{

	private OperatedPostingIterator[] iterators;
	/**
	 * Holds only ids: the current head of each iterator, at the same index as iterators.
	 */
	private int[] tempIdWeights;
	private boolean notFound;
	private int iteratorSize;
	private int weight = 1;
	/**
	 * The candidate or the found common id. It is set to -1 once any iterator runs out during a
	 * search.
	 */
	private int minID = Integer.MAX_VALUE;
	private int returnID = -1;
	private int returnWeight = 0;
	private int minPos = -1;
    private int nextCount = 0;

	public SetAndPostingIterator(OperatedPostingIterator[] iterators) throws NxException{
	
		if(iterators.length == 0)
            throw new NxException("SetAndPostingIterator",
                    "[ERROR] initialize SetAndPostingIterator",
                    "Iterator does not exist.");

		this.iterators = iterators;
		iteratorSize = iterators.length;

		tempIdWeights = new int[iteratorSize];
		
		for(int i=0;i<iteratorSize;++i)
			tempIdWeights[i]=iterators[i].next();

		for(int i=0;i<iteratorSize;++i){
			
			if(tempIdWeights[i]<minID){
			
				minID = tempIdWeights[i];
				minPos = i;
		
			}
		}
	
		notFound = false;
	
		// Each other iterator is read until it shows minID or passes below it. If one runs out
		// first, minID becomes -1 and the search stops.
		for(int i=0;i<iteratorSize;++i){

			if(i != minPos){
				while(true){
					if(tempIdWeights[i] == minID) break;
					if(tempIdWeights[i] < minID){
						// Passed below the candidate, so that is not common: this head becomes the
						// candidate and the scan starts again from the first iterator.
						minID = tempIdWeights[i];
						minPos = i;
						i = -1;
						break;
					}
					tempIdWeights[i] = iterators[i].next();
					if(tempIdWeights[i] < 0){					
						notFound = true;
						break;
					}
				}
			}
			if(notFound){
				minID = -1;
				break;
			}
		}

		if(!notFound){
			// The match found above is held in minID, so every iterator steps past it now.
			for(int i=0;i<iteratorSize;++i)
				tempIdWeights[i]=iterators[i].next();
		}

	}

	public int nextCount() {
		return nextCount;
	}

	public int next() throws NxException {
	
		if(iteratorSize == 0)
			throw new NxException("SetAndPostingIterator",
					"[ERROR] get next document",
					"Iterator does not exist.");

		// After a failed search the end id is returned on each call, and nextCount stays the same.
		if(minID<0) return minID;

		returnID = minID;

		// With strictly descending inputs, every head is now below returnID, so this picks the
		// smallest head as the next candidate.
		for(int i=0;i<iteratorSize;++i){

			if(tempIdWeights[i]<minID){

				minID = tempIdWeights[i];
				minPos = i;

			}
		}

		notFound = false;

		for(int i=0;i<iteratorSize;++i){

			if(i != minPos){
				while(true){
					if(tempIdWeights[i] == minID) break;
					if(tempIdWeights[i] < minID){
						// Passed below the candidate, so that is not common: this head becomes the
						// candidate and the scan starts again from the first iterator.
						minID = tempIdWeights[i];
						minPos = i;
						i = -1;
						break;
					}
					tempIdWeights[i] = iterators[i].next();
					if(tempIdWeights[i] < 0){
						notFound = true;
						break;
					}
				}
			}
			if(notFound){
				minID = -1;
				break;
			}
		}

		if(!notFound){
			for(int i=0;i<iteratorSize;++i)
				tempIdWeights[i]=iterators[i].next();
		}

        nextCount++;
		// The match is returned even if the search just above failed. In that case the end id
		// comes on the following call.
		return returnID;
	}

	public void nextAndWeight(IDWeight idweight) throws NxException {
		throw new NxException("SetAndPostingIterator",
				"[ERROR] get next document and weight",
				"This method is not supported.");
	}

	public int nextAndWeight(int[] docs, int[] weights, int from, int to) throws NxException {

			throw new NxException("SetAndPostingIterator",
					"[ERROR] get next documents and weights",
					"This method is not supported.");

	}

	public int next(int[] docs, int from, int to) throws NxException{
		int actualSize = 0;
		for (int i=from;i<to;i++){
			docs[i] = next();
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

    public int guessedSize(){

        double guess = 0;
        long sum = 0;

        double rateSum = 0;
        for(OperatedPostingIterator iterator : iterators) {

            //an empty estimate from any iterator makes the whole estimate 0
            float iteratorGuess = iterator.guessedSize();
            if(iteratorGuess == 0) return 0;

            int iteratorNextCount = iterator.nextCount();
            // A zero call count also gives 0, which avoids dividing by zero below.
            if(iteratorNextCount == 0) return 0;

            // Unlike the two-way forms, the call count is not reduced by one. Example: guesses 100
            // and 300 with counts 10 and 30 give (10*100 + 10*300) / 400 = 10, and 5 calls here
            // yield 50.
            rateSum += (iteratorGuess/iteratorNextCount)*iteratorGuess;
            sum =(long)(sum+iteratorGuess);
        }

        guess = rateSum/sum;

        return (int)(nextCount * guess);
    }

    public int getMaxWeight(){
        int weight = 0;
        for(int i=0;i<iterators.length;i++){
            weight += iterators[i].getMaxWeight();
        }
        return weight;
    }

    SearchWarningType warning = null;

    public SearchWarningType getWarning(){
       return warning;
    }

    public void setWarning(SearchWarningType warning){
        this.warning = warning;
    }

}
