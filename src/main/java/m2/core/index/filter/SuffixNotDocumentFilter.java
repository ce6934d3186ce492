/*
 * Keeps documents whose single fixed-size CHAR field, after trailing padding pairs are trimmed,
 * ends with none of the query values. This is the complement of the suffix match. Construction
 * requires exactly one CharField and encodes each value with toPartialByte, optionally after
 * symbol mapping. filter and filterWithWeight fetch the range with one getBulk call, trim each
 * record from the right two bytes at a time, and test every value against its tail. A document
 * survives only when every value fails.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

import m2.core.common.SearchException;
import m2.core.schema.FieldSetting;
import m2.core.schema.field.CharField;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToFixedByteMap;

public class SuffixNotDocumentFilter implements DocumentFilter {

    protected final int bulkFactor; 
    protected final IntToFixedByteMap dataFile;
    protected final CharField fieldSetting;
    protected final int elemsize;
    protected byte[] buffer;

    protected final int nValue;                 // 내장된 값의 개수
    protected final byte[][] value;             // 대상 문자열의 개수가 1개 이상인 경우 다중.
                                                // Filter 시에 Document 당 내부 값 각 원소들을 모두 검색한다.

    protected final SymbolTable symbolMap;
    protected final boolean useSymbolMap;

    /**
     * Trailing byte pairs equal to these two bytes count as padding and are removed before values
     * are compared.
     */
    private final byte[] blankBytes = new byte[2];
    
    public SuffixNotDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor) 
            throws NxException {
        this.bulkFactor = bulkFactor;
        this.dataFile = service.getDataFile();
        this.elemsize = dataFile.elemsize();
        FieldSetting[] fieldSetting = service.getFieldSetting();

        int nField =  fieldSetting.length; 

        // Both checks throw SearchException with code 36, so an index without exactly one
        // CharField is refused when the filter is built.
        if(nField != 1) 
            throw new SearchException("SuffixNotDocumentFilter", "[ERROR] initialize SuffixNotDocumentFilter", 
                    "SuffixNotDocumentFilter can work with Filter Index which contains fixed size CHAR type field stand alone.", 
                36);

        if(!(fieldSetting[0] instanceof CharField)) 
            throw new SearchException("SuffixNotDocumentFilter", "[ERROR] initialize SuffixNotDocumentFilter", 
                "SuffixNotDocumentFilter can work with Filter Index which contains fixed size CHAR type field stand alone.", 
            36);
        
        this.fieldSetting = (CharField) fieldSetting[0];
        this.buffer = new byte[elemsize * bulkFactor];

        this.nValue = charValue.length;
        this.value = new byte[nValue][];

        this.useSymbolMap = service.useSymbolMap();
        this.symbolMap = service.getSymbolMap();

        for(int i = 0; i < nValue; i++) 
            value[i] = makeValueToBytes(charValue[i]); 
    }

    private byte[] makeValueToBytes(char[] value) throws NxException {
        if(useSymbolMap)
            value = symbolMap.get(value);
            
        // filter aligns the length of this encoding, not elemsize, against the trimmed end of each
        // record.
        return fieldSetting.toPartialByte(value, 0, value.length);
    } 
        
    @Override
    public int filter(int[] docs, int from, int to) throws NxException {
        if(!dataFile.getBulk(docs, from, to, buffer))
            throw new NxException("SuffixNotDocumentFilter", "[ERROR] filtering documents", 
                    "Cannot find filtering information.");

        int bufferPos = 0;
        int writePos = from;
        byte[] currentValue;
        int currentLength;

        for(int i = from; i < to; i++) {

            // Starts at the record's last byte; trimming walks it back toward bufferPos.
            int bufferEndPos = bufferPos + elemsize - 1;

            /* right trim */
            int reduceSize = 0;
            // Each dropped pair adds -2 to reduceSize, leaving elemsize + reduceSize bytes to
            // compare; the loop ends once the whole record has been trimmed. Example: with
            // elemsize 8 and two trailing padding pairs, 4 bytes remain.
            while(buffer[bufferEndPos] == blankBytes[0] && buffer[bufferEndPos - 1] == blankBytes[1]) {
                bufferEndPos -= 2;
                reduceSize -= 2;

                if(bufferEndPos < bufferPos)
                    break;
            }

            // v is declared outside the loop because its final value tells whether any value
            // matched: a match breaks with v < nValue, and no match ends with v == nValue.
            int v = 0;
            for(; v < nValue; v++) {
                currentValue = value[v];
                currentLength = currentValue.length;

                // 비교 영역의 길이가 타겟값보다 작으면 disqualified
                if(currentLength > elemsize + reduceSize)
                    continue;

                int j = 0;
                // Places the value against the trimmed end: with 8 bytes remaining and a 3-byte
                // value, bias is 5 and bytes bufferPos+5 through bufferPos+7 are compared.
                int bias = elemsize + reduceSize - currentLength;
                for(; j < currentLength; j++) {
                    if(buffer[bufferPos + bias + j] != currentValue[j])
                        break;
                }
                
                // 하나의 값이라도 포함되어 있다면 discard
                if(j == currentLength) 
                    break;
            }

            // A value too long for the trimmed record counts as not matching, so such a document
            // can still be kept; with no query values every document is kept.
            if(v == nValue)
                docs[writePos++] = docs[i];

            bufferPos += elemsize;
        }

        // Kept IDs are compacted to docs[from..from+count) in their original order; writePos never
        // passes i, so unread entries are not overwritten.
        return writePos - from;
    }

    /**
     * Uses the same selection as filter, carrying each kept weight along so both arrays stay
     * aligned.
     */
    @Override
    public int filterWithWeight(int[] docs, int[] weights, int from, int to)
            throws NxException {
        if(!dataFile.getBulk(docs, from, to, buffer))
            throw new NxException("SuffixNotDocumentFilter", "[ERROR] filtering documents", 
                "Cannot find filtering information.");

        int bufferPos = 0;
        int writePos = from;
        byte[] currentValue;
        int currentLength;

        for(int i = from; i < to; i++) {

            int bufferEndPos = bufferPos + elemsize - 1;

            /* right trim */
            int reduceSize = 0;
            while(buffer[bufferEndPos] == blankBytes[0] && buffer[bufferEndPos - 1] == blankBytes[1]) {
                bufferEndPos -= 2;
                reduceSize -= 2;

                if(bufferEndPos < bufferPos)
                    break;
            }

            int v = 0;
            for(; v < nValue; v++) {
                currentValue = value[v];
                currentLength = currentValue.length;

                // 비교 영역의 길이가 타겟값보다 작으면 disqualified
                if(currentLength > elemsize + reduceSize)
                    continue;

                int j = 0;
                int bias = elemsize + reduceSize - currentLength;
                for(; j < currentLength; j++) {
                    if(buffer[bufferPos + bias + j] != currentValue[j])
                        break;
                }
                
                // 하나의 값이라도 포함되어 있다면 discard
                if(j == currentLength) 
                    break;
            }

            if(v == nValue) {
                docs[writePos] = docs[i];
                weights[writePos] = weights[i];
                writePos++;
            }

            bufferPos += elemsize;
        }

        return writePos - from;
    }
}
