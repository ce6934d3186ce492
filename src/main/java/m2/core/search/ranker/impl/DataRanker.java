/*
 * Base for the rankers that order documents by a per-document byte key read from an
 * IntToFixedByteMap. The batch insert fetches keys for a slice of document ids into one reusable
 * buffer, then feeds each fixed-size key to the single insert. That insert compares the key with
 * value[0] through the subclass compareTo and either drops the document or replaces that entry.
 */
package m2.core.search.ranker.impl;

import aiur.nexus.common.NxException;

import m2.core.search.ranker.AbstractTopKRanker;
import m2.core.search.ranker.IRankService;
import m2.core.search.ranker.RankElementWithData;
import m2.core.structure.IntToFixedByteMap;

/**
 * RankService implementation for purely data.
 *
 *         <p>
 *         Insertion is the only way modifying a Set.
 */
public abstract class DataRanker extends AbstractTopKRanker<RankElementWithData> implements IRankService {

    private final IntToFixedByteMap dataFile;
    private final int               elemSize;

    private final byte[] buffer;

    protected DataRanker(int k, IntToFixedByteMap dataFile, int bulkFactor) {
        super(k);

        this.dataFile = dataFile;
        elemSize = dataFile.elemsize();
        // Room for bulkFactor keys, so one batch call can cover at most bulkFactor documents; for
        // elemSize 4 and bulkFactor 256 this is 1024 bytes.
        buffer = new byte[elemSize * bulkFactor];
        value = new RankElementWithData[k];
    }

    protected abstract int compareTo(RankElementWithData one, int inId, int inWeight, byte[] inData, int inOffset,
                                     int inLength);

    @Override
    protected final int compareTo(RankElementWithData one, RankElementWithData two) {
        return compareTo(one, two.id, two.weight, two.data, 0, two.dataLength);
    }


    public final void insert(int id, int weight, byte[] data, int offset, int length) {
        RankElementWithData top;
        // When full, a newcomer that compares at or below value[0] (result zero or more) is
        // discarded; otherwise the removed element object is reused for it instead of allocating a
        // new one.
        if (size == k) {

            if (compareTo(value[0], id, weight, data, offset, length) >= 0) {
                return;
            } else {
                top = removeTop();
            }

        } else {
            top = new RankElementWithData();
        }

        top.init(id, weight, data, offset, length);

        insertInternal(top);
    }

    /**
     * Copies ranked information from {@code docs} and {@code weights} from index {@code from} (inclusive) to index
     * {@code to} (exclusive) to data structure.
     */
    public void insert(int[] docs, int[] weights, int from, int to) throws NxException {
        if (!dataFile.getBulk(docs, from, to, buffer)) {
            throw new NxException("DataRanker",
                                  "[ERROR] insert to ranker",
                                  "Sort index information does not exist for requested document."
            );
        }
        // Keys sit back to back from offset 0, so docs[from + 2] reads the bytes starting at 2 *
        // elemSize.
        int bufferPos = 0;
        for (int i = from; i < to; i++) {
            insert(docs[i], weights[i], buffer, bufferPos, elemSize);
            bufferPos += elemSize;
        }
    }

}
