/*
 * Adds adjustValue to the weight of documents whose stored values exactly equal query values,
 * leaving docs untouched and returning to - from. Each record in the bulk buffer is a 2-byte count
 * followed by fixed slots of singleFieldBytePrecision bytes. A slot matches a query value only if
 * all of its bytes, padding included, are equal. Without conditionAll one matching value is
 * enough; with it, every query value must match some slot.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

public class WeightAdjustMatchDocumentMultiFilter extends WeightAdjustSingleValueDocumentMultiFilter {

    public WeightAdjustMatchDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue, boolean conditionAll) throws NxException {
        super(service, charValue, bulkFactor, adjustValue, conditionAll);
    }

    /**
     * Adds adjustValue to weights[i] once when any query value equals any stored value. Ids are
     * not moved, so weights stays aligned with docs by position.
     */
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
                byte[] currentValue = value[v];
                boolean found = false;
                for (int nv = 0; nv < nVal; nv++) {
                    int j = 0;
                    int cp = bufferPos + nv * singleFieldBytePrecision;
                    // Reads singleFieldBytePrecision bytes of currentValue, so each query value
                    // must be at least that long; any bytes past it are ignored.
                    for (; j < singleFieldBytePrecision; j++) {
                        if (buffer[cp + j] != currentValue[j]) {
                            break;
                        }
                    }
                    if (j == singleFieldBytePrecision) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    weights[i] += adjustValue;
                    break;
                }
            }
            bufferPos += (nVal * singleFieldBytePrecision);
        }

        return (to - from);
    }

    /**
     * Adds adjustValue only when every query value equals some stored value, and all values are
     * tested even after one fails. With nValue 0 every weight is adjusted. A document with no
     * stored values gets no adjustment when any query value exists.
     */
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
                byte[] currentValue = value[v];
                for (int nv = 0; nv < nVal; nv++) {
                    int j = 0;
                    int cp = bufferPos + nv * singleFieldBytePrecision;
                    for (; j < singleFieldBytePrecision; j++) {
                        if (buffer[cp + j] != currentValue[j]) {
                            subFound = false;
                            break;
                        }
                    }
                    if (j == singleFieldBytePrecision) {
                        subFound = true;
                        break;
                    }
                }
                found = found && subFound;
            }
            if (found) {
                weights[i] += adjustValue;
            }
            bufferPos += (nVal * singleFieldBytePrecision);
        }

        return (to - from);
    }

}
