/*
 * Keeps documents whose single fixed-size CHAR field, after trailing padding pairs are trimmed,
 * ends with any of the query values. The constructor rejects any index that does not hold exactly
 * one CharField. It encodes each value with toPartialByte, optionally after symbol mapping. filter
 * and filterWithWeight fetch the whole range with one getBulk call, trim each record from the
 * right two bytes at a time, and compare each value against the tail of what remains.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

import m2.core.common.SearchException;
import m2.core.schema.FieldSetting;
import m2.core.schema.field.CharField;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToFixedByteMap;

public class SuffixMatchDocumentFilter implements DocumentFilter {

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
     * Trailing byte pairs equal to these two bytes are trimmed as padding before the suffix test.
     */
    protected final byte[] blankBytes = new byte[2];

    public SuffixMatchDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor) 
            throws NxException {
        this.bulkFactor = bulkFactor;
        this.dataFile = service.getDataFile();
        this.elemsize = dataFile.elemsize();
        FieldSetting[] fieldSetting = service.getFieldSetting();
        
        int nField =  fieldSetting.length; 

        // Both checks throw SearchException with code 36, so a misconfigured index fails at
        // construction instead of while filtering.
        if(nField != 1) 
            throw new SearchException("SuffixMatchDocumentFilter", "[ERROR] initialize SuffixMatchDocumentFilter", 
                    "SuffixMatchDocumentFilter can work with Filter Index which contains fixed size CHAR type field stand alone.", 
                36);

        if(!(fieldSetting[0] instanceof CharField)) 
            throw new SearchException("SuffixMatchDocumentFilter", "[ERROR] initialize SuffixMatchDocumentFilter", 
                "SuffixMatchDocumentFilter can work with Filter Index which contains fixed size CHAR type field stand alone.", 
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
            
        // filter aligns this encoded length, not elemsize, against the trimmed end of each record.
        return fieldSetting.toPartialByte(value, 0, value.length);
    } 
        
    @Override
    public int filter(int[] docs, int from, int to) throws NxException {
        if(!dataFile.getBulk(docs, from, to, buffer))
            throw new NxException("SuffixMatchDocumentFilter", "[ERROR] filtering documents", 
                    "Cannot find filtering information.");

        int bufferPos = 0;
        int writePos = from;
        byte[] currentValue;
        int currentLength;

        for(int i = from; i < to; i++) {

            // Index of the record's last byte; trimming moves it left.
            int bufferEndPos = bufferPos + elemsize - 1;

            /* right trim */
            int reduceSize = 0;
            // Each step drops one two-byte pair and adds -2 to reduceSize, so elemsize +
            // reduceSize is the remaining length; the loop stops once the whole record is
            // consumed. Example: with elemsize 10 and the last four bytes matching blankBytes,
            // reduceSize is -4 and 6 bytes remain.
            while(buffer[bufferEndPos] == blankBytes[0] && buffer[bufferEndPos - 1] == blankBytes[1]) {
                bufferEndPos -= 2;
                reduceSize -= 2;

                if(bufferEndPos < bufferPos)
                    break;
            }
            
            for(int v = 0; v < nValue; v++) {
                currentValue = value[v];

                currentLength = currentValue.length;

                // 비교 영역의 길이가 타겟값보다 작으면 disqualified
                if(currentLength > elemsize + reduceSize)
                    continue;

                int j = 0;
                // bias aligns the value with the trimmed end: with 6 bytes remaining and a 4-byte
                // value, bytes bufferPos+2 through bufferPos+5 are compared.
                int bias = elemsize + reduceSize - currentLength;
                for(; j < currentLength; j++) {
                    if(buffer[bufferPos + bias + j] != currentValue[j])
                        break;
                }
                
                // Selected
                if(j == currentLength) {
                    // The first matching value keeps the document, and break skips the rest, so a
                    // document is written once even when several values match.
                    docs[writePos++] = docs[i];
                    break;
                }
            }
            bufferPos += elemsize;
        }

        // Kept IDs sit in docs[from..from+count) in their original order; with no query values
        // nothing is kept.
        return writePos - from;
    }

    /**
     * Uses the same selection as filter, moving each kept weight together with its document.
     */
    @Override
    public int filterWithWeight(int[] docs, int[] weights, int from, int to)
            throws NxException {
        if(!dataFile.getBulk(docs, from, to, buffer))
            throw new NxException("SuffixMatchDocumentFilter", "[ERROR] filtering documents", 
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

            for(int v = 0; v < nValue; v++) {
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
                
                // Selected
                if(j == currentLength) {
                    docs[writePos] = docs[i];
                    weights[writePos] = weights[i];
                    writePos++;
                    break;
                }
            }
            bufferPos += elemsize;
        }

        return writePos - from;
    }
}
