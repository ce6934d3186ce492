/*
 * Intersects several child posting iterators that each yield IDs in decreasing order, ending with
 * a negative ID, and reports each ID present in every child together with the sum of the
 * children's weights for it. The constructor reads one head IDWeight per child and then searches
 * for the first match. Each nextAndWeight call hands out the match found earlier and then searches
 * for the next one, so returnID and returnWeight stay one match ahead of the caller. minID only
 * ever decreases, and once it is negative no child is read again. Only the weighted calls are
 * supported; next and next(int[], from, to) throw.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import java.util.Collection;

import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;

public class SetAndWeightedPostingIterator implements
        OperatedPostingIterator {

    /**
     * Child iterators, held as the caller's array itself; index i pairs with slot i of
     * tempIdWeights.
     */
    private OperatedPostingIterator iterators[];
    /**
     * Current head of each child: the next ID and weight that child has not yet offered to the
     * search.
     */
    private IDWeight tempIdWeights[];
    private int iteratorSize;
    private int weight = 1;
    /**
     * Candidate ID for the next match; it starts above any real ID so the first scan takes the
     * smallest head, and it becomes negative once a child runs out.
     */
    private int minID = Integer.MAX_VALUE;
    private int minWeight = 0;
    /**
     * Match waiting for the next nextAndWeight call; it stays -1 with weight 0 until the
     * constructor finds one.
     */
    private int returnID = -1;
    private int returnWeight = 0;
    private int nextCount = 0;

    public SetAndWeightedPostingIterator(Collection<OperatedPostingIterator> postingIterators)
            throws NxException {
        this(postingIterators.toArray(new OperatedPostingIterator[postingIterators.size()]));
    }

    public SetAndWeightedPostingIterator(OperatedPostingIterator[] iterators) throws NxException {
        if (iterators.length == 0) {
            throw new NxException("SetAndWeightedPostingIterator",
                    "[ERROR] initialize SetAndWeightedPostingIterator",
                    "Iterator does not exist.");
        }

        this.iterators = iterators;
        this.iteratorSize = iterators.length;

        this.tempIdWeights = new IDWeight[iteratorSize];

        // initialize variables
        for (int i = 0; i < iteratorSize; i++) {
            // Each child is read once so that every head holds a real ID, or a negative one if
            // that child is empty, before the search starts.
            tempIdWeights[i] = new IDWeight(-1, 0);
            iterators[i].nextAndWeight(tempIdWeights[i]);
        }

        boolean found = false;
        while (!found) {
            if (minID < 0) {
                break;
            }

            // find minID
            for (int i = 0; i < iteratorSize; i++) {
                // IDs fall as a child advances, so no ID above the smallest head can be in every
                // child; the candidate drops to that head and its weight sum restarts. Example:
                // heads 9, 7, 8 give candidate 7.
                if (tempIdWeights[i].id < minID) {
                    minID = tempIdWeights[i].id;
                    minWeight = 0;
                }
            }

            // get the next set
            boolean subFound = true;
            for (int i = 0; i < iteratorSize; i++) {
                // Read past this child's IDs that are above the candidate; with heads 9, 7, 8 and
                // candidate 7, the first and third children read on until they reach 7 or less.
                while (tempIdWeights[i].id > minID) {
                    iterators[i].nextAndWeight(tempIdWeights[i]);
                }

                // A hit adds this child's weight and consumes the ID. A child that lands below the
                // candidate fails the pass, and the next pass lowers the candidate to that child's
                // head.
                if (tempIdWeights[i].id == minID) {
                    minWeight += tempIdWeights[i].weight;
                    iterators[i].nextAndWeight(tempIdWeights[i]);
                } else {
                    subFound = false;
                }
            }

            if (!subFound) {
                found = false;
            } else {
                found = true;
            }
        }

        returnID = minID;
        returnWeight = minWeight;
    }

    @Override
    public int nextCount() {
        return nextCount;
    }

    @Override
    public void nextAndWeight(IDWeight idWeight) throws NxException {
        if (iteratorSize == 0) {
            throw new NxException("SetAndWeightedPostingIterator",
                    "[ERROR] get next document and weight",
                    "Iterator does not exist.");
        }

        if (returnID < 0) {
            idWeight.id = -1;
            idWeight.weight = 0;
        }

        // Hand out the match found by the previous call or by the constructor, then search below
        // it for the next one.
        idWeight.id = returnID;
        idWeight.weight = returnWeight;

        boolean found = false;
        while (!found) {
            // After a child is exhausted the candidate is negative, so this call and every later
            // one return -1 without reading the children.
            if (minID < 0) {
                break;
            }

            // find minID
            for (int i = 0; i < iteratorSize; i++) {
                if (tempIdWeights[i].id < minID) {
                    minID = tempIdWeights[i].id;
                    minWeight = 0;
                }
            }

            // get the next set
            boolean subFound = true;
            for (int i = 0; i < iteratorSize; i++) {
                while (tempIdWeights[i].id > minID) {
                    iterators[i].nextAndWeight(tempIdWeights[i]);
                }

                if (tempIdWeights[i].id == minID) {
                    minWeight += tempIdWeights[i].weight;
                    iterators[i].nextAndWeight(tempIdWeights[i]);
                } else {
                    subFound = false;
                }
            }

            if (!subFound) {
                found = false;
            } else {
                found = true;
            }
        }

        returnID = minID;
        returnWeight = minWeight;
        // Counted on every call, including calls whose returned ID was negative.
        nextCount += 1;
    }

    @Override
    public int next() throws NxException {
        throw new NxException("SetAndWeightedPostingIterator",
                "[ERROR] get next document",
                "This method is not supported.");
    }

    @Override
    public int next(int[] docs, int from, int to)
            throws NxException {
        throw new NxException("SetAndWeightedPostingIterator",
                "[ERROR] get next documents",
                "This method is not supported.");
    }

    @Override
    public int nextAndWeight(int[] docs, int[] weights, int from, int to)
            throws NxException {
        // Fills docs and weights from index from up to to-1. The first negative ID is still
        // written to its slot but not counted, and the number of real matches is returned.
        int actualSize = 0;
        IDWeight idWeight = new IDWeight(-1, 0);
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
        // Scales this iterator's call count by each child's guessed size per call, averaged with
        // the guessed sizes as weights. Example: children guessing 100 after 50 calls and 300
        // after 100 calls give (2*100+3*300)/400 = 2.75, so 10 calls estimate 27. A child with a
        // zero guess or zero calls makes the estimate 0.
        long guessedSum = 0;
        double rateSum = 0.0;
        for (OperatedPostingIterator postingIterator : iterators) {
            float guessedSize = postingIterator.guessedSize();
            if (guessedSize == 0) {
                return 0;
            }
            int aNextCount = postingIterator.nextCount();
            if (aNextCount == 0) {
                return 0;
            }
            rateSum += (guessedSize / aNextCount) * guessedSize;
            guessedSum += guessedSize;
        }

        return (int) (nextCount * (rateSum / guessedSum));
    }

    @Override
    public int getMaxWeight() {
        int weight = 0;
        // Sum of the children's maxima, since a match adds one head weight from each child.
        for (int i = 0; i < iterators.length; ++i) {
            weight += iterators[i].getMaxWeight();
        }

        return weight;
    }

    /**
     * Set and read only through the accessors below.
     */
    SearchWarningType warning = null;

    public SearchWarningType getWarning() {
        return warning;
    }

    public void setWarning(SearchWarningType warning) {
        this.warning = warning;
    }
}
