/*
 * Filters a slice of document ids by numeric ranges over a multi-valued field. The constructor
 * checks that the index has one multi-value field whose base field converts to long, then parses
 * the query strings into pairs of inclusive bounds. Each filter call reads the stored values for
 * docs[from..to) into a shared byte buffer through getBulk and walks it record by record. It keeps
 * a document if any range holds one of its values, or, with conditionAll, only if every range
 * does. Kept ids are packed to the front of the slice, with weights moved alongside in the
 * weighted variants.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.DocumentFilter;
import m2.core.index.filter.FilterInfoService;
import m2.core.schema.FieldSetting;
import m2.core.schema.LongConvertableField;
import m2.core.schema.MultiValueField;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToVariableByteMap;

/**
 * 전달되는 char[][] 는 두개씩 한 쌍으로 구성되는 값이다.
 * 0,1 2,3 4,5 .... 을 한쌍으로 구성해야 한다.
 * 0,2,4.... 는 시작 값이다.
 * 1,3,5...는 끝 값이다.
 * fromValue 보다 toValue가 작을 경우 부등호 오류를 Exception 처리한다.
 * 부등호 작은값 < 큰값 의 형태이다.
 * 범위 필터는 2,3   3,4 등의 범위 값이 쌍으로 주어진다.
 * */

public class LongRangeDocumentMultiFilter implements DocumentFilter {
	protected final int bulkFactor;
	protected final IntToVariableByteMap dataFile;
	protected final MultiValueField fieldSetting;
	protected final LongConvertableField baseField;
	protected final int elemsize;
	/**
	 * Reused by every filter call on this instance and sized as elemsize bytes for each of
	 * bulkFactor documents.
	 */
	protected final byte[] buffer;

	/**
	 * Number of [value1, value2] range pairs; value1[v] and value2[v] are the inclusive bounds of
	 * range v.
	 */
	protected final int nValue;
	protected final long[] value1;
	protected final long[] value2;

	protected final boolean useSymbolMap;
	protected final SymbolTable symbolMap;
	/**
	 * Byte width of one stored value; each record is a 2-byte count followed by that many values
	 * of this width.
	 */
	protected final int singleFieldBytePrecision;
	/**
	 * When true, every range must be matched; when false, any one range is enough.
	 */
	protected final boolean conditionAll;

	public LongRangeDocumentMultiFilter(FilterInfoService service,char[][] charValue,int bulkFactor,boolean conditionAll) throws NxException {
		this.conditionAll = conditionAll;
		this.bulkFactor = bulkFactor;
		this.dataFile = service.getMultiDatafile();
		FieldSetting[] fs = service.getFieldSetting();

		// Only a single, multi-valued field whose base field converts to long is accepted; any
		// other index fails here before anything is read.
		if(fs.length != 1) throw new NxException("LongRangeDocumentMultiFilter","[ERROR] initialize LongRangeDocumentMultiFilter","Cannot create LongRangeDocumentMultiFilter with compounded index.");
		if(!(fs[0] instanceof MultiValueField)) throw new NxException("LongRangeDocumentMultiFilter","[ERROR] initialize LongRangeDocumentMultiFilter","Cannot create LongRangeDocumentMultiFilter with not multiple value field.");
		this.fieldSetting = (MultiValueField)fs[0];
		if(!(fieldSetting.getBaseField() instanceof LongConvertableField)) throw new NxException("LongRangeDocumentMultiFilter","[ERROR] initialize LongRangeDocumentMultiFilter","Range Multiple Filter can be work with Filter Index which contains numeric convertable base field.");
		this.baseField    = (LongConvertableField)fieldSetting.getBaseField();
		elemsize = fieldSetting.size();
		buffer = new byte[elemsize * bulkFactor];

		// Integer division pairs the strings, so an odd trailing string is ignored: 5 strings give
		// 2 ranges from indices 0,1 and 2,3.
		this.nValue = charValue.length/2;
		this.value1 = new long[nValue];
		this.value2 = new long[nValue];
		this.singleFieldBytePrecision = baseField.size();
		this.useSymbolMap = service.useSymbolMap();
		this.symbolMap    = service.getSymbolMap();

		for (int i = 0; i < nValue; i++) {
			makeRangePair(charValue,i);
			// A reversed pair such as "10","3" is rejected, so value1[v] <= value2[v] holds for
			// every range the filter loops use.
			if(value1[i] > value2[i]) throw new NxException("LongRangeDocumentMultiFilter","[ERROR] initialize LongRangeDocumentMultiFilter","First argument is bigger than second : ["+ new String(charValue[i*2])+"] ["+ new String(charValue[i*2+1])+"] ( ["+value1[i]+"]["+ value2[i]+"] )");
		}
	}

