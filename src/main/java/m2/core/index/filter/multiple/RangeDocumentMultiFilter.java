/*
 * Keeps the documents whose multi-valued integer field has elements inside given inclusive ranges,
 * compacting the survivors in place at the front of [from, to). The constructor checks that the
 * index has one multiple-value field over an integer-convertible base field. It turns the
 * arguments into lower and upper bounds, two arguments per range, first mapping them through the
 * symbol table when that is enabled. Each filter method loads the records for the range through
 * getBulk into a shared buffer and walks them as a two-byte element count followed by fixed-width
 * slots. By default a document passes when any range holds any of its elements; with conditionAll,
 * every range must hold at least one.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.common.SearchException;
import m2.core.index.filter.DocumentFilter;
import m2.core.index.filter.FilterInfoService;
import m2.core.schema.FieldSetting;
import m2.core.schema.IntegerConvertableField;
import m2.core.schema.MultiValueField;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToVariableByteMap;

public class RangeDocumentMultiFilter implements DocumentFilter {
	protected final int bulkFactor;
	protected final IntToVariableByteMap dataFile;
	protected final MultiValueField fieldSetting;
	protected final IntegerConvertableField baseField;
	/**
	 * Byte size of one whole multi-value record as reported by the field setting; buffer holds
	 * bulkFactor of these.
	 */
	protected final int elemsize;
	protected final byte[] buffer;
	protected final int nValue;
	/**
	 * Inclusive lower bounds, index-aligned with value2, which holds the matching upper bounds.
	 */
	protected final int[] value1;
	protected final int[] value2;
	protected final boolean useSymbolMap;
	protected final SymbolTable symbolMap;
	/**
	 * Width in bytes of one element slot, taken from the base field.
	 */
	protected final int singleFieldBytePrecision;
	protected final boolean conditionAll;

	/**
	 * Validation runs before any buffer is allocated, and each failure raises SearchException with
	 * code 36.
	 */
	public RangeDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, boolean conditionAll)
	        throws NxException {
		this.conditionAll = conditionAll;
		this.bulkFactor = bulkFactor;
		this.dataFile = service.getMultiDatafile();
		FieldSetting[] fs = service.getFieldSetting();
		if (fs.length != 1) {
			throw new SearchException("RangeDocumentMultiFilter", "[ERROR] initialize RangeDocumentMultiFilter",
			        "Cannot create RangeDocumentMultiFilter with compounded index.",
			        36);
		}
		if (!(fs[0] instanceof MultiValueField)) {
			throw new SearchException("RangeDocumentMultiFilter", "[ERROR] initialize RangeDocumentMultiFilter",
			        "Cannot create RangeDocumentMultiFilter with not multiple value field.",
			        36);
		}
		this.fieldSetting = (MultiValueField) fs[0];
		if (!(fieldSetting.getBaseField() instanceof IntegerConvertableField)) {
			throw new SearchException("RangeDocumentMultiFilter", "[ERROR] initialize RangeDocumentMultiFilter",
			        "Range Multiple Filter can be work with Filter Index which contains numeric convertable base field.",
			        36);
		}
		this.baseField = (IntegerConvertableField) fieldSetting.getBaseField();
		this.elemsize = fieldSetting.size();
		this.buffer = new byte[elemsize * bulkFactor];
		// Arguments come in lower/upper pairs, so a trailing unpaired argument is ignored; 5
		// arguments give 2 ranges.
		nValue = charValue.length / 2;
		this.value1 = new int[nValue];
		this.value2 = new int[nValue];
		singleFieldBytePrecision = baseField.size();

		// These must be set before the loop below, because makeRangePair reads them.
		this.useSymbolMap = service.useSymbolMap();
		this.symbolMap = service.getSymbolMap();
		for (int i = 0; i < nValue; ++i) {
			makeRangePair(charValue, i);
			// A reversed range could never match, so it is rejected, and the message carries both
			// the raw arguments and their converted numbers.
			if (value1[i] > value2[i]) {
				throw new SearchException("RangeDocumentMultiFilter", "[ERROR] initialize RangeDocumentMultiFilter",
				        new StringBuilder("First argument is bigger than second : [").append(new String(charValue[i * 2]))
				                .append("] [").append(new String(charValue[i * 2 + 1])).append("] ( [").append(value1[i])
				                .append("][").append(value2[i]).append("] )").toString(),
				        36);
			}
		}
	}

	/**
	 * Fills value1[index] and value2[index] from arguments 2*index and 2*index+1; for index 1
	 * those are arguments 2 and 3.
	 */
	private void makeRangePair(char[][] value, int index) throws NxException {
		if ((index + 1) * 2 > value.length) {
			throw new NxException("RangeDocumentMultiFilter", "[ERROR] make range pair", "Not enough arguments.");
		}
		char[] value1st = value[index * 2];
		char[] value2nd = value[index * 2 + 1];
		if (useSymbolMap) {
			value1st = symbolMap.get(value1st);
			value2nd = symbolMap.get(value2nd);
		}
		// An empty bound, checked after symbol mapping, leaves that side open: the lower becomes
		// Integer.MIN_VALUE and the upper Integer.MAX_VALUE, so an empty pair matches any element.
		if (value1st.length == 0) {
			value1[index] = Integer.MIN_VALUE;
		} else {
			// Text is converted to the base field's byte form and back to an int, so bounds use
			// the same decoding as the stored elements read by fromByteToInt.
			byte[] data = baseField.toByte(value1st, 0, value1st.length);
			value1[index] = baseField.fromByteToInt(data);
		}
		if (value2nd.length == 0) {
			value2[index] = Integer.MAX_VALUE;
		} else {
			byte[] data = baseField.toByte(value2nd, 0, value2nd.length);
			value2[index] = baseField.fromByteToInt(data);
		}
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		if (conditionAll) {
			return filterConditionAll(docs, from, to);
		}
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; ++i) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			// Ranges are tried in order, and the first range holding an element keeps the document
			// and stops the search, so each document is written at most once; with nValue 0 no
			// document is kept.
			for (int v = 0; v < nValue; ++v) {
				boolean found = false;
				for (int nv = 0; nv < nVal; ++nv) {
					int cp = bufferPos + nv * singleFieldBytePrecision;
					// Decodes slot nv as an int of singleFieldBytePrecision bytes. The checks
					// below are inclusive, so with range [10, 20] the values 10 and 20 pass and 21
					// does not.
					int intValue = baseField.fromByteToInt(buffer, cp, singleFieldBytePrecision);
					if (intValue >= value1[v]) {
						if (intValue <= value2[v]) {
							found = true;
							break;
						}
					}
				}
				if (found) {
					docs[writePos++] = docs[i];
					break;
				}
			}
			// Moves to the next record whether or not the loops broke early; with 4-byte slots and
			// 3 elements that is 2 + 12 = 14 bytes on.
			bufferPos += nVal * singleFieldBytePrecision;
		}
		// Count of survivors, now stored in docs[from, from + result).
		return writePos - from;
	}

	@Override
	public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		if (conditionAll) {
			return filterWithWeightConditionAll(docs, weights, from, to);
		}
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; ++i) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			for (int v = 0; v < nValue; ++v) {
				boolean found = false;
				for (int nv = 0; nv < nVal; ++nv) {
					int cp = bufferPos + nv * singleFieldBytePrecision;
					int intValue = baseField.fromByteToInt(buffer, cp, singleFieldBytePrecision);
					if (intValue >= value1[v]) {
						if (intValue <= value2[v]) {
							found = true;
							break;
						}
					}
				}
				if (found) {
					// Weights are compacted with the same writePos, so each kept weight stays
					// paired with its document.
					docs[writePos] = docs[i];
					weights[writePos++] = weights[i];
					break;
				}
			}
			bufferPos += nVal * singleFieldBytePrecision;
		}
		return writePos - from;
	}

	public int filterConditionAll(int[] docs, int from, int to) throws NxException {
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; ++i) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			// Starts true and is ANDed with each range's result, so the first range with no
			// element in it drops the document; with nValue 0 every document is kept.
			boolean found = true;
			boolean subFound = false;
			for (int v = 0; v < nValue; ++v) {
				for (int nv = 0; nv < nVal; ++nv) {
					// Reset per slot, so after the loop it is true only when the loop broke on a
					// matching element. With no elements it keeps its initial false, and the
					// document fails at the first range.
					subFound = false;
					int cp = bufferPos + nv * singleFieldBytePrecision;
					int intValue = baseField.fromByteToInt(buffer, cp, singleFieldBytePrecision);
					if (intValue >= value1[v]) {
						if (intValue <= value2[v]) {
							subFound = true;
							break;
						}
					}
				}
				found = found && subFound;
				if (!found) {
					break;
				}
			}
			if (found) {
				docs[writePos++] = docs[i];
			}
			bufferPos += nVal * singleFieldBytePrecision;
		}
		return writePos - from;
	}

	public int filterWithWeightConditionAll(int[] docs, int[] weights, int from, int to) throws NxException {
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; ++i) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			// Same all-ranges test as filterConditionAll, with weights moved alongside documents.
			boolean found = true;
			boolean subFound = false;
			for (int v = 0; v < nValue; ++v) {
				for (int nv = 0; nv < nVal; ++nv) {
					subFound = false;
					int cp = bufferPos + nv * singleFieldBytePrecision;
					int intValue = baseField.fromByteToInt(buffer, cp, singleFieldBytePrecision);
					if (intValue >= value1[v]) {
						if (intValue <= value2[v]) {
							subFound = true;
							break;
						}
					}
				}
				found = found && subFound;
				if (!found) {
					break;
				}
			}
			if (found) {
				docs[writePos] = docs[i];
				weights[writePos++] = weights[i];
			}
			bufferPos += nVal * singleFieldBytePrecision;
		}
		return writePos - from;
	}

	/**
	 * Fills the buffer with the records for docs[from, to) from the multi-value data file. A false
	 * result becomes NxException, so callers never parse the buffer after a failed read.
	 */
	protected void getBulk(int[] docs, int from, int to, byte[] buffer) throws NxException {
		if (!dataFile.getBulk(docs, from, to, buffer)) {
			throw new NxException("RangeDocumentMultiFilter", "[ERROR] filtering documents",
			        "Cannot find filtering information.");
		}
	}
}
