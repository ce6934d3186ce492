/*
 * Same descending byte-key order as DataDescRanker, with weight compared after key length and
 * before document id.
 */
package m2.core.search.ranker.impl;

import m2.core.search.ranker.RankElementWithData;
import m2.core.structure.IntToFixedByteMap;

public final class DataDescWeightRanker extends DataRanker {

    public DataDescWeightRanker(int k, IntToFixedByteMap dataFile, int bulkFactor) {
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
                diff = (255 - oneData[i] & 0xff) - (255 - inData[inOffset + i] & 0xff);
                if (diff != 0) return diff;
            } else {
                diff = (oneData[i] & 0xff) - (inData[inOffset + i] & 0xff);
                if (diff != 0) return diff;
            }
        }

        // Length is compared the same way as in the ascending rankers, so when all common bytes
        // match a longer incoming key is rejected.
        diff = inLength - one.dataLength;
        if (diff != 0) {
            return diff;
        }

        // A newcomer with an equal key needs a strictly higher weight than one to get a negative
        // result and be kept.
        diff = one.weight - inWeight;
        if (diff != 0) {
            return diff;
        }

        return one.id - inId;

    }

}
