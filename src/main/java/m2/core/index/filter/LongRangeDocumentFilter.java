/*
 * Keeps the documents whose filter record, read as one long, falls inside any of a set of closed
 * ranges given as text pairs. The constructor parses the pairs into value1 and value2 once. Each
 * filter call then loads the records for a slice of docs in one bulk read and compacts the
 * survivors to the front of that slice. It reads from the fixed-length store, so the service must
 * not be multiple.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

import m2.core.common.SearchException;
import m2.core.schema.FieldSetting;
import m2.core.schema.LongConvertableField;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToFixedByteMap;

public class LongRangeDocumentFilter implements DocumentFilter
{
	protected final int bulkFactor;
	protected final IntToFixedByteMap dataFile;
	protected final LongConvertableField fieldSetting;
	protected final int elemsize;
	protected final byte[] buffer;
	
	/**
	 * Number of ranges; charValue holds them as pairs, so an odd trailing element is ignored, and
	 * a length of 5 gives 2 ranges.
	 */
	protected final int nValue;
	protected final long[] value1;
	protected final long[] value2;
	
	protected final boolean useSymbolMap;
	protected final SymbolTable symbolMap;

	public LongRangeDocumentFilter(final FilterInfoService service, final char[][] charValue, final int bulkFactor) throws NxException
	{
		this.bulkFactor = bulkFactor;
		dataFile = service.getDataFile();
		elemsize = dataFile.elemsize();
		
		final FieldSetting[] fieldSettings = service.getFieldSetting();
		fieldSetting = (LongConvertableField) fieldSettings[0];

		buffer = new byte[elemsize*bulkFactor];
		
		nValue = charValue.length / 2;
		value1 = new long[nValue];
		value2 = new long[nValue];
		
		useSymbolMap = service.useSymbolMap();
		symbolMap = service.getSymbolMap();
		
		for (int i = 0; i < nValue; i++) {
			makeRangePair(charValue, i);
			// A reversed pair fails construction; equal bounds are allowed and match a single
			// value.
			if (value1[i] > value2[i]) {
				throw new SearchException("LongRangeDocumentFilter", "[ERROR] initialize LongRangeDocumentFilter", //$NON-NLS-1$ //$NON-NLS-2$
						"First argument is bigger than second : [" //$NON-NLS-1$
						+ new String(charValue[i*2]) + "] [" //$NON-NLS-1$
						+ new String(charValue[i*2+1]) + "]" //$NON-NLS-1$
						+ " ( [" + value1[i] + "][" + value2[i] + "] )" , 36); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	private void makeRangePair(char[][] value, final int index) throws NxException {
		if ((index+1)*2 > value.length) {
			throw new SearchException("LongRangeDocumentFilter", "[ERROR] make range pair", "Not enough arguments.", 36); //$NON-NLS-1$ //$NON-NLS-2$
		}
		char[] value1st = value[index*2];
		char[] value2nd = value[index*2+1];
		
		// Bounds go through the same symbol map that addDocument applies, so both sides are
		// normalized the same way.
		if (useSymbolMap) {
			value1st = symbolMap.get(value1st);
			value2nd = symbolMap.get(value2nd);
		}
		
		// An empty bound leaves that side open. For example, the pairs {"10","20","","5"} give
		// [10,20] and [Long.MIN_VALUE,5], so 3 and 15 pass and 7 fails.
		if (value1st.length == 0) {
			this.value1[index] = Long.MIN_VALUE;
		} else {
			try {
				this.value1[index] = Long.parseLong(String.valueOf(value1st));
			} catch (final Exception e) {
				throw new SearchException("LongRangeDocumentFilter", "[ERROR] make range pair", "Cannot convert to Long : "+String.valueOf(value1st), e, 36); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		if (value2nd.length == 0) {
			this.value2[index] = Long.MAX_VALUE;
		} else {
			try {
				this.value2[index] = Long.parseLong(String.valueOf(value2nd));
			} catch (Exception e) {
				throw new SearchException("LongRangeDocumentFilter", "[ERROR] make range pair", "Cannot convert to Long : "+String.valueOf(value2nd), e, 36); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	public int filter(final int[] docs, final int from, final int to) throws NxException
	{
		// Records come back in docs order, elemsize bytes each; buffer holds bulkFactor records,
		// so to - from may not exceed bulkFactor.
		if (dataFile.getBulk(docs, from, to, buffer) == false) {
			throw new NxException("LongRangeDocumentFilter", "[ERROR] filtering documents", "Cannot find filtering information."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; i++)
		{
			final int doc = docs[i];
			// The whole record is converted as one long by the first field's setting.
			long longValue = this.fieldSetting.fromByteToLong(buffer, bufferPos, elemsize);
			bufferPos += this.elemsize;

			for (int v = 0; v < nValue; v++) {
				if (longValue >= value1[v] && longValue <= value2[v]) {
					// writePos never passes i, so compacting in place never overwrites an unread
					// doc id; break stops a doc that fits several ranges from being written twice.
					docs[writePos++] = doc; break;
				}
			}
		}
		// Survivors occupy docs[from, from + result).
		return writePos - from;
	}

	public int filterWithWeight(final int[] docs, final int[] weights, final int from, final int to) throws NxException
	{
		if (dataFile.getBulk(docs, from, to, buffer) == false) {
			throw new NxException("LongRangeDocumentFilter", "[ERROR] filtering documents", "Cannot find filtering information."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; i++)
		{
			final int doc = docs[i];
			long longValue = this.fieldSetting.fromByteToLong(buffer, bufferPos, elemsize);
			bufferPos += this.elemsize;
			
			for (int v = 0; v < nValue; v++) {
				if (longValue >= value1[v] && longValue <= value2[v]) {
					docs[writePos] = doc;
					// Weights move with their doc ids so the two arrays stay aligned.
					weights[writePos] = weights[i];
					writePos++;
					break;
				}
			}
		}
		return writePos - from;
	}
}
