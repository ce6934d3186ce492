/*
 * Filters a batch of document ids in place, removing those whose one multi-value field contains
 * the query values as byte substrings. Construction, encoding of query values, buffer loading and
 * slot search work the same way as in the partial-match filter. The difference is which documents
 * stay. Without conditionAll, a document is dropped when any query value is found. With
 * conditionAll, it is dropped only when every query value is found. Each call refills the shared
 * buffer through getBulk, so calls on one instance must not overlap.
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

public class PartialNotDocumentMultiFilter implements DocumentFilter {
	protected final int bulkFactor;
	protected final IntToVariableByteMap dataFile;
	protected final MultiValueField fieldSetting;
	protected final int nField;
	protected final int elemsize;
	/**
	 * Scratch space for bulkFactor records of elemsize bytes, refilled by every call.
	 */
	protected byte[] buffer;
	
	protected final int nValue;
	/**
	 * Encoded query values, one per charValue row, in row order.
	 */
	protected final byte value[][];
	
	protected final SymbolTable symbolMap;
	protected final boolean useSymbolMap;
	/**
	 * Byte width of one stored value slot; the stride within a record.
	 */
	protected final int singleFieldBytePrecision;
	protected final boolean conditionAll;
	
	public PartialNotDocumentMultiFilter(FilterInfoService service, char[][] charValue,
					int bulkFactor, boolean conditionAll) throws NxException {
		this.conditionAll = conditionAll;
		this.bulkFactor = bulkFactor;
		this.dataFile = service.getMultiDatafile();
		final FieldSetting[] fieldSetting = service.getFieldSetting();
		int nField = fieldSetting.length;
		// Only a single prefix-comparable multi-value field passes these checks; anything else
		// throws SearchException.
		if(!(nField == 1)) {
			throw new SearchException("PartialNotDocumentMultiFilter",
					"[ERROR] initialize PartialNotDocumentMultiFilter",
					"PartialMatchDocumentMultiFilter can work with Filter Index"
				+ " which contains fixed size CHAR type field stand alone.",
					36);
		}
		if(!fieldSetting[0].prefixComparable()) {
			throw new SearchException("PartialNotDocumentMultiFilter",
					"[ERROR] initialize PartialNotDocumentMultiFilter",
					"PartialMatchDocumentMultiFilter can work with Filter Index"
				+ " which contains fixed size CHAR type field stand alone.",
					36);
		}
		if(service.getFieldSetting().length == 1 && service.getFieldSetting()[0].isMultiple()) {
			this.fieldSetting = (MultiValueField)fieldSetting[0];
		} else {
			throw new SearchException("PartialNotDocumentMultiFilter",
										"[ERROR] initialize PartialNotDocumentMultiFilter",
										"Cannot create PartialNotDocumentMultiFilter with compounded index.",
										36);
		}
		this.elemsize = this.fieldSetting.size();
		this.buffer = new byte[elemsize * bulkFactor];
		this.useSymbolMap = service.useSymbolMap();
		this.symbolMap = service.getSymbolMap();
		this.nField = 1;
		// A record of n values takes 2 + n * singleFieldBytePrecision bytes.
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
			// With a symbol map enabled, the looked-up chars are encoded instead of the raw query.
			value = symbolMap.get(value);
		}
		data = fieldSetting.toPartialByte(value, 0, value.length);
		return data;
	}
	
	/**
	 * Keeps a document only if no query value occurs in any of its slots. With no query values,
	 * every document is kept.
	 */
	public int filter(int[] docs, int from, int to) throws NxException {
		if(conditionAll) return filterConditionAll(docs,from,to);
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for(int i = from; i < to; i++) {
			// A two-byte value count leads each record; with 4 values in 8-byte slots the record
			// spans 2 + 32 bytes.
			int nVal = VectorUtil.readShortInt(buffer, bufferPos); bufferPos += 2;
			boolean found = false;
			boolean subFound = false;
			for(int v = 0; v < nValue; v++) {
				byte[] currentValue = value[v];
				subFound = false;
				for(int nv = 0; nv < nVal; nv++) {
					// Each slot is searched on its own, so a match cannot cross into the next
					// value.
					if(indexOf(buffer, bufferPos + (nv * singleFieldBytePrecision), singleFieldBytePrecision, currentValue) >= 0) {
						subFound = true;
						break;
					}
				}
				// The first query value found settles the outcome, so the remaining values are
				// skipped.
				found = found || subFound;
				if(found) break;
			}
			if(!found) {
				// writePos never passes i, so only ids already read are overwritten.
				docs[writePos++] = docs[i];
			}
			// Moves past the slots whether or not a match was found; the search loops never move
			// bufferPos.
			bufferPos += (nVal * singleFieldBytePrecision);
		}
		return writePos - from;
	}
	
	/**
	 * Weighted form of filter; each kept weight moves to the same index as its id.
	 */
	public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		if(conditionAll) return filterWithWeightConditionAll(docs,weights,from,to);
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for(int i = from; i < to; i++) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos); bufferPos += 2;
			boolean found = false;
			boolean subFound = false;
			for(int v = 0; v < nValue; v++) {
				byte[] currentValue = value[v];
				subFound = false;
				for(int nv = 0; nv < nVal; nv++) {
					if(indexOf(buffer, bufferPos + (nv * singleFieldBytePrecision), singleFieldBytePrecision, currentValue) >= 0) {
						subFound = true;
						break;
					}
				}
				found = found || subFound;
				if(found) break;
			}
			if(!found) {
				docs[writePos] = docs[i];
				weights[writePos] = weights[i];
				writePos ++;
			}
			bufferPos += (nVal * singleFieldBytePrecision);
		}
		return writePos - from;
	}
	
	/**
	 * Drops a document only when every query value is found, so it is kept as soon as one value is
	 * missing. With no query values, found stays true and every document is dropped.
	 */
	public int filterConditionAll(int[] docs, int from, int to) throws NxException {
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for(int i = from; i < to; i++) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos); bufferPos += 2;
			boolean found = true;
			boolean subFound = false;
			for(int v = 0; v < nValue; v++) {
				byte[] currentValue = value[v];
				subFound = false;
				for(int nv = 0; nv < nVal; nv++) {
					if(indexOf(buffer, bufferPos + (nv * singleFieldBytePrecision), singleFieldBytePrecision, currentValue) >= 0) {
						subFound = true;
						break;
					}
				}
				// Once one query value is missing, the document is certain to be kept, so the loop
				// stops.
				found = found && subFound;
				if(!found) break;
			}
			if(!found) {
				docs[writePos++] = docs[i];
			}
			bufferPos += (nVal * singleFieldBytePrecision);
		}
		return writePos - from;
	}

	/**
	 * Weighted form of filterConditionAll.
	 */
	public int filterWithWeightConditionAll(int[] docs, int[] weights, int from, int to) throws NxException {
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for(int i = from; i < to; i++) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos); bufferPos += 2;
			boolean found = true;
			boolean subFound = false;
			for(int v = 0; v < nValue; v++) {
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
			if(!found) {
				docs[writePos] = docs[i];
				weights[writePos] = weights[i];
				writePos++;
			}
			bufferPos += (nVal * singleFieldBytePrecision);
		}
		return writePos - from;
	}
	
	/**
	 * Returns the match start plus one, or -1, for pattern inside source[offset, offset + length).
	 * A match counts only at an even distance from offset, so with offset 20, a match at 23 is
	 * skipped. pattern must be non-empty.
	 */
	protected int indexOf(byte[] source, int offset, int length, byte[] pattern) {
		byte first = pattern[0];
		
		// Highest start that fits the whole pattern in the slot; a pattern longer than the slot
		// gives no candidates.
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
				// j reaches end only when all pattern bytes after the first matched.
				for (int k = 1; j < end && source[j] == pattern[k]; j++, k++);
				// A match counts only at a char boundary (an even offset) of the UTF-16 slot.
				if (j == end && ((i - offset) & 1) == 0) {
					/* Found whole pattern; the result is one past its start. */
					return i + 1;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Loads the records for docs[from, to) into buffer, or throws NxException when the data file
	 * reports failure.
	 */
	protected void getBulk(int[] docs, int from, int to, byte[] buffer) throws NxException {
		if(!this.dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("PartialNotDocumentMultiFilter",
									"[ERROR] filtering documents", "Cannot find filtering information.");
		}
	}
}
