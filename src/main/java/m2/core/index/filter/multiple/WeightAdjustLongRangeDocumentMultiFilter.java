/*
 * Adjusts scores instead of removing documents. Each document's stored values in the bulk buffer
 * are decoded as longs and tested against the inclusive ranges value1[v] to value2[v]. A match
 * adds adjustValue to that document's weight. Only the weighted entry points work, and since every
 * document is kept, each returns to - from.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

public class WeightAdjustLongRangeDocumentMultiFilter extends LongRangeDocumentMultiFilter {

    /**
     * Amount added to a document's weight, at most once per call, when its range test passes.
     */
    protected final int adjustValue;

    public WeightAdjustLongRangeDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue, boolean conditionAll) throws NxException {
        super(service, charValue, bulkFactor, conditionAll);
        this.adjustValue = adjustValue;
    }

    /**
     * Plain filtering always throws NxException, because this filter changes weights and never
     * narrows docs.
     */
    @Override
    public int filter(int[] docs, int from, int to) throws NxException {
        throw new NxException("WeightAdjustLongRangeDocumentMultiFilter", "[ERROR] filter documents", "Unsupported method.");
    }

    @Override
    public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
        if (conditionAll) {
            return filterWithWeightConditionAll(docs, weights, from, to);
        }

        getBulk(docs, from, to, buffer);

        int bufferPos = 0;

        for (int i = from; i < to; i++) {
            int nVal = VectorUtil.readShortInt(buffer, bufferPos);
            bufferPos += 2;
            for (int v = 0; v < nValue; v++) {
                boolean found = false;
                for (int nv = 0; nv < nVal; nv++) {
                    int cp = bufferPos + nv * singleFieldBytePrecision;
                    long intValue = baseField.fromByteToLong(buffer, cp, singleFieldBytePrecision);
                    // Both bounds are inclusive: with value1[v] 10 and value2[v] 20, stored values
                    // 10, 15 and 20 pass while 21 does not.
                    if (intValue >= value1[v] && intValue <= value2[v]) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    // weights is indexed by i in place, not compacted, because no document is
                    // removed.
                    weights[i] += adjustValue;
                    break;
                }
            }
            bufferPos += (nVal * singleFieldBytePrecision);
        }

        return (to - from);
    }

    /**
     * Adds adjustValue only when every range contains at least one stored value, and all ranges
     * are checked even after one fails. With nValue 0, found stays true and every weight is
     * adjusted. When there are ranges but the document has no stored values, its weight is not
     * adjusted.
     */
    @Override
    public int filterWithWeightConditionAll(int[] docs, int[] weights, int from, int to) throws NxException {
        getBulk(docs, from, to, buffer);

        int bufferPos = 0;

        for (int i = from; i < to; i++) {
            int nVal = VectorUtil.readShortInt(buffer, bufferPos);
            bufferPos += 2;
            boolean found = true;
            boolean subFound = false;
            int v = 0;
            for (; v < nValue; v++) {
                for (int nv = 0; nv < nVal; nv++) {
                    subFound = false;
                    int cp = bufferPos + nv * singleFieldBytePrecision;
                    long intValue = baseField.fromByteToLong(buffer, cp, singleFieldBytePrecision);
                    if (intValue >= value1[v] && intValue <= value2[v]) {
                        subFound = true;
                        break;
                    }
                }
                found = found && subFound;
            }
            if (found) {
                weights[i] += adjustValue;
            }
            bufferPos += nVal * singleFieldBytePrecision;
        }

        return (to - from);
    }

}
