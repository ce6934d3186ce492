/*
 * Orders documents by weight first, then by an ascending byte key, key length and document id, for
 * use under DataRanker.
 */
package m2.core.search.ranker.impl;

import m2.core.search.ranker.RankElementWithData;
import m2.core.structure.IntToFixedByteMap;

public final class WeightDataAscRanker extends DataRanker {

    public WeightDataAscRanker(int k, IntToFixedByteMap dataFile, int bulkFactor) {
        super(k, dataFile, bulkFactor);
    }

    @Override
    protected int compareTo(RankElementWithData one, int inId, int inWeight, byte[] inData, int inOffset,
                            int inLength) {

        // A newcomer with a weight not above one's gets a result of zero or more here and is
        // dropped without looking at the key.
        int diff = one.weight - inWeight;
        if (diff != 0) {
            return diff;
        }

        int len = one.dataLength < inLength ? one.dataLength : inLength;

        byte[] oneData = one.data;

        for (int i = 0; i < len; i++) {
            if (oneData[0] < 0 && inData[inOffset] >= 0 ||
                oneData[0] >= 0 && inData[inOffset] < 0) {
                // Reached only when the leading bytes have opposite high bits, which ends the loop
                // at i = 0 with the unsigned order flipped.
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
