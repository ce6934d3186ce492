/*
 * Merges several child iterators, each yielding IDs in decreasing order followed by a negative ID,
 * into one decreasing stream of every ID found in any child; an ID held by several children is
 * reported once. The constructor reads each child's first ID, takes the largest as the first
 * result and advances the children that held it. Each next call returns that prepared maxID and
 * then prepares the next one the same way. Weights are not carried: both nextAndWeight methods
 * throw, and next(int[], from, to) batches calls to next.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;

public class SetOrPostingIterator implements OperatedPostingIterator {
    private OperatedPostingIterator iterators[];
    /**
     * Current head ID of each child, the next value that child has not yet contributed.
     */
    private int tempIdWeights[];
    /**
     * Scratch flags marking which children hold the current maximum and must be advanced.
     */
    private boolean reqNext[];
    private int iteratorSize;
    private int weight = 1;
    /**
     * Largest head ID, which is the value the next call to next returns; it is -1 once every child
     * is exhausted.
     */
    private int maxID;
    private int returnID;
    private int nextCount = 0;
    
    public SetOrPostingIterator (OperatedPostingIterator[] iterators) throws NxException {
        
        if(iterators.length == 0) {
            throw new NxException("SetOrPostingIterator", "[ERROR] initialize SetOrPostingIterator",
                    "Iterator does not exist.");
        } 
        
        this.iterators = iterators;
        this.iteratorSize = iterators.length;
        
        this.tempIdWeights = new int[iteratorSize];
        this.reqNext = new boolean[iteratorSize];
        
        // initialize variables
        this.maxID = -1;
        for(int i=0; i<iteratorSize; i++) {
            
            // Example: first IDs 9, 5, 9 give maxID 9.
            tempIdWeights[i] = iterators[i].next();
            
            // To find maxID
            if(tempIdWeights[i] > this.maxID) {
                this.maxID = tempIdWeights[i];
            }
        }
        
        for(int i=0; i<iteratorSize; i++) {
            if(tempIdWeights[i] == this.maxID) {
                reqNext[i] = true;
            } else {
                reqNext[i] = false;
            }
        }
        
        // Children that held maxID are advanced so that the same ID is not returned twice; with
        // heads 9, 5, 9 the first and third are read again while the second keeps 5.
        for(int i=0; i<iteratorSize; i++) {
            if(reqNext[i]) {
                tempIdWeights[i] = iterators[i].next();
            }
        }
    }

    @Override
    public int nextCount() {
        return nextCount;
    }

    @Override
    public int next() throws NxException {
        
        if(iteratorSize == 0) {
            throw new NxException("SetOrPostingIterator", "[ERROR] get next document and weight",
                    "Iterator does not exist.");
        }
        
        if(maxID < -1)
            return -1;
            
        
        // remember to return ID
        this.returnID = this.maxID;
        
        // The heads were already advanced past returnID, so their maximum is the next ID of the
        // union. When all heads are negative the maximum stays -1, which later calls return.
        this.maxID = -1;
        for(int i=0; i<iteratorSize; i++) {
            
            // To find maxID
            if(tempIdWeights[i] > this.maxID) {
                this.maxID = tempIdWeights[i];
            }
        }
        
        for(int i=0; i<iteratorSize; i++) {
            if(tempIdWeights[i] == this.maxID) {
                reqNext[i] = true;
            } else {
                reqNext[i] = false;
            }
        }
        
        for(int i=0; i<iteratorSize; i++) {
            if(reqNext[i]) {
                tempIdWeights[i] = iterators[i].next();
            }
        }
        
        // Counted on every call, including a call that returns -1.
        this.nextCount++;
        
        return this.returnID;
        
    }

    @Override
    public void nextAndWeight(IDWeight idWeight) throws NxException {
        throw new NxException("SetOrPostingIterator", "[ERROR] get next document and weight",
                "This method is not supported.");
    }

    @Override
    public int nextAndWeight(int[] docs, int[] weights, int from, int to) throws NxException {
        throw new NxException("SetOrPostingIterator", "[ERROR] get next documents and weights",
                "This method is not supported.");
    }
    
    @Override
    public int next(int[] docs, int from, int to) throws NxException {

        int actualSize = 0;

        // Stops at the first negative ID, which is still stored in docs but not counted.
        for (int i = from; i < to; ++i) {

            docs[i] = next();

            if (docs[i] < 0)
                break;
            ++actualSize;
        }

        return actualSize;
    }

    @Override
    public void setPostingWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public int getPostingWeight() {
        return this.weight;
    }

    @Override
    public int guessedSize() {
        // Scales the call count by each child's guessed size per call, averaged with the guessed
        // sizes as weights. Children with a non-positive guess or call count are skipped rather
        // than zeroing the result, and 0 is returned when none remain.
        long guessedSum = 0;
        double rateSum = 0.0;
        for (OperatedPostingIterator postingIterator : iterators) {
            float guessedSize = postingIterator.guessedSize();
            if (guessedSize <= 0)
                continue;
            int aNextCount = postingIterator.nextCount();
            if (aNextCount <= 0)
                continue;
            rateSum += (guessedSize / aNextCount) * guessedSize;
            guessedSum += guessedSize;
        }

        if (guessedSum == 0)
            return 0;
        
        return (int) (this.nextCount * (rateSum / guessedSum));
    }
    
    public int getMaxWeight() {
        int weight = 0;
        // Sum of the children's maxima; this iterator itself returns no weights.
        for(int i=0; i<iterators.length; ++i) {
            weight += iterators[i].getMaxWeight();
        }
        
        return weight;
    }
    
    SearchWarningType warning = null;
    
    public SearchWarningType getWarning() {
        return warning;
    }
    
    public void setWarning(SearchWarningType warning) {
        this.warning = warning;
    }
}
