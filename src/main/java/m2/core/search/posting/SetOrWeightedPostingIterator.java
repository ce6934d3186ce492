/*
 * Merges child iterators, each yielding decreasing IDs followed by a negative ID, into one
 * decreasing stream of every ID found in any child. Each ID gets the sum of the weights of the
 * children that hold it. The constructor reads each child's first head and prepares the first
 * result in maxID and maxWeight. Each nextAndWeight call hands that result out, rebuilds both
 * fields from the remaining heads and advances the children that contributed. next and next(int[],
 * from, to) are not supported.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import java.util.Collection;

import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;

public class SetOrWeightedPostingIterator implements OperatedPostingIterator {
    private OperatedPostingIterator iterators[];
    /**
     * Current head of each child, refilled in place by that child's nextAndWeight.
     */
    private IDWeight[] tempIdWeights;
    private int iteratorSize;
    private int weight = 1;
    /**
     * ID that the next nextAndWeight call returns, paired with maxWeight below; it is -1 once
     * every child is exhausted.
     */
    private int maxID;
    private int maxWeight;
    private int nextCount = 0;

    public SetOrWeightedPostingIterator(Collection<OperatedPostingIterator> postingIterators) throws NxException {
        this(postingIterators.toArray(new OperatedPostingIterator[postingIterators.size()]));
    }
    
    public SetOrWeightedPostingIterator(OperatedPostingIterator[] iterators)
            throws NxException {

        if (iterators.length == 0) {
            throw new NxException("SetOrWeightedPostingIterator",
                    "[ERROR] initialize SetOrWeightedPostingIterator",
                    "Iterator does not exist.");
        }

        this.iterators = iterators;
        this.iteratorSize = iterators.length;

        this.tempIdWeights = new IDWeight[iteratorSize];

        // initialize variables
        this.maxID = -1;
        this.maxWeight = 0;
        for (int i = 0; i < iteratorSize; i++) {

            tempIdWeights[i] = new IDWeight(-1, 0);
            iterators[i].nextAndWeight(tempIdWeights[i]);

            // To find maxID
            if (tempIdWeights[i].id > this.maxID) {
                // A larger ID resets the sum; the weights are added in the next loop, once the
                // maximum is known.
                this.maxID = tempIdWeights[i].id;
                this.maxWeight = 0;
            }

        }
        
        // Example: heads (9, weight 2), (5, weight 1), (9, weight 3) give maxID 9 and maxWeight 5.
        // The first and third children are advanced and the second keeps 5.
        for (int i = 0; i < iteratorSize; i++) {
            if (tempIdWeights[i].id == this.maxID) {
                maxWeight += tempIdWeights[i].weight;
                iterators[i].nextAndWeight(tempIdWeights[i]);
            }
        }
    }

    @Override
    public int nextCount() {
        return nextCount;
    }

    @Override
    public void nextAndWeight(IDWeight idWeight) throws NxException {

        if (iteratorSize == 0) {
            throw new NxException("SetOrWeightedPostingIterator", "[ERROR] next document and weight",
                    "Iterator does not exist.");
        }

        // set return values
        idWeight.id = this.maxID;
        idWeight.weight = this.maxWeight;

        // The prepared result has just been copied out. The heads already sit past it, so
        // rebuilding the maximum from them prepares the next result, and starting at -1 keeps the
        // result at -1 with weight 0 once all heads are negative.
        this.maxID = -1;
        this.maxWeight = 0;
        for (int i = 0; i < iteratorSize; i++) {

            // To find maxID
            if (tempIdWeights[i].id > this.maxID) {
                this.maxID = tempIdWeights[i].id;
                this.maxWeight = 0;
            }
        }
        
        // Every child holding the new maximum adds its weight and moves on, so an ID shared by
        // several children is returned once with their total weight.
        for (int i = 0; i < iteratorSize; i++) {
            if (tempIdWeights[i].id == this.maxID) {
                this.maxWeight += tempIdWeights[i].weight;
                iterators[i].nextAndWeight(tempIdWeights[i]);
            }
        }

        // Counted on every call, including calls that return -1.
        this.nextCount++;
    }

    @Override
    public int next() throws NxException {
        throw new NxException("SetOrWeightedPostingIterator", "[ERROR] get next document",
                "This method is not supported.");
    }

    @Override
    public int next(int[] docs, int from, int to) throws NxException {
        throw new NxException("SetOrWeightedPostingIterator", "[ERROR] get next documents",
                "This method is not supported.");
    }

    @Override
    public int nextAndWeight(int[] docs, int[] weights, int from, int to) throws NxException {
        int actualSize = 0;
        
        IDWeight idWeight = new IDWeight(-1, 0);

        // Fills slots from index from up to to-1 and stops at the first negative ID, which is
        // written to docs and weights but not counted.
        for (int i = from; i < to; i++) {
            nextAndWeight(idWeight);

            docs[i] = idWeight.id;
            weights[i] = idWeight.weight;
            if (docs[i] < 0) {
                break;
            }
            actualSize++;
        }

        return actualSize;
    }

    @Override
    public void setPostingWeight(int weight) {
        this.weight = weight;

    }

    @Override
    public int getPostingWeight() {
        return weight;
    }

    @Override
    public int guessedSize() {
        // Multiplies the call count by each child's guessed size per call, averaged with the
        // guessed sizes as weights. Children with a non-positive guess or call count are skipped,
        // and 0 is returned if none remain.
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
        // Sum of the children's maxima, since a result adds at most one head weight per child.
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
