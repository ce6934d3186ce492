/*
 * Adds adjustValue to the weight of documents that lack exact matches for the query values, the
 * inverse of the exact match adjustment. docs is never changed, and every call returns to - from.
 * Stored values come from the bulk buffer as a 2-byte count followed by fixed slots of
 * singleFieldBytePrecision bytes, each compared whole against a query value. Without conditionAll
 * a document is adjusted when no query value equals any stored value; with conditionAll it is
 * adjusted when at least one query value has no equal stored value.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

public class WeightAdjustNotDocumentMultiFilter extends WeightAdjustSingleValueDocumentMultiFilter {

    public WeightAdjustNotDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue, boolean conditionAll) throws NxException {
        super(service, charValue, bulkFactor, adjustValue, conditionAll);
    }

    /**
     * A document with no stored values never matches and so is adjusted; when nValue is 0, every
     * document is adjusted.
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
            boolean found = false;
            for (int v = 0; v < nValue; v++) {
                byte[] currentValue = value[v];
                for (int nv = 0; nv < nVal; nv++) {
                    int j = 0;
                    int cp = bufferPos + nv * singleFieldBytePrecision;
                    // Compares the full slot including padding, reading singleFieldBytePrecision
                    // bytes of each query value.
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
                    break;
                }
            }
            if (!found) {
                weights[i] += adjustValue;
            }
            bufferPos += (nVal * singleFieldBytePrecision);
        }

        return (to - from);
    }

    /**
     * The adjustment is skipped only when every query value equals some stored value, and the loop
     * stops at the first value without a match. With nValue 0, found stays true and no weight is
     * adjusted.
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
                if (!found) {
                    break;
                }
            }
            if (!found) {
                weights[i] += adjustValue;
            }
            bufferPos += (nVal * singleFieldBytePrecision);
        }

        return (to - from);
    }

}
