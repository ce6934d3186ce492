/*
 * Base for filters that test one multiple-value field against a list of query values. The
 * constructor requires exactly one field that is both multiple and a MultiValueField. It then
 * converts each query argument, mapped through the symbol table when that is enabled, into a byte
 * array for subclasses to compare against stored elements. getBulk gives subclasses one read of
 * the field records for a range of documents into the shared buffer, and fails with NxException
 * when the data file cannot supply them.
 */
package m2.core.index.filter.multiple;

import aiur.nexus.common.NxException;

import m2.core.common.SearchException;
import m2.core.index.filter.DocumentFilter;
import m2.core.index.filter.FilterInfoService;
import m2.core.schema.MultiValueField;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToVariableByteMap;

public abstract class SingleValueDocumentMultiFilter implements DocumentFilter {
	protected final boolean conditionAll;

	protected final int bulkFactor;
	protected final IntToVariableByteMap dataFile;
	protected final int nField;
	protected final MultiValueField fieldSetting;
	protected final int elemsize;
	protected final int singleSize;
	protected byte[] buffer;

	protected final int nValue;
	protected final byte[][] value;
	protected final boolean useSymbolMap;
	protected SymbolTable symbolMap;
	protected final int singleFieldBytePrecision;

	public SingleValueDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor,
	        boolean conditionAll) throws NxException {
		this.conditionAll = conditionAll;
		this.bulkFactor = bulkFactor;

		this.dataFile = service.getMultiDatafile();
		// All three checks share one message, even when the cause is a non-multiple field rather
		// than a compound index.
		if (service.getFieldSetting().length != 1 || !service.getFieldSetting()[0].isMultiple()
		        || !(service.getFieldSetting()[0] instanceof MultiValueField)) {
			throw new SearchException("SingleValueDocumentMultiFilter",
			        "[ERROR] initialize SingleValueDocumentMultiFilter",
			        "Cannot create SingleValueDocumentMultiFilter with compounded index.",
			        36);
		}
		this.fieldSetting = (MultiValueField) service.getFieldSetting()[0];
		this.elemsize = fieldSetting.size();
		// singleSize and singleFieldBytePrecision both hold the base field's element width.
		this.singleSize = fieldSetting.getBaseField().size();
		// Sized to hold bulkFactor records of elemsize bytes each.
		this.buffer = new byte[elemsize * bulkFactor];
		this.useSymbolMap = service.useSymbolMap();
		this.symbolMap = service.getSymbolMap();
		// Only one field is accepted, so nField is fixed at 1.
		this.nField = 1;
		singleFieldBytePrecision = fieldSetting.getBaseField().size();
		this.nValue = charValue.length;
		this.value = new byte[nValue][];
		for (int i = 0; i < nValue; ++i) {
			value[i] = makeValueToBytes(charValue[i]);
		}
	}

	/**
	 * Returns elemsize bytes holding fieldSetting's encoding minus its first two bytes, with
	 * unused trailing bytes left zero. If the encoding minus two is longer than elemsize,
	 * System.arraycopy throws IndexOutOfBoundsException.
	 */
	private byte[] makeValueToBytes(char[] value) throws NxException {
		// Mapping happens before encoding, so the mapped symbol is what gets compared.
		if (useSymbolMap) {
			value = symbolMap.get(value);
		}
		byte[] byteTerm = new byte[elemsize];
		int pos = 0;
		byte[] data = fieldSetting.toByte(value, 0, value.length);
		System.arraycopy(data, 2, byteTerm, pos, data.length - 2);
		pos += data.length - 2;
		return byteTerm;
	}

	/*********************************************************************
	 * Common Routines
	 *********************************************************************/
	protected void getBulk(int[] docs, int from, int to, byte[] buffer) throws NxException {
		// A false result from the data file is turned into NxException, so subclasses never parse
		// the buffer after a failed read.
		if (!dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("SingleValueDocumentMultiFilter", "[ERROR] filtering documents",
			        "Cannot find filtering information.");
		}
	}

}
