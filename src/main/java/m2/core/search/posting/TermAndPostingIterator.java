/*
 * Intersects two or more term posting iterators, each yielding IDs in decreasing order, and
 * returns each ID found in all of them. A call to next takes the first iterator's next ID as the
 * candidate and then visits the iterators in a ring. A smaller ID becomes the new candidate and
 * makes its iterator the start, an equal ID moves on to the next iterator, and a larger ID is
 * skipped by reading the same iterator again. The left array counts the postings each iterator
 * still has, and -1 is returned when the first iterator or the one being read runs out. Weights
 * are not supported.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;
import m2.core.posting.TermPostingIterator;

/**
 * Iterates postings of And-Term.
 */
public class TermAndPostingIterator implements OperatedPostingIterator {

    /**
     * A copy of the caller's array, so later changes to that array's slots do not reach this
     * iterator.
     */
    private TermPostingIterator[] pi;
    /**
     * Postings remaining in each iterator, taken from left() at construction and decreased on
     * every read; next never reads an iterator whose count is zero.
     */
    private int[] left;
    private int weight = 1;
    private int nextCount = 0;

    public TermAndPostingIterator(TermPostingIterator[] piOrg)
            throws NxException {
        int nPi = piOrg.length;
        // At least two iterators are expected; the check runs only when assertions are enabled.
        assert (nPi >= 2) : nPi;

        pi = new TermPostingIterator[nPi];
        left = new int[nPi];

        System.arraycopy(piOrg, 0, pi, 0, nPi);

        for (int i = 0; i < nPi; ++i) {
            left[i] = pi[i].left();
        }
    }

    @Override
    public int nextCount() {
        return nextCount;
    }

    /**
     * Returns matched ID.
     */
    public int next() throws NxException {
        // 0 starts.
        int start = 0;
        if (left[start] <= 0) {
            // no more documents (-1)
            return -1;
        }

        int currentID = pi[start].next();
        --left[start];

        // goto next term.
        int current = (start + 1) % pi.length;
        // Example with a first iterator holding 9, 7, 4 and a second holding 8, 7, 3. The
        // candidate starts at 9. The second gives 8, which is smaller, so 8 becomes the candidate
        // and the first iterator is read next. It gives 7, smaller again, so the second is read
        // next. It gives 7, which is equal, and the ring is back at the start, so 7 is returned.
        TermPostingIterator currentPI = pi[current];

        // The loop also ends, and next returns -1, when the iterator being read has no postings
        // left.
        while (left[current] > 0) {
            int id = currentPI.next();
            --left[current];
            if (id < currentID) {
                currentID = id;
                start = current;
                current = (current + 1) % pi.length;
                currentPI = pi[current];
            } else if (id == currentID) {
                // goto next term.
                current = (current + 1) % pi.length;
                // Getting back to the start means the start supplied the candidate and every other
                // iterator has just matched it, so the ID is in all of them.
                if (current == start) {
                    // one cycle is finished successfully.
                    ++nextCount;
                    return currentID;
                }
                currentPI = pi[current];
            }
        }
        // no more documents (-1)
        return -1;
    }

    @Override
    public int guessedSize() {
        // Each child's call count is reduced by one, and children with fewer than two calls are
        // skipped. A child with a zero guess gives 0. If every child is skipped, 0.0/0 is NaN and
        // the int cast yields 0.
        long guessedSum = 0;
        double rateSum = 0.0;

        for (TermPostingIterator postingIterator : pi) {
            float guessedSize = postingIterator.guessedSize();
            if (guessedSize == 0.0)
                return 0;
            int aNextCount = postingIterator.nextCount() > 0 ? postingIterator
                    .nextCount() - 1 : 0;
            if (aNextCount == 0)
                continue;
            rateSum += (guessedSize / aNextCount) * guessedSize;
            guessedSum += guessedSize;
        }

        return (int) (this.nextCount * (rateSum / guessedSum));
    }

    @Override
    public void nextAndWeight(IDWeight idWeight) throws NxException {
        throw new NxException("TermAndPostingIterator",
                "[ERROR] next document and weight",
                "This method is not supported.");
    }

    /**
     * Collects up to size matches in a temporary array and copies only the filled entries into
     * docs from index 0, so docs needs room only for the returned count.
     */
    public int next(int[] docs, int size) throws NxException {

        int actualSize = 0;

        int[] tempDocs = new int[size];
        for (int i = 0; i < size; i++) {
            tempDocs[i] = next();
            if (tempDocs[i] < 0)
                break;
            actualSize++;
        }

        System.arraycopy(tempDocs, 0, docs, 0, actualSize);

        return actualSize;
    }

    @Override
    public int next(int[] docs, int from, int to) throws NxException {

        int actualSize = 0;

        // Stops at the first negative ID, which is written to docs but not counted.
        for (int i = from; i < to; i++) {
            docs[i] = next();
            if (docs[i] < 0)
                break;
            actualSize++;
        }

        return actualSize;
    }

    @Override
    public int nextAndWeight(int[] docs, int[] weights, int from, int to)
            throws NxException {
        throw new NxException("TermAndPostingIterator",
                "[ERROR] next documents and weights",
                "This method is not supported.");
    }

    @Override
    public void setPostingWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public int getPostingWeight() {
        return weight;
    }

    public int getMaxWeight() {
        int weight = 0;
        for (int i = 0; i < pi.length; ++i) {
            weight += pi[i].getMaxWeight();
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
