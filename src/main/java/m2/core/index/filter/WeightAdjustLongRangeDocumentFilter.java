/*
 * Adds adjustValue to the weight of each document whose stored long value lies inside any of the
 * inclusive ranges inherited from LongRangeDocumentFilter. No document is removed.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

public class WeightAdjustLongRangeDocumentFilter extends LongRangeDocumentFilter {
    
    protected final int adjustValue; 

    public WeightAdjustLongRangeDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue)
            throws NxException {
        super(service, charValue, bulkFactor);

        this.adjustValue = adjustValue;
    }

    @Override
    public int filter(int[] docs, int from, int to) throws NxException {
        // Without a weights array there is nothing to adjust, so plain filtering is refused with
        // NxException.
        throw new NxException("WeightAdjustLongRangeDocumentFilter", 
                "[ERROR] filter documents", "Unsupported method.");
    }
    
    @Override
    public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
        if(!dataFile.getBulk(docs, from, to, buffer))
            throw new NxException("WeightAdjustLongRangeDocumentFilter", "[ERROR] filtering documents",
                "Cannot find filtering information.");

        // Documents stay in place and the return value is always to - from. Each weight is raised
        // at most once: with ranges [10,20] and [15,30], the value 18 adds adjustValue a single
        // time because break stops at the first range.
        int bufferPos = 0;
        for(int i = from; i < to; i++) {
            long longValue = fieldSetting.fromByteToLong(buffer, bufferPos, elemsize);
            bufferPos += elemsize;
            
            /* 범위 안의 값이 하나 라도 있다면 weight더해주고 다음 Document. */
            for(int v = 0; v < nValue; v++)
                if(longValue >= value1[v] && longValue <= value2[v]) {
                    weights[i] += adjustValue;
                    break;
                }
        }

        return to - from;
    }
}
