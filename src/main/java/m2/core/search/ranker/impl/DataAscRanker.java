/*
 * Orders documents by a byte key ascending, then by key length, then by document id, for the top-k
 * selection in DataRanker. A result of zero or more means the incoming document ranks no better
 * than one, and DataRanker then discards it.
 */
package m2.core.search.ranker.impl;

import m2.core.search.ranker.RankElementWithData;
import m2.core.structure.IntToFixedByteMap;

/**
 * RankService implementation for purely data.
 *
 *         <p>
 *         Ranking is {@link m2.core.common.SortType#ASC}
 */
public final class DataAscRanker extends DataRanker {

    public DataAscRanker(int k, IntToFixedByteMap dataFile, int bulkFactor) {
        super(k, dataFile, bulkFactor);
    }

    @Override
    protected int compareTo(RankElementWithData one, int inId, int inWeight, byte[] inData, int inOffset,
                            int inLength) {

        int diff;
        int len = one.dataLength < inLength ? one.dataLength : inLength;

        byte[] oneData = one.data;

        for (int i = 0; i < len; i++) {
            // Leading bytes with opposite high bits always differ, so this branch returns at i = 0
            // with the unsigned order reversed: one 0x01 against incoming 0x80 gives 127 - 254 =
            // -127, not 127.
            if (oneData[0] < 0 && inData[inOffset] >= 0 ||
                oneData[0] >= 0 && inData[inOffset] < 0) {
                diff = (255 - inData[inOffset + i] & 0xff) - (255 - oneData[i] & 0xff);
                if (diff != 0) return diff;
            } else {
                diff = (inData[inOffset + i] & 0xff) - (oneData[i] & 0xff);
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
