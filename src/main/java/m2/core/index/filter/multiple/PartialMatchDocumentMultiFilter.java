/*
 * Filters a batch of document ids in place, keeping those whose one multi-value field holds the
 * query values as byte substrings. The constructor accepts only an index with exactly one
 * prefix-comparable multi-value field. Each query value is passed through the symbol table when
 * the service enables it, then encoded to bytes once. Every filter call loads the batch's records
 * into the shared buffer with getBulk, walks them record by record, and searches each stored value
 * slot with indexOf. Kept ids are compacted to the front of the range. conditionAll decides
 * whether one query value or every query value must be found. The buffer is reused by every call,
 * so calls on one instance must not overlap.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.common.SearchException;
import m2.core.index.filter.DocumentFilter;
import m2.core.index.filter.FilterInfoService;
import m2.core.schema.FieldSetting;
import m2.core.schema.MultiValueField;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToVariableByteMap;

public class PartialMatchDocumentMultiFilter implements DocumentFilter {
	protected final int bulkFactor;
	protected final IntToVariableByteMap dataFile;
	protected final MultiValueField fieldSetting;
	protected final int nField;
	/**
	 * Byte size reported by the multi-value field as a whole; the buffer is sized from it, not
	 * from the per-value slot width.
	 */
	protected final int elemsize;
	/**
	 * Scratch space sized for bulkFactor records of elemsize bytes each, overwritten by every
	 * getBulk call.
	 */
	protected byte[] buffer;
	
	protected final int nValue;
	/**
	 * Encoded query values, in the same order as the charValue rows passed to the constructor;
	 * compared byte for byte against stored slots.
	 */
	protected final byte value[][];
	
	protected final SymbolTable symbolMap;
	protected final boolean useSymbolMap;
	/**
	 * Byte width of one stored value slot: the stride between values inside a record and the
	 * window indexOf searches.
	 */
	protected final int singleFieldBytePrecision;
	protected final boolean conditionAll;
	protected final byte[] blankBytes = new byte[2];
	
	public PartialMatchDocumentMultiFilter(FilterInfoService service, char[][] charValue,
					int bulkFactor, boolean conditionAll) throws NxException {
		this.conditionAll = conditionAll;
		this.bulkFactor = bulkFactor;
		this.dataFile = service.getMultiDatafile();
		final FieldSetting[] fieldSetting = service.getFieldSetting();
		int nField = fieldSetting.length;
		// Each of the three checks throws SearchException, so a constructed instance always works
		// on a single multi-value field.
		if(!(nField == 1)) {
			throw new SearchException("PartialMatchDocumentMultiFilter",
										"[ERROR] initialize PartialMatchDocumentMultiFilter",
										"PartialMatchDocumentMultiFilter can work with Filter Index"
													+ " which contains fixed size CHAR type field stand alone.",
										36);
		}
		if(!fieldSetting[0].prefixComparable()) {
			throw new SearchException("PartialMatchDocumentMultiFilter",
										"[ERROR] initialize PartialMatchDocumentMultiFilter",
										"PartialMatchDocumentMultiFilter can work with Filter Index"
													+ " which contains fixed size CHAR type field stand alone.",
										36);
		}
		if(service.getFieldSetting().length == 1 && service.getFieldSetting()[0].isMultiple()) {
			this.fieldSetting = (MultiValueField)fieldSetting[0];
		} else {
			throw new SearchException("PartialMatchDocumentMultiFilter",
										"[ERROR] initialize PartialMatchDocumentMultiFilter",
										"Cannot create PartialMatchDocumentMultiFilter with compounded index.",
										36);
		}
		this.elemsize = this.fieldSetting.size();
		this.buffer = new byte[elemsize * bulkFactor];
		this.useSymbolMap = service.useSymbolMap();
		this.symbolMap = service.getSymbolMap();
		this.nField = 1;
		// A slot is as wide as the base field, so a record of n values takes 2 + n *
		// singleFieldBytePrecision bytes in the buffer.
		singleFieldBytePrecision = this.fieldSetting.getBaseField().size();
		
		nValue = charValue.length;
		value = new byte[nValue][];
		for(int i = 0; i < nValue; i++) {
			value[i] = makeValueToBytes(charValue[i]);
		}
	}
	
	private byte[] makeValueToBytes(char[] value) throws NxException {
		byte[] data;
		if(useSymbolMap) {
			// When the service enables a symbol map, the chars looked up in it are encoded instead
			// of the raw query chars.
			value = symbolMap.get(value);
		}
		data = fieldSetting.toPartialByte(value, 0, value.length);
		return data;
	}
	
	/**
	 * Keeps a document when any query value occurs in any of its slots. Kept ids are moved toward
	 * from, and the return value is how many were kept.
	 */
	public int filter(int[] docs, int from, int to) throws NxException {
		if(conditionAll) {
			return filterConditionAll(docs, from,to);
		}
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for(int i = from; i < to; i++) {
			// Each record starts with a two-byte value count followed by that many slots. With a
			// slot width of 10 and a count of 3, bufferPos moves 2 bytes here and 30 more at the
			// end of the record.
			int nVal = VectorUtil.readShortInt(buffer, bufferPos); bufferPos += 2;
			for(int v = 0; v < nValue; v++) {
				byte[] currentValue = value[v];
				boolean found = false;
				for(int nv = 0; nv < nVal; nv++) {
					// Searching one slot at a time keeps a match from spanning two adjacent
					// values. Only the sign of the result is used.
					if(indexOf(buffer, bufferPos + (nv * singleFieldBytePrecision), singleFieldBytePrecision, currentValue) >= 0) {
						found = true;
						break;
					}
				}
				if(found) {
					// writePos never passes i, so this overwrites only ids that were already read.
					docs[writePos++] = docs[i];
					break;
				}
			}
			// The advance happens whether or not a match was found, because the search loops never
			// move bufferPos.
			bufferPos += (nVal * singleFieldBytePrecision);
		}
		return writePos - from;
	}
	
	/**
	 * Same as filter, but copies each kept document's weight to the same index so docs and weights
	 * stay paired.
	 */
	public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		if(conditionAll) {
			return filterWithWeightConditionAll(docs, weights, from,to);
		}
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for(int i = from; i < to; i++) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos); bufferPos += 2;
			for(int v = 0; v < nValue; v++) {
				byte[] currentValue = value[v];
				boolean found = false;
				for(int nv = 0; nv < nVal; nv++) {
					if(indexOf(buffer, bufferPos + (nv * singleFieldBytePrecision), singleFieldBytePrecision, currentValue) >= 0) {
						found = true;
						break;
					}
				}
				if(found) {
					docs[writePos] = docs[i];
					weights[writePos] = weights[i];
					writePos ++;
					break;
				}
			}
			bufferPos += (nVal * singleFieldBytePrecision);
		}
		return writePos - from;
	}
	
	/**
	 * Keeps a document only if every query value occurs in at least one of its slots. The first
	 * query value that is missing ends the check for that document.
	 */
	public int filterConditionAll(int[] docs, int from, int to) throws NxException {
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for(int i = from; i < to; i++) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos); bufferPos += 2;
			boolean found = true;
			int v = 0;
			boolean subFound = false;
			for(; v < nValue; v++) {
				byte[] currentValue = value[v];
				subFound = false;
				for(int nv = 0; nv < nVal; nv++) {
					if(indexOf(buffer, bufferPos + (nv * singleFieldBytePrecision), singleFieldBytePrecision, currentValue) >= 0) {
						subFound = true;
						break;
					}
				}
				found = found && subFound;
				if(!found) break;
			}
			// found is true only when the loop ran to nValue without breaking. With no query
			// values, found stays true and every document is kept.
			if(found && v == nValue) {
				docs[writePos++] = docs[i];
			}
			bufferPos += (nVal * singleFieldBytePrecision);
		}
		return writePos - from;
	}

	/**
	 * The weighted form of filterConditionAll, moving weights alongside ids.
	 */
	public int filterWithWeightConditionAll(int[] docs, int[] weights, int from, int to) throws NxException {
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for(int i = from; i < to; i++) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos); bufferPos += 2;
			boolean found = true;
			int v = 0;
			boolean subFound = false;
			for(; v< nValue; v++) {
				byte[] currentValue = value[v];
				subFound = false;
				for(int nv = 0; nv < nVal; nv++) {
					if(indexOf(buffer, bufferPos + (nv * singleFieldBytePrecision), singleFieldBytePrecision, currentValue) >= 0) {
						subFound = true;
						break;
					}
				}
				found = found && subFound;
				if(!found) break;
			}
			if(found && v == nValue) {
				docs[writePos] = docs[i];
				weights[writePos] = weights[i];
				writePos++;
			}
			bufferPos += (nVal * singleFieldBytePrecision);
		}
		return writePos - from;
	}
	
	/**
	 * Searches pattern inside source[offset, offset + length) and returns the match start plus
	 * one, or -1. For offset 12, length 10 and a 4-byte pattern, max is 18, so starts 12 to 18 are
	 * tried. A match at 15 is rejected because 15 - 12 is odd, and the search continues. pattern
	 * must have at least one byte.
	 */
	protected int indexOf(byte[] source, int offset, int length, byte[] pattern) {
		byte first = pattern[0];
		
		// Last start that still leaves room for the whole pattern inside the slot; if the pattern
		// is longer than the slot, max is below offset and the loop never runs.
		int max = (offset + length - pattern.length);
		
		for (int i = offset; i <= max; i++) {
			/* Look for first character. */
			if (source[i] != first) {
				while (++i <= max && source[i] != first);
			}
			
			/* Found first character, now look at the rest of the pattern */
			if (i <= max) {
				int j = i + 1;
				int end = j + pattern.length - 1;
				// On exit, j equals end only if every remaining pattern byte matched.
				for (int k = 1; j < end && source[j] == pattern[k]; j++, k++);
				// A match counts only at a char boundary (an even offset) of the UTF-16 slot.
				if (j == end && ((i - offset) & 1) == 0) {
					/* Found whole pattern; the result is one past its start. */
					return i + 1;
				}
			}
		}
		// No aligned match inside this slot.
		return -1;
	}
	
	/**
	 * Fills buffer with the records for docs[from, to). A false result from the data file becomes
	 * an NxException, so callers never read a stale buffer.
	 */
	protected void getBulk(int[] docs, int from, int to, byte[] buffer) throws NxException {
		if(!this.dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("PartialMatchDocumentMultiFilter",
									"[ERROR] filtering documents", "Cannot find filtering information.");
		}
	}
}
