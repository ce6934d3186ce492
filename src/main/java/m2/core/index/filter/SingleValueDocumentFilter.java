/*
 * Abstract base that prepares exact byte terms for filters over fixed-size records. The
 * constructor fetches the data file and field settings, allocates a bulk read buffer, and turns
 * every query value into one elemsize-byte term through makeValueToBytes. Selecting documents is
 * left to subclasses.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

import m2.core.schema.FieldSetting;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToFixedByteMap;

public abstract class SingleValueDocumentFilter implements DocumentFilter {

    protected final int bulkFactor; 
    protected final IntToFixedByteMap dataFile;
    protected final int nField;
    protected final FieldSetting[] fieldSetting;
    protected final int elemsize;
    protected byte[] buffer;

    protected final int nValue;                 // 내장된 값의 개수
    protected final byte[][] value;             // 대상 문자열의 개수가 1개 이상인 경우 다중.
                                                // Filter 시에 Document 당 내부 값 각 원소들을 모두 검색한다.

    protected final boolean useSymbolMap;

    protected SymbolTable symbolMap;

    public SingleValueDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor) 
            throws NxException {
        this.bulkFactor = bulkFactor;
        this.dataFile = service.getDataFile();
        this.elemsize = dataFile.elemsize();
        this.fieldSetting = service.getFieldSetting();
        this.useSymbolMap = service.useSymbolMap();
        this.nField = fieldSetting.length;
        this.buffer = new byte[elemsize * bulkFactor];

        this.nValue = charValue.length;
        this.value = new byte[nValue][];

        symbolMap = service.getSymbolMap();

        for(int i = 0; i < nValue; i++) 
            value[i] = makeValueToBytes(charValue[i]);
    }

    /**
     * Every field encodes the same, possibly symbol-mapped, value, and the results are laid end to
     * end: with fields producing 4 and 8 bytes, bytes 0–3 come from the first field and 4–11 from
     * the second. Bytes past the last field stay zero because the array is newly allocated.
     */
    private byte[] makeValueToBytes(char[] value) throws NxException {
        if(useSymbolMap)
            value = symbolMap.get(value);

        // 각 필드의 바이트 값을 차례로 이어 붙인다.
        byte[] byteTerm = new byte[elemsize];
        int pos = 0;
        for(int i = 0; i < nField; i++) {
            byte[] data = fieldSetting[i].toByte(value);
            System.arraycopy(data, 0, byteTerm, pos, data.length);
            pos += data.length;
        }
        
        return byteTerm;
    }
}
