/*
 * Keeps only documents whose stored fixed-size char record begins with at least one of the given
 * values. Setup is the same as in the other char filters here: a single CharField index,
 * symbol-mapped values converted with toPartialByte, and a buffer of bulkFactor records filled on
 * each call. Each record is compared byte by byte from its start against each value in turn. The
 * first full match keeps the document, and kept documents are compacted toward from. With no
 * values, nothing is kept.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

import m2.core.common.SearchException;
import m2.core.schema.FieldSetting;
import m2.core.schema.field.CharField;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToFixedByteMap;

public class PrefixMatchDocumentFilter implements DocumentFilter {
    protected final int bulkFactor;
    protected final CharField fieldSetting;
    protected final IntToFixedByteMap dataFile;
    protected final int elemsize;
    protected byte[] buffer;
    protected final int nValue;
    protected final byte[][] value;
    protected final SymbolTable symbolMap;
    protected final boolean useSymbolMap;

    public PrefixMatchDocumentFilter(FilterInfoService fuzzyFilterIndex, char[][] charValue, int bulkFactor)
            throws NxException {
        this.bulkFactor = bulkFactor;

        dataFile = fuzzyFilterIndex.getDataFile();
        elemsize = dataFile.elemsize();
        FieldSetting[] fs = fuzzyFilterIndex.getFieldSetting();

        // field information
        int nField = fs.length;
        if (nField != 1 || !(fs[0] instanceof CharField))
            throw new SearchException("PrefixMatchDocumentFilter", //
                    "[ERROR] initialize PrefixMatchDocumentFilter", //
                    "PrefixMatchDocumentFilter can work with Filter Index which contains fixed size CHAR type field stand alone.",
                    36);

        fieldSetting = (CharField) fs[0];
        // Holds bulkFactor records, so to - from must not exceed bulkFactor.
        buffer = new byte[elemsize * bulkFactor];

        // value
        nValue = charValue.length;
        value = new byte[nValue][];

        useSymbolMap = fuzzyFilterIndex.useSymbolMap();
        symbolMap = fuzzyFilterIndex.getSymbolMap();

        for (int i = 0; i < nValue; i++)
            value[i] = makeValueToBytes(charValue[i]);
    }

    /**
     * Maps the chars through the symbol table when the index uses one, then encodes them as
     * partial bytes for prefix comparison.
     */
    private byte[] makeValueToBytes(char[] value) throws NxException {
        if (useSymbolMap)
            value = symbolMap.get(value);

        return fieldSetting.toPartialByte(value, 0, value.length);
    }

    @Override
    public int filter(int[] docs, int from, int to) throws NxException {
        // Loads the records of docs[from..to) in order; a failed lookup throws rather than
        // dropping documents.
        if (!dataFile.getBulk(docs, from, to, buffer)) {
            throw new NxException("PrefixMatchDocumentFilter", //
                    "[ERROR] filtering documents", //
                    "Cannot find filtering information.");
        }

        // data_p is the start of the current record in buffer; p is the write slot for kept ids
        // and never passes i, so docs can be overwritten in place.
        int data_p = 0;
        int p = from;
        for (int i = from; i < to; i++) {
            for (int v = 0; v < nValue; v++) {
                byte[] vPrefix = value[v];
                int pLen = vPrefix.length;
                // A value longer than the record can never be its prefix, so it is skipped instead
                // of reading past the record.
                if (pLen <= elemsize) {
                    int pos = 0;
                    for (; pos < pLen; pos++)
                        if (buffer[data_p + pos] != vPrefix[pos])
                            break;
                    // All pLen bytes equal means the value is a prefix. For example, value bytes
                    // 41 42 against a record 41 42 43 00 keep the document. The break ensures a
                    // document is written once even if several values match.
                    if (pos == pLen) {
                        docs[p++] = docs[i];
                        break;
                    }
                }
            }
            data_p += elemsize;
        }
        // Returns the number kept, stored in docs[from..from+count).
        return p - from;
    }

    @Override
    public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
        if (!dataFile.getBulk(docs, from, to, buffer)) {
            throw new NxException("PrefixMatchDocumentFilter", //
                    "[ERROR] filtering documents", //
                    "Cannot find filtering information.");
        }

        int data_p = 0;
        int p = from;
        for (int i = from; i < to; i++) {
            for (int v = 0; v < nValue; v++) {
                byte[] vPrefix = value[v];
                int pLen = vPrefix.length;
                if (pLen <= elemsize) {
                    int pos = 0;
                    for (; pos < pLen; pos++)
                        if (buffer[data_p + pos] != vPrefix[pos])
                            break;
                    if (pos == pLen) {
                        docs[p] = docs[i];
                        // The weight moves with its document so the pairs stay aligned.
                        weights[p] = weights[i];
                        p++;
                        break;
                    }
                }
            }
            data_p += elemsize;
        }
        return p - from;
    }

}
