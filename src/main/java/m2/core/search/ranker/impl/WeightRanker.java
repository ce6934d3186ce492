/*
 * Keeps the k documents with the highest weight, breaking equal weights by document id, using only
 * the values passed in and no data file.
 */
package m2.core.search.ranker.impl;

import m2.core.search.ranker.AbstractTopKRanker;
import m2.core.search.ranker.IRankService;
import m2.core.search.ranker.RankElement;

/**
 * RankService implementation for purely document value.
 *
 *         <p>
 *         Insertion is the only way modifying a Set.
 */
public final class WeightRanker extends AbstractTopKRanker<RankElement> implements IRankService {

    public WeightRanker(int k) {
        super(k);
    }

    private int compareTo(RankElement one, int inId, int inWeight) {

        int diff = one.weight - inWeight;
        if (diff != 0) {
            return diff;
        }

        // in case above test fails, use docID as tie breaker
        return one.id - inId;

    }

    @Override
    protected int compareTo(RankElement one, RankElement two) {
        return compareTo(one, two.id, two.weight);
    }

    public void insert(int id, int weight) {

        RankElement top;
        if (size == k) {

            // A newcomer whose weight is not above value[0]'s, or is equal with an id not above
            // it, gets zero or more and is dropped; otherwise the removed element object is
            // reused.
            if (compareTo(value[0], id, weight) >= 0) {
                return;
            } else {
                top = removeTop();
            }

        } else {
            top = new RankElement();
        }

        top.init(id, weight);

        insertInternal(top);
    }

    public void insert(int[] docs, int[] weights, int from, int to) {

        // Each pair docs[i], weights[i] for from <= i < to goes in one by one.
        for (int i = from; i < to; i++) {
            insert(docs[i], weights[i]);
        }
    }

}
