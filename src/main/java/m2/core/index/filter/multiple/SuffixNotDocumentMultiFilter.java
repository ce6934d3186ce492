/*
 * Excludes documents by suffix, the negation of suffix matching. Each document's fixed-width
 * stored values are read from the bulk buffer filled by getBulk, trailing blank pairs are trimmed,
 * and each query value is tested as a suffix of the trimmed bytes. Without conditionAll a document
 * is dropped when any query value ends any stored value. With conditionAll it is dropped only when
 * every query value ends some stored value. Survivors are compacted to the front of docs[from,
 * to), weights move alongside in the weighted variants, and the count kept is returned.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

public class SuffixNotDocumentMultiFilter extends PartialMatchDocumentMultiFilter {

    public SuffixNotDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, boolean conditionAll) throws NxException {
        super(service, charValue, bulkFactor, conditionAll);
    }

    /**
     * Without conditionAll, keeps documents where no query value ends any stored value, and with
     * no query values every document is kept.
     */
    @Override
    public int filter(int[] docs, int from, int to) throws NxException {
        if(conditionAll) return filterConditionAll(docs,from,to);
        // buffer holds one record per document of docs[from, to), in order: a 2-byte value count,
        // then that many slots of singleFieldBytePrecision bytes.
        getBulk(docs, from, to, buffer);

        int bufferPos = 0;
        int writePos = from;

        for (int i = from; i < to; i++) {
            int nVal = VectorUtil.readShortInt(buffer, bufferPos);
            bufferPos += 2;
            // found becomes true at the first query value that ends a stored value, and that
            // excludes the document.
            boolean found = false;
            boolean subFound = false;
            for (int v = 0; v < nValue; v++) {
                byte[] currentValue = value[v];
                int currentLength = currentValue.length;
                for (int nv = 0; nv < nVal; nv++) {
                    // Last byte of slot nv. Blank pairs, where the last byte is blankBytes[0] and
                    // the byte before it is blankBytes[1], are stripped from here, and reduceSize
                    // becomes minus the bytes removed.
                    int bufferEndPos = bufferPos + nv * singleFieldBytePrecision + singleFieldBytePrecision - 1;
                    int reduceSize = 0;
                    while (buffer[bufferEndPos] == blankBytes[0] && buffer[bufferEndPos - 1] == blankBytes[1]) {
                        bufferEndPos -= 2;
                        reduceSize -= 2;
                        if (bufferEndPos == bufferPos) {
                            break;
                        }
                    }
                    // A query value can only end the slot if it fits in the trimmed length, and
                    // bias then aligns it with the end of that content. For example, a 10-byte
                    // slot ending in two blank pairs has 6 content bytes, and a 3-byte query value
                    // gives bias 10 - 4 - 3 = 3, so slot bytes 3 to 5 are compared.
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
                // subFound is set true only just before breaking out of the slot loop. Once any
                // value matches, the document is rejected and later values are skipped.
                found = found || subFound;
                if (found) {
                    break;
                }
            }
            // A document with no stored values never matches, so it is always kept here.
            if (!found) {
                docs[writePos++] = docs[i];
            }
            // Skips this document's slots whatever the loops did, so the next document's count is
            // read at the right offset.
            bufferPos += (nVal * singleFieldBytePrecision);
        }

        return (writePos - from);
    }

    /**
     * Weighted form of filter: same any-value exclusion, moving weights[i] to weights[writePos]
     * with each kept id.
     */
    @Override
    public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
        if(conditionAll) return filterWithWeightConditionAll(docs,weights,from,to);
        getBulk(docs, from, to, buffer);

        int bufferPos = 0;
        int writePos = from;

        for (int i = from; i < to; i++) {
            int nVal = VectorUtil.readShortInt(buffer, bufferPos);
            bufferPos += 2;
            boolean found = false;
            boolean subFound = false;
            for (int v = 0; v < nValue; v++) {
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
                found = found || subFound;
                if (found) {
                    break;
                }
            }
            if (!found) {
                docs[writePos] = docs[i];
                weights[writePos] = weights[i];
                writePos++;
            }
            bufferPos += (nVal * singleFieldBytePrecision);
        }

        return (writePos - from);
    }

    /**
     * Drops a document only when every query value ends some trimmed stored value, so a document
     * that misses even one value survives. With nValue 0, found stays true and every document is
     * dropped, the reverse of filter.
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
            for (int v = 0; v < nValue; v++) {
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
                // Cleared after each query value so that a match for this value does not carry
                // into the next one, whose slot loop may set nothing.
                subFound = false;
                if (!found) {
                    break;
                }
            }
            // Kept ids are compacted from from; writePos never passes i, so no unread id is
            // overwritten.
            if (!found) {
                docs[writePos++] = docs[i];
            }
            bufferPos += (nVal * singleFieldBytePrecision);
        }
        return (writePos - from);
    }

    /**
     * Weighted form of filterConditionAll with the same drop rule, moving weights alongside kept
     * ids.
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
                // Reset at the start of each query value so that an earlier match cannot stand in
                // for this value.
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
            // The document survives when some query value had no matching slot; v stops short of
            // nValue only when the loop broke on such a value.
            if (!found || v != nValue) {
                docs[writePos] = docs[i];
                weights[writePos] = weights[i];
                writePos++;
            }
            bufferPos += (nVal * singleFieldBytePrecision);
        }
        return (writePos - from);
    }

}
