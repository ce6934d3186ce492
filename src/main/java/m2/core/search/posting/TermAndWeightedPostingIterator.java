/*
 * Intersects two or more term posting iterators, each yielding IDs in decreasing order. It reports
 * each ID found in all of them with the sum of their weights for it, multiplied by the posting
 * weight. nextAndWeight walks the iterators in a ring: a smaller ID replaces the candidate and its
 * weight, an equal ID adds its weight, and a larger ID is read past. The left array bounds the
 * reads, and -1 with weight 0 is reported when the iterator being read runs out. next and
 * next(int[], from, to) throw.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;
import m2.core.posting.TermPostingIterator;

/**
 * Iterates weighted postings of And-Term.
 */
public class TermAndWeightedPostingIterator implements OperatedPostingIterator {
    private TermPostingIterator[] pi;
    private int[] left;
    /**
     * Scratch holder for each posting read from an iterator other than the start, reused across
     * calls.
     */
    private IDWeight nextIDWeight;
    private IDWeight currentIDWeight;
    /**
     * Factor applied to each match's summed weight.
     */
    private int weight = 1;
    private int nextCount = 0;

    public TermAndWeightedPostingIterator(TermPostingIterator[] piOrg)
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

        nextIDWeight = new IDWeight();
        currentIDWeight = new IDWeight();
    }

    @Override
    public int nextCount() {
        return nextCount;
    }

    /**
     * Fills idWeight with the next matched ID and its summed weight,
     * or with -1 when no more documents match.
     */
    public void nextAndWeight(IDWeight idWeight) throws NxException {
        // 0 starts.
        int start = 0;
        if (left[start] > 0) {

            // The first iterator's next posting is the initial candidate and is written straight
            // into idWeight.
            pi[start].nextAndWeight(idWeight);
            --left[start];

            // goto next term.
            int current = (start + 1) % pi.length;
            TermPostingIterator currentPI = pi[current];

            while (left[current] > 0) {
                currentPI.nextAndWeight(nextIDWeight);
                --left[current];
                // A smaller ID becomes the candidate and its weight replaces the sum, dropping the
                // weights gathered for the old candidate. Example: candidate 9 with weight 2, then
                // a read of 8 with weight 1, gives candidate 8 with weight 1.
                if (nextIDWeight.id < idWeight.id) {
                    idWeight.id = nextIDWeight.id;
                    idWeight.weight = nextIDWeight.weight;
                    start = current;
                    current = (current + 1) % pi.length;
                    currentPI = pi[current];
                } else if (nextIDWeight.id == idWeight.id) {
                    // goto next term.
                    current = (current + 1) % pi.length;
                    // The weight is added before the ring check, so the last iterator's weight is
                    // included when the match completes. Example: weights 1 and 4 at ID 7, with
                    // posting weight 2, give 10.
                    idWeight.weight += nextIDWeight.weight;
                    if (current == start) {
                        // one cycle is finished successfully.
                        idWeight.weight *= weight;
                        ++nextCount;
                        return;
                    }
                    currentPI = pi[current];
                }
            }
        } else {
            // The first iterator has no postings left.
            idWeight.id = -1;
            idWeight.weight = 0;
        }

        // Reached when the loop ends without completing a ring, so idWeight is reset to -1 and 0
        // rather than left holding a partial candidate.
        idWeight.id = -1;
        idWeight.weight = 0;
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
    public int next() throws NxException {
        throw new NxException("TermAndWeightedPostingIterator",
                "[ERROR] next document",
                "This method is not supported.");
    }

    @Override
    public int next(int[] docs, int from, int to) throws NxException {
        throw new NxException("TermAndWeightedPostingIterator",
                "[ERROR] next documents",
                "This method is not supported.");
    }

    @Override
    public int nextAndWeight(int[] docs, int[] weights, int from, int to)
            throws NxException {
        int actualSize = 0;

        IDWeight idWeight = new IDWeight(-1, 0);
        // Stops at the first negative ID, which is still written to docs and weights but not
        // counted.
        for (int i = from; i < to; i++) {
            nextAndWeight(idWeight);
            docs[i] = idWeight.id;
            weights[i] = idWeight.weight;
            if (idWeight.id < 0) {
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

    public int getMaxWeight() {
        int weight = 0;
        // Sum of the children's maxima; the posting weight is not applied here.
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
