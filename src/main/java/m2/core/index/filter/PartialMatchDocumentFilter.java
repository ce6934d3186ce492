/*
 * Keeps the documents whose single fixed-size character field contains any of the target strings
 * as a substring starting at a character boundary. The constructor rejects services that have
 * anything other than one CharField, and turns each target into bytes once, after the symbol map
 * if the service uses one. Each filter call reads the slice's records in one bulk call, runs
 * indexOf on each record and compacts the survivors in place.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

import m2.core.common.SearchException;
import m2.core.schema.FieldSetting;
import m2.core.schema.field.CharField;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToFixedByteMap;

public class PartialMatchDocumentFilter implements DocumentFilter
{
	protected final int bulkFactor;
	protected final IntToFixedByteMap dataFile;
	protected final CharField fieldSetting;
	protected final int elemsize;
	protected byte[] buffer;
	
	protected final int nValue;
	protected final byte [][] value;
	
	protected final SymbolTable symbolMap;
	protected final boolean useSymbolMap;

	public PartialMatchDocumentFilter(final FilterInfoService service, final char[][] charValue, final int bulkFactor) throws NxException
	{
		this.bulkFactor = bulkFactor;
		dataFile = service.getDataFile();
		elemsize = dataFile.elemsize();
		
		final FieldSetting[] fieldSetting = service.getFieldSetting();
		
		final int nField = fieldSetting.length;
		if (nField != 1) {
			throw new SearchException("PartialMatchDocumentFilter", "[ERROR] initialize PartialMatchDocumentFilter", //$NON-NLS-1$ //$NON-NLS-2$
					"PartialMatchDocumentFilter can work with Filter Index which contains fixed size CHAR type field stand alone.", 36); //$NON-NLS-1$
		}

		if ((fieldSetting[0] instanceof CharField) == false) {
			throw new SearchException("PartialMatchDocumentFilter", "[ERROR] initialize PartialMatchDocumentFilter", //$NON-NLS-1$ //$NON-NLS-2$
					"PartialMatchDocumentFilter can work with Filter Index which contains fixed size CHAR type field stand alone.", 36); //$NON-NLS-1$
		}
		this.fieldSetting = (CharField) fieldSetting[0];

		// Holds bulkFactor records, so a filter call may cover at most bulkFactor docs.
		buffer = new byte[elemsize*bulkFactor];
		
		nValue = charValue.length;
		value = new byte[nValue][];
		useSymbolMap = service.useSymbolMap();
		symbolMap = service.getSymbolMap();
		for (int i = 0; i < nValue; i++) {
			value[i] = makeValueToBytes(charValue[i]);
		}
	}
	private byte[] makeValueToBytes(char[] value) throws NxException {
		// Targets are mapped the same way addDocument maps stored values, so both sides are
		// compared in the same form.
		if (useSymbolMap) {
			value = symbolMap.get(value);
		}
		return fieldSetting.toPartialByte(value, 0, value.length);
	}
	
	public int filter(final int[] docs, final int from, final int to) throws NxException
	{
		if (dataFile.getBulk(docs, from, to, buffer) == false) {
			throw new NxException("PartialMatchDocumentFilter", "[ERROR] filtering documents", "Cannot find filtering information."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; i++)
		{
			for (int v = 0; v < nValue; v++) {
				// The first value found in the record keeps the doc; the remaining values are not
				// tried.
				if (indexOf(buffer, bufferPos, elemsize, value[v])>=0) {
					docs[writePos++] = docs[i];
					break;
				}
			}
			bufferPos += elemsize;
		}
		return writePos - from;
	}
	
	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to) throws NxException
	{
		if (dataFile.getBulk(docs, from, to, buffer) == false) {
			throw new NxException("PartialMatchDocumentFilter", "[ERROR] filtering documents", "Cannot find filtering information."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; i++)
		{
			for (int v = 0; v < nValue; v++) {
				if (indexOf(buffer, bufferPos, elemsize, value[v])>=0) {
					docs[writePos] = docs[i];
					// Weights move with their doc ids to keep the arrays aligned.
					weights[writePos] = weights[i];
					writePos++;
					break;
				}
			}
			bufferPos += elemsize;
		}
		return writePos - from;
	}
	
	protected int indexOf(byte[] source, final int offset, final int length, final byte[] pattern)
	{
		// An empty pattern throws ArrayIndexOutOfBoundsException here.
		final byte first = pattern[0];
		// This is the last start position where the pattern still fits in the record; a pattern
		// longer than the record puts max below offset, and the search returns -1.
		final int max=(offset+(length-pattern.length));

		//for each index<=max do a search for pattern[0] within that range
		//continue doing this unless a pattern[0] is found, or until we go beyond
		//this range.
		int i = offset;
		while (i <= max)
		{
			//scan for first byte of pattern.
			while (i <=max && source[i] != first)
			{
				i++;
			}
			if (i <=max) {
				//check others
				i++;
				// i now points one past the candidate start, so a failed candidate resumes the
				// scan from the next byte.
				int j=i; //new j
				final int end = j+pattern.length-1;
				// Compares the remaining pattern bytes; j reaches end only if all of them match.
				for (int k=1; j< end && source[j]==pattern[k]; j++,k++);
				// A match counts only at a char boundary (an even offset) of the UTF-16 record.
				if (j == end && ((i - 1 - offset) & 1) == 0) //its a match
					return i;
				}
		}
		return -1; //not found
	}
}
