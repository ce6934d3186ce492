/*
 * Drops from a document list every document whose stored fixed-size char record contains any of
 * the given values as a byte sequence. The constructor requires the filter index to hold exactly
 * one CharField. When the index uses a symbol map, each value is mapped through it first, and
 * every value is converted to bytes once. Each filter call fetches the records of docs[from..to)
 * in one bulk read into the shared buffer. It scans each record with indexOf and moves the
 * surviving documents toward from in place. The buffer is instance state and every call reuses it.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

import m2.core.common.SearchException;
import m2.core.schema.FieldSetting;
import m2.core.schema.field.CharField;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToFixedByteMap;

/**
 * Keeps a document only when no value occurs anywhere inside its fixed-size element. With no
 * values, every document is kept.
 */
public class PartialNotDocumentFilter implements DocumentFilter {
    protected final int bulkFactor;
    protected final CharField fieldSetting;
    protected final IntToFixedByteMap dataFile;
    protected final int elemsize;
    protected byte[] buffer;
    protected final int nValue;
    protected final byte[][] value;
    protected final SymbolTable symbolMap;
    protected final boolean useSymbolMap;

    public PartialNotDocumentFilter(FilterInfoService fuzzyFilterIndex, char[][] charValue, int bulkFactor)
            throws NxException {
        this.bulkFactor = bulkFactor;

        dataFile = fuzzyFilterIndex.getDataFile();
        elemsize = dataFile.elemsize();
        FieldSetting[] fs = fuzzyFilterIndex.getFieldSetting();

        // field information
        int nField = fs.length;
        if (nField != 1 || !(fs[0] instanceof CharField))
            throw new SearchException("PartialNotDocumentFilter", //
                    "[ERROR] initialize PartialNotDocumentFilter", //
                    "PartialNotDocumentFilter can work with Filter Index which contains fixed size CHAR type field stand alone.",
                    36);

        fieldSetting = (CharField) fs[0];
        // Room for bulkFactor records, so one call may cover at most bulkFactor documents.
        buffer = new byte[elemsize * bulkFactor];

        // value
        nValue = charValue.length;
        value = new byte[nValue][];

        useSymbolMap = fuzzyFilterIndex.useSymbolMap();
        symbolMap = fuzzyFilterIndex.getSymbolMap();

        for (int i = 0; i < nValue; i++) {
            value[i] = makeValueToBytes(charValue[i]);
        }
    }

    /**
     * Applies the symbol map first when the index uses one, then encodes the resulting chars with
     * toPartialByte.
     */
    private byte[] makeValueToBytes(char[] value) throws NxException {
        if (useSymbolMap)
            value = symbolMap.get(value);
        return fieldSetting.toPartialByte(value, 0, value.length);
    }

    @Override
    public int filter(int[] docs, int from, int to) throws NxException {
        // One bulk read fetches all records of docs[from..to); if they cannot be found, the call
        // throws rather than dropping documents.
        if (!dataFile.getBulk(docs, from, to, buffer)) {
            throw new NxException("PartialNotDocumentFilter", //
                    "[ERROR] filtering documents", //
                    "Cannot find filtering information.");
        }

        // data_p points at the record of docs[i], at (i - from) * elemsize. p is the next write
        // slot and never runs ahead of i, so compacting in place never overwrites an id that has
        // not been read yet.
        int data_p = 0;
        int p = from;
        for (int i = from; i < to; i++) {
            int v = 0;
            // v stops at the first value found in the record; reaching nValue means no value
            // matched, which is also the case when there are no values.
            for (; v < nValue; v++)
                if (indexOf(buffer, data_p, elemsize, value[v]) >= 0)
                    break;
            if (v == nValue) {
                docs[p] = docs[i];
                p++;
            }
            data_p += elemsize;
        }
        // Returns how many documents were kept; they now occupy docs[from..from+count).
        return p - from;
    }

    @Override
    public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
        if (!dataFile.getBulk(docs, from, to, buffer)) {
            throw new NxException("PartialNotDocumentFilter", //
                    "[ERROR] filtering documents", //
                    "Cannot find filtering information.");
        }

        int data_p = 0;
        int p = from;
        for (int i = from; i < to; i++) {
            int v = 0;
            for (; v < nValue; v++)
                if (indexOf(buffer, data_p, elemsize, value[v]) >= 0)
                    break;
            if (v == nValue) {
                docs[p] = docs[i];
                // weights is compacted alongside docs so each kept id keeps its own weight.
                weights[p] = weights[i];
                p++;
            }
            data_p += elemsize;
        }
        return p - from;
    }

    // Returns the position just after the first byte of the match, or -1 if target does not occur.
    protected int indexOf(byte[] source, int sourceOffset, int sourceCount, byte[] target) {
        byte first = target[0];
        // max is the last start position at which target still fits inside the record. For
        // example, a 10-byte record at offset 20 and a 4-byte target give max 26.
        int max = sourceOffset + sourceCount - target.length;

        for (int i = sourceOffset; i <= max;) {
            /* Look for first character. */
            while (i <= max && source[i] != first)
                i++;

            /* Found first character, now look at the rest of target */
            if (i <= max) {
                // i moves past the first byte before the rest is compared, so a failed comparison
                // resumes the search at the next byte.
                i++;
                int j = i;
                int end = j + target.length - 1;
                // Compares target[1..] with the bytes after the matched first byte; j reaches end
                // only if all of them are equal.
                for (int k = 1; j < end && source[j] == target[k]; j++, k++)
                    ;

                // A match counts only at a char boundary (an even offset) of the UTF-16 record.
                if (j == end && ((i - 1 - sourceOffset) & 1) == 0) {
                    /* Found whole pattern. */
                    return i;
                }
            }
        }

        return -1;
    }
}
