/*
 * Keeps documents whose stored numeric value lies in at least one inclusive range, with the ranges
 * given as consecutive pairs of strings. The constructor requires a single IntegerConvertableField
 * index. It maps each bound through the symbol table when the index uses one and converts it to an
 * int with the field's own byte conversion; an empty bound leaves that side open. Each filter call
 * bulk-reads the records of docs[from..to) and decodes each to an int. A document is kept on the
 * first range that contains its value, and survivors are compacted toward from in place.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

import m2.core.common.SearchException;
import m2.core.schema.FieldSetting;
import m2.core.schema.IntegerConvertableField;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToFixedByteMap;

public class RangeDocumentFilter implements DocumentFilter {
    protected final int bulkFactor;
    protected final IntegerConvertableField fieldSetting;
    protected final IntToFixedByteMap dataFile;
    protected final int elemsize;
    protected final byte[] buffer;
    protected final int nValue;
    protected final int[] value1;
    protected final int[] value2;
    protected final boolean useSymbolMap;
    protected final SymbolTable symbolMap;

    public RangeDocumentFilter(FilterInfoService fuzzyFilterIndex, char[][] charValue, int bulkFactor)
            throws NxException {
        this.bulkFactor = bulkFactor;

        // filter index
        dataFile = fuzzyFilterIndex.getDataFile();
        elemsize = dataFile.elemsize();
        FieldSetting[] fs = fuzzyFilterIndex.getFieldSetting();

        // field information
        if (fs.length != 1)
            throw new SearchException("RangeDocumentFilter", //
                    "[ERROR] initialize RangeDocumentFilter", //
                    "Cannot create RangeDocumentFilter with compounded index.", //
                    36);
        else if (!(fs[0] instanceof IntegerConvertableField))
            throw new SearchException("RangeDocumentFilter", //
                    "[ERROR] initialize RangeDocumentFilter", //
                    "Range Multiple Filter can be work with Filter Index which contains numeric convertable base field.",
                    36);

        fieldSetting = (IntegerConvertableField) fs[0];
        // Space for bulkFactor records, so one call may cover at most bulkFactor documents.
        buffer = new byte[elemsize * bulkFactor];

        // value
        nValue = charValue.length / 2;
        value1 = new int[nValue];
        value2 = new int[nValue];

        useSymbolMap = fuzzyFilterIndex.useSymbolMap();
        symbolMap = fuzzyFilterIndex.getSymbolMap();

        for (int i = 0; i < nValue; i++) {
            makeRangePair(charValue, i);
            // Rejects inverted ranges once both bounds are converted. Equal bounds are allowed and
            // match a single value.
            if (value1[i] > value2[i])
                throw new SearchException("RangeDocumentFilter", //
                        "[ERROR] initialize RangeDocumentFilter", //
                        "First argument is bigger than second : ["//
                                + (new String(charValue[i * 2])) + "] ["//
                                + (new String(charValue[i * 2 + 1])) + "] ("//
                                + " [" + value1[i] + "][" + value2[i] + "]"//
                                + " )", //
                        36);
        }
    }

    /**
     * Fills value1[index] and value2[index] from the strings at 2*index and 2*index+1.
     */
    private void makeRangePair(char[][] value, int index) throws NxException {
        if (((index + 1) * 2) > value.length)
            throw new SearchException("RangeDocumentFilter", //
                    "[ERROR] make range pair", //
                    "Not enough arguments.", //
                    36);

        char[] value1st = value[index * 2];
        char[] value2nd = value[index * 2 + 1];

        if (useSymbolMap) {
            value1st = symbolMap.get(value1st);
            value2nd = symbolMap.get(value2nd);
        }
        // An empty lower bound means no lower limit. For example, the pair "" and "5" becomes
        // [Integer.MIN_VALUE, converted 5].
        if (value1st.length == 0)
            this.value1[index] = Integer.MIN_VALUE;
        else {
            // The bound goes through toByte and then fromByteToInt, the same decoding the filter
            // loop applies to stored records.
            byte[] v1 = fieldSetting.toByte(value1st, 0, value1st.length);
            this.value1[index] = fieldSetting.fromByteToInt(v1);
        }

        // An empty upper bound means no upper limit, so the range ends at Integer.MAX_VALUE.
        if (value2nd.length == 0)
            this.value2[index] = Integer.MAX_VALUE;
        else {
            byte[] v2 = fieldSetting.toByte(value2nd, 0, value2nd.length);
            this.value2[index] = fieldSetting.fromByteToInt(v2);
        }
    }

    @Override
    public int filter(int[] docs, int from, int to) throws NxException {
        // Loads all records of docs[from..to) at once; a failed lookup throws instead of filtering
        // anything.
        if (!dataFile.getBulk(docs, from, to, buffer)) {
            throw new NxException("RangeDocumentFilter", //
                    "[ERROR] filtering documents", //
                    "Cannot find filtering information.");
        }

        // data_p walks the buffer one record at a time; p, the next write slot, never passes i, so
        // docs is compacted in place safely.
        int data_p = 0;
        int p = from;
        for (int i = from; i < to; i++) {
            int docid = docs[i];
            // Decodes only this record's elemsize bytes at data_p into the int that is compared
            // with the bounds.
            int intValue = fieldSetting.fromByteToInt(buffer, data_p, elemsize);

            data_p += elemsize;
            // Ranges are tried in order, and both bounds are inclusive. The document is written
            // once, on the first range that holds it, even if ranges overlap. For example, with
            // ranges [10,20] and [15,30], a value of 18 is kept by the first.
            for (int v = 0; v < nValue; v++) {
                if (intValue >= value1[v] && intValue <= value2[v]) {
                    docs[p++] = docid;
                    break;
                }
            }
        }
        // Returns the number kept, now at docs[from..from+count).
        return p - from;
    }

    @Override
    public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
        if (!dataFile.getBulk(docs, from, to, buffer)) {
            throw new NxException("RangeDocumentFilter", //
                    "[ERROR] filtering documents", //
                    "Cannot find filtering information.");
        }

        int data_p = 0;
        int p = from;
        for (int i = from; i < to; i++) {
            int docid = docs[i];
            int intValue = fieldSetting.fromByteToInt(buffer, data_p, elemsize);

            data_p += elemsize;
            for (int v = 0; v < nValue; v++) {
                if (intValue >= value1[v] && intValue <= value2[v]) {
                    docs[p] = docid;
                    // The weight is copied with its document so the two arrays stay aligned.
                    weights[p] = weights[i];
                    p++;
                    break;
                }
            }
        }
        return p - from;
    }
}
