/*
 * Orders documents by a byte key descending, then by key length, then by document id; DataRanker
 * calls it with value[0] as one and keeps a newcomer only on a negative result.
 */
package m2.core.search.ranker.impl;

import m2.core.search.ranker.RankElementWithData;
import m2.core.structure.IntToFixedByteMap;

/**
 * RankService implementation for purely data.
 *
 *         <p>
 *         Ranking is {@link m2.core.common.SortType#DESC}
 */
public final class DataDescRanker extends DataRanker {

    public DataDescRanker(int k, IntToFixedByteMap dataFile, int bulkFactor) {
        super(k, dataFile, bulkFactor);
    }

    @Override
    protected int compareTo(RankElementWithData one, int inId, int inWeight, byte[] inData, int inOffset,
                            int inLength) {

        int diff;
        int len = one.dataLength < inLength ? one.dataLength : inLength;

        byte[] oneData = one.data;

        for (int i = 0; i < len; i++) {
            if (oneData[0] < 0 && inData[inOffset] >= 0 ||
                oneData[0] >= 0 && inData[inOffset] < 0) {
                // Opposite high bits in the leading bytes end the loop at i = 0 with the unsigned
                // difference reversed: one 0x80 against incoming 0x01 gives 127 - 254 = -127, so
                // the incoming key counts as larger.
                diff = (255 - oneData[i] & 0xff) - (255 - inData[inOffset + i] & 0xff);
                if (diff != 0) return diff;
            } else {
                diff = (oneData[i] & 0xff) - (inData[inOffset + i] & 0xff);
                if (diff != 0) return diff;
            }
        }

        diff = inLength - one.dataLength;
        if (diff != 0) {
            return diff;
        }

        // in case above test fails, use docID as tie breaker
        return one.id - inId;

    }


}