	/**
	 * Fills value1[index] and value2[index] from strings 2*index and 2*index+1, mapping them
	 * through the symbol table first when one is enabled.
	 */
	private void makeRangePair(char[][] value,int index) throws NxException {
		if(index+1 > (value.length/2)) throw new NxException("LongRangeDocumentMultiFilter","[ERROR] make range pair","Not enough arguments.");

		char[] value1st = value[index*2];
		char[] value2nd = value[index*2+1];
		if(useSymbolMap) {
			value1st = symbolMap.get(value1st);
			value2nd = symbolMap.get(value2nd);
		}
		// An empty bound leaves that side open: the pair "","10" becomes [Long.MIN_VALUE, 10] and
		// "5","" becomes [5, Long.MAX_VALUE].
		if(value1st.length == 0) this.value1[index] = Long.MIN_VALUE;
		else {
			try {
				// Any parse failure, such as "abc" or a number beyond the long range, is rethrown
				// as NxException with the offending text.
				value1[index] = Long.parseLong(String.valueOf(value1st));
			} catch (Exception e) {
				throw new NxException("LongRangeDocumentMultiFilter", "[ERROR] make range pair", "Cannot convert to Long : " + String.valueOf(value1st), e);
			}
		}
		if(value2nd.length == 0)  this.value2[index] = Long.MAX_VALUE;
		else {
			try {
				value2[index] = Long.parseLong(String.valueOf(value2nd));
			} catch (Exception e) {
				throw new NxException("LongRangeDocumentMultiFilter", "[ERROR] make range pair", "Cannot convert to Long : " + String.valueOf(value2nd), e);
			}
		}
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		if(conditionAll) return filterConditionAll(docs,from,to);
		// Values for the whole slice are loaded before the loop, so overwriting docs entries while
		// compacting cannot change which values are read.
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos  = from;
		for(int i = from; i < to; ++i) {
			// The record header gives how many values this document has; the values follow
			// straight after it.
			int    nVal = VectorUtil.readShortInt(buffer,bufferPos);
			bufferPos += 2;

			for (int v = 0; v < nValue; v++) {
				boolean found = false;
				for(int nv = 0; nv < nVal; nv++) {
					int cp = bufferPos+nv*singleFieldBytePrecision;
					long intValue = baseField.fromByteToLong(buffer,cp,singleFieldBytePrecision);
					// Both bounds are inclusive. With values {3, 12} and ranges [5,10] and
					// [11,20], 12 falls in the second range, so the document is kept.
					if(intValue >= value1[v] && intValue <= value2[v]) {
						found = true;
						break;
					}
				}
				if(found) {
					docs[writePos++] = docs[i];
					// One matching range is enough, so the remaining ranges are skipped; writePos
					// never passes i, so the in-place copy only overwrites slots already read.
					break;
				}
			}
			// Skips this document's values whether or not it matched, so bufferPos lands on the
			// next record's count.
			bufferPos += nVal*singleFieldBytePrecision;
		}
		// The kept ids occupy docs[from..from+count); entries past that up to to are left over
		// from the input.
		return writePos-from;
	}

	@Override
	public int filterWithWeight(int[] docs,int[] weights,int from,int to) throws NxException {
		if(conditionAll) return filterWithWeightConditionAll(docs,weights,from,to);
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos  = from;
		for(int i = from; i < to; ++i) {
			int    nVal = VectorUtil.readShortInt(buffer,bufferPos);
			bufferPos += 2;

			for (int v = 0; v < nValue; v++) {
				boolean found = false;
				for(int nv = 0; nv < nVal; nv++) {
					int cp = bufferPos+nv*singleFieldBytePrecision;
					long intValue = baseField.fromByteToLong(buffer,cp,singleFieldBytePrecision);
					if(intValue >= value1[v] && intValue <= value2[v]) {
						found = true;
						break;
					}
				}
				if(found) {
					// docs and weights are compacted with the same index so each kept id keeps its
					// own weight.
					docs[writePos]    = docs[i];
					weights[writePos++] = weights[i];
					break;
				}
			}
			bufferPos += nVal*singleFieldBytePrecision;
		}
		return writePos-from;
	}

	/**
	 * A document is kept only when every range holds at least one of its values: values {3, 12}
	 * with ranges [5,10] and [11,20] are dropped because no value lies in [5,10].
	 */
	public int filterConditionAll(int[] docs, int from, int to) throws NxException {
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos  = from;
		for(int i = from; i < to; ++i) {
			int nVal = VectorUtil.readShortInt(buffer,bufferPos);
			bufferPos += 2;
			boolean found = true;
			boolean subFound = false;
			for (int v = 0; v < nValue; v++) {
				for(int nv = 0; nv < nVal; nv++) {
					// Reset for each stored value, so after the inner loop subFound is true only
					// if this range v found a value.
					subFound = false;
					int cp = bufferPos+nv*singleFieldBytePrecision;
					long intValue = baseField.fromByteToLong(buffer,cp,singleFieldBytePrecision);
					if(intValue >= value1[v] && intValue <= value2[v]) {
						subFound = true;
						break;
					}
				}
				// Once one range fails, found stays false, but the loop still runs to the end of
				// the ranges.
				found = found && subFound;
			}
			if(found) {
				docs[writePos++] = docs[i];
			}
			bufferPos += nVal*singleFieldBytePrecision;
		}
		return writePos-from;
	}

	public int filterWithWeightConditionAll(int[] docs,int[] weights, int from, int to) throws NxException {
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos  = from;
		for(int i = from; i < to; ++i) {
			int nVal = VectorUtil.readShortInt(buffer,bufferPos);
			bufferPos += 2;
			boolean found = true;
			boolean subFound = false;
			for (int v = 0; v < nValue; v++) {
				for(int nv = 0; nv < nVal; nv++) {
					subFound = false;
					int cp = bufferPos+nv*singleFieldBytePrecision;
					long intValue = baseField.fromByteToLong(buffer,cp,singleFieldBytePrecision);
					if(intValue >= value1[v] && intValue <= value2[v]) {
						subFound = true;
						break;
					}
				}
				found = found && subFound;
			}
			if(found) {
				docs[writePos]    = docs[i];
				weights[writePos++] = weights[i];
			}
			bufferPos += nVal*singleFieldBytePrecision;
		}
		return writePos-from;
	}

	/**
	 * Fills buffer with the count-prefixed records for docs[from..to); a false result from the
	 * data file becomes an NxException, so callers never see a partly filled buffer.
	 */
	protected void getBulk(int[] docs, int from, int to, byte[] buffer) throws NxException {
		if(!dataFile.getBulk(docs,from,to,buffer)) throw new NxException("LongRangeDocumentMultiFilter","[ERROR] filtering documents","Cannot find filtering information.");
	}
}
