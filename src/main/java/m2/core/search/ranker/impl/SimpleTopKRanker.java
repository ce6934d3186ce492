/*
 * Keeps the first k documents offered, in arrival order, with no comparison, and hands the filled
 * part of its array back through purgeAndSerialize.
 */
package m2.core.search.ranker.impl;

import aiur.nexus.common.NxException;

import m2.core.search.ranker.IRankService;
import m2.core.search.ranker.RankElement;

/**
 * Rank information without reordering them. Just takes the first K.
 */
public class SimpleTopKRanker implements IRankService {

    protected final int          k;
    protected RankElement[] value;
    protected int                size;
    protected int                startCount;

    public SimpleTopKRanker(int k) {
        this.k = k;
        this.size = 0;
        startCount = 0;

        value = new RankElement[k];
    }


    /**
     * Returns the internal array itself; when fewer than k were inserted it first swaps in an
     * array of exactly size entries, so no trailing nulls are returned.
     */
    public RankElement[] purgeAndSerialize() {
        if (size < k) {
            RankElement[] newValue = new RankElement[size];
            System.arraycopy(value, 0, newValue, 0, size);
            value = newValue;
        }
        return value;
    }


    public void insert(int[] docs, int[] weights, int from, int to) throws NxException {

        if (size < k) {
            for (int i = from; i < to; i++) {
                // Stops at the first refused document, which happens only once k are held.
                if(!insert(docs[i], weights[i])) break;
            }
        } else {
            return;
        }
    }

    private boolean insert(int docID, int weight) {
        if (size < k) {
            RankElement re = new RankElement();
            re.init(docID, weight);
            value[size++] = re;
        } else {
            return false;
        }
        return true;
    }

}
