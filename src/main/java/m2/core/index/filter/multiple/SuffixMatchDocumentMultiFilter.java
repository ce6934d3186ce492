/*
 * Filters a run of document ids by suffix. getBulk fills buffer with one record per document: a
 * 2-byte value count followed by that many slots of singleFieldBytePrecision bytes. Trailing blank
 * pairs are trimmed from each slot before its last bytes are compared with a query value from
 * value. conditionAll chooses between needing any query value to match and needing every one to
 * match. Kept ids are compacted to the front of docs[from, to), the weighted variants move weights
 * alongside, and each method returns how many ids were kept.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

public class SuffixMatchDocumentMultiFilter extends PartialMatchDocumentMultiFilter {

    public SuffixMatchDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, boolean conditionAll) throws NxException {
        super(service, charValue, bulkFactor, conditionAll);
    }

    /**
     * Keeps a document when at least one query value is a suffix of at least one of its trimmed
     * stored values, so docs[from, from + result) holds the survivors in their original order.
     * With nValue 0 nothing is kept, and a document with no stored values is always dropped.
     */
    @Override
    public int filter(int[] docs, int from, int to) throws NxException {
        if (conditionAll) {
            return filterConditionAll(docs, from, to);
        }

        // buffer is refilled for exactly docs[from, to), so bufferPos starts at 0 for docs[from]
        // and walks forward one document record at a time.
        getBulk(docs, from, to, buffer);

        int bufferPos = 0;
        int writePos = from;

        // writePos never runs ahead of i, so each id is read before a kept id can be written over
        // its slot.
        for (int i = from; i < to; i++) {
            int nVal = VectorUtil.readShortInt(buffer, bufferPos);
            bufferPos += 2;

            for (int v = 0; v < nValue; v++) {
                byte[] currentValue = value[v];
                int currentLength = currentValue.length;
                boolean found = false;
                for (int nv = 0; nv < nVal; nv++) {
                    // Index of the last byte of slot nv; the slot itself starts at bufferPos + nv
                    // * singleFieldBytePrecision.
                    int bufferEndPos = bufferPos + nv * singleFieldBytePrecision + singleFieldBytePrecision - 1;
                    int reduceSize = 0;
                    // Strips trailing blank padding two bytes at a time, where the last byte
                    // equals blankBytes[0] and the byte before it equals blankBytes[1]; reduceSize
                    // ends at minus the number of bytes stripped.
                    while (buffer[bufferEndPos] == blankBytes[0] && buffer[bufferEndPos - 1] == blankBytes[1]) {
                        bufferEndPos -= 2;
                        reduceSize -= 2;
                        if (bufferEndPos == bufferPos) {
                            break;
                        }
                    }
                    // A query value can only be a suffix if it fits in the trimmed slot: with
                    // singleFieldBytePrecision 8 and one blank pair stripped, the trimmed length
                    // is 6, so a 7-byte query value is skipped for this slot.
                    if (currentLength <= singleFieldBytePrecision + reduceSize) {
                        int j = 0;
                        // bias lines the query value up with the end of the trimmed content: in
                        // that 8-byte slot, a 4-byte value gives bias 8 - 2 - 4 = 2, so slot bytes
                        // 2 to 5 are compared.
                        int bias = singleFieldBytePrecision + reduceSize - currentLength;
                        for (; j < currentLength; j++) {
                            if (buffer[bufferPos + nv * singleFieldBytePrecision + bias + j] != currentValue[j]) {
                                break;
                            }
                        }
                        if (j == currentLength) {
                            found = true;
                            break;
                        }
                    }
                }
                // The first query value that matches decides the document, so the remaining values
                // are not tried.
                if (found) {
                    docs[writePos++] = docs[i];
                    break;
                }
            }
            // Skips this document's slots whether or not a match broke the loops early, so the
            // next count is read at the right offset.
            bufferPos += (nVal * singleFieldBytePrecision);
        }

        return (writePos - from);
    }

    /**
     * Same any-value suffix rule as filter, but each kept document's weight is copied to
     * weights[writePos] so docs and weights stay parallel.
     */
    @Override
    public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
        if (conditionAll) {
            return filterWithWeightConditionAll(docs, weights, from, to);
        }

        getBulk(docs, from, to, buffer);

        int bufferPos = 0;
        int writePos = from;

        for (int i = from; i < to; i++) {
            int nVal = VectorUtil.readShortInt(buffer, bufferPos);
            bufferPos += 2;

            for (int v = 0; v < nValue; v++) {
                byte[] currentValue = value[v];
                int currentLength = currentValue.length;
                boolean found = false;
                for (int nv = 0; nv < nVal; nv++) {
                    int bufferEndPos = bufferPos + nv * singleFieldBytePrecision + singleFieldBytePrecision - 1;
                    int reduceSize = 0;
                    while (buffer[bufferEndPos] == blankBytes[0] && buffer[bufferEndPos - 1] == blankBytes[1]) {
                        bufferEndPos -= 2;
                        reduceSize -= 2;
                        if (bufferEndPos == bufferPos) {
                            break;
                        }
                    }
                    if (currentLength <= singleFieldBytePrecision + reduceSize) {
                        int j = 0;
                        int bias = singleFieldBytePrecision + reduceSize - currentLength;
                        for (; j < currentLength; j++) {
                            if (buffer[bufferPos + nv * singleFieldBytePrecision + bias + j] != currentValue[j]) {
                                break;
                            }
                        }
                        if (j == currentLength) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    docs[writePos] = docs[i];
                    weights[writePos] = weights[i];
                    writePos++;
                    break;
                }
            }
            bufferPos += (nVal * singleFieldBytePrecision);
        }

        return (writePos - from);
    }

    /**
     * Keeps a document only when every query value is a suffix of some trimmed stored value,
     * compacting survivors as filter does. With nValue 0 the loop never runs and every document is
     * kept. A document with no stored values is dropped whenever there is at least one query
     * value.
     */
    @Override
    public int filterConditionAll(int[] docs, int from, int to) throws NxException {
        getBulk(docs, from, to, buffer);

        int bufferPos = 0;
        int writePos = from;

        for (int i = from; i < to; i++) {
            int nVal = VectorUtil.readShortInt(buffer, bufferPos);
            bufferPos += 2;
            boolean found = true;
            boolean subFound = false;
            int v = 0;
            for (; v < nValue; v++) {
                // Cleared for each query value so that a match for an earlier value does not count
                // for this one.
                subFound = false;
                byte[] currentValue = value[v];
                int currentLength = currentValue.length;
                for (int nv = 0; nv < nVal; nv++) {
                    int bufferEndPos = bufferPos + nv * singleFieldBytePrecision + singleFieldBytePrecision - 1;
                    int reduceSize = 0;
                    while (buffer[bufferEndPos] == blankBytes[0] && buffer[bufferEndPos - 1] == blankBytes[1]) {
                        bufferEndPos -= 2;
                        reduceSize -= 2;
                        if (bufferEndPos == bufferPos) {
                            break;
                        }
                    }
                    if (currentLength <= singleFieldBytePrecision + reduceSize) {
                        int j = 0;
                        int bias = singleFieldBytePrecision + reduceSize - currentLength;
                        for (; j < currentLength; j++) {
                            if (buffer[bufferPos + nv * singleFieldBytePrecision + bias + j] != currentValue[j]) {
                                subFound = false;
                                break;
                            }
                        }
                        if (j == currentLength) {
                            subFound = true;
                            break;
                        }
                    }
                }
                // The first query value with no matching slot fails the document and ends the
                // search.
                found = found && subFound;
                if (!found) {
                    break;
                }
            }
            if (found && v == nValue) {
                docs[writePos++] = docs[i];
            }
            bufferPos += (nVal * singleFieldBytePrecision);
        }
        return (writePos - from);
    }

    /**
     * Weighted form of filterConditionAll: same all-values rule, with weights[i] copied beside
     * each kept id.
     */
    @Override
    public int filterWithWeightConditionAll(int[] docs, int[] weights, int from, int to) throws NxException {
        getBulk(docs, from, to, buffer);

        int bufferPos = 0;
        int writePos = from;

        for (int i = from; i < to; i++) {
            int nVal = VectorUtil.readShortInt(buffer, bufferPos);
            bufferPos += 2;
            boolean found = true;
            boolean subFound = false;
            int v = 0;
            for (; v < nValue; v++) {
                subFound = false;
                byte[] currentValue = value[v];
                int currentLength = currentValue.length;
                for (int nv = 0; nv < nVal; nv++) {
                    int bufferEndPos = bufferPos + nv * singleFieldBytePrecision + singleFieldBytePrecision - 1;
                    int reduceSize = 0;
                    while (buffer[bufferEndPos] == blankBytes[0] && buffer[bufferEndPos - 1] == blankBytes[1]) {
                        bufferEndPos -= 2;
                        reduceSize -= 2;
                        if (bufferEndPos == bufferPos) {
                            break;
                        }
                    }
                    if (currentLength <= singleFieldBytePrecision + reduceSize) {
                        int j = 0;
                        int bias = singleFieldBytePrecision + reduceSize - currentLength;
                        for (; j < currentLength; j++) {
                            if (buffer[bufferPos + nv * singleFieldBytePrecision + bias + j] != currentValue[j]) {
                                subFound = false;
                                break;
                            }
                        }
                        if (j == currentLength) {
                            subFound = true;
                            break;
                        }
                    }
                }
                found = found && subFound;
                if (!found) {
                    break;
                }
            }
            if (found && v == nValue) {
                docs[writePos] = docs[i];
                weights[writePos] = weights[i];
                writePos++;
            }
            bufferPos += (nVal * singleFieldBytePrecision);
        }
        return (writePos - from);
    }

}
