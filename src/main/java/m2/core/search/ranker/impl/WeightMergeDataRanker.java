/*
 * Ranks documents by base weight multiplied by an integer sort field read from an
 * IntToFixedByteMap, keeping the k highest products with document id as tie breaker. Construction
 * validates the sort schema and reads its direction. The batch insert loads field bytes for a
 * slice of documents into a shared buffer and complements them when descending. The single insert
 * decodes each field, multiplies it into the weight and compares the product against value[0].
 */
package m2.core.search.ranker.impl;

import aiur.nexus.common.NxException;

import m2.core.common.SearchException;
import m2.core.index.sort.SortInfoService;
import m2.core.schema.FieldSetting;
import m2.core.schema.field.IntegerField;
import m2.core.search.ranker.AbstractTopKRanker;
import m2.core.search.ranker.IRankService;
import m2.core.search.ranker.RankElement;
import m2.core.structure.IntToFixedByteMap;

/**
 * RankService implementation multiplying base weight by sort field.
 */
public class WeightMergeDataRanker extends AbstractTopKRanker<RankElement> implements IRankService {

    private final IntToFixedByteMap dataFile;
    private final int               elemSize;
    private final boolean           desc;
    private final byte[]            buffer;
    private final IntegerField fieldSetting;

    public WeightMergeDataRanker(
            SortInfoService sortInfoService, int k,
            IntToFixedByteMap dataFile, int bulkFactor) throws NxException {
        super(k);
        this.dataFile = dataFile;
        elemSize = dataFile.elemsize();

        FieldSetting[] fields = sortInfoService.getSortField();
        // Rejects more than one sort field or a non-integer one, since the value must decode to an
        // int to scale the weight.
        if (fields.length > 1 || !(fields[0] instanceof IntegerField)) {
            throw new SearchException("WeightMergeDataRanker",
                                      "[ERROR] initialize WeightAddDataRanker",
                                      "Sort Field must be Integer type.",
                                      37);
        }

        this.fieldSetting = (IntegerField) fields[0];
        this.desc = sortInfoService.getSortOrder()[0];
        // Sized for bulkFactor values, so to - from must not exceed bulkFactor in one batch call.
        this.buffer = new byte[elemSize * bulkFactor];

        value = new RankElement[k];
    }


    private int compareTo(RankElement one, int inId, int inWeight) {

        int diff = Integer.compare(one.weight, inWeight);
        if (diff != 0) {
            return diff;
        }

        return Integer.compare(one.id, inId);

    }

    public final void insert(int id, int weight, byte[] data, int offset, int length) {

        // multiply weight by sort field
        int field = fieldSetting.fromByteToInt(data, offset, length);
        // A weight of 3 with a field of 4 scores 12; a field of 0 gives every such document a
        // score of 0, leaving only the id to separate them.
        weight *= field;

        RankElement top;
        if (size == k) {

            // Zero or more means the newcomer is no better than value[0] and is dropped; otherwise
            // the removed element is reused.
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

    public void insert(int[] docs, int[] weights, int from, int to) throws NxException {
        if (!dataFile.getBulk(docs, from, to, buffer)) {
            throw new NxException("WeightMergeDataRanker",
                                  "[ERROR] insert to ranker",
                                  "Sort index information does not exist for requested document."
            );
        }
        int bufferPos = 0;
        if (desc) {
            // invert bytes for descending order
            for (int i = 0; i < buffer.length; i++) {
                // Complements each byte, e.g. 0x05 becomes 0xFA, before any value is decoded,
                // across the whole buffer and not just this batch's bytes.
                buffer[i] = (byte) (255 - (buffer[i] & 0xff));
            }
        }
        for (int i = from; i < to; i++) {
            insert(docs[i], weights[i], buffer, bufferPos, elemSize);
            bufferPos += elemSize;
        }
    }

    @Override
    protected int compareTo(RankElement one, RankElement two) {
        return compareTo(one, two.id, two.weight);
    }
}
