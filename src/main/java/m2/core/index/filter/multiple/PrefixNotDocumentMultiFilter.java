/*
 * Drops documents whose multi-valued field matches the query values by byte prefix and keeps the
 * rest, compacting the survivors in place at the front of the [from, to) range. Each method loads
 * the field records for the range through getBulk into the shared buffer. It then walks the buffer
 * as consecutive records, each a two-byte element count followed by that many fixed-width slots.
 * By default a document is removed when any query value is a prefix of any of its elements; with
 * conditionAll it is removed only when every query value prefixes some element. The weighted
 * variants run the same test and move each weight along with its document.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

public class PrefixNotDocumentMultiFilter extends PartialMatchDocumentMultiFilter {

	/**
	 * Passes every argument to the parent, which supplies the value, nValue, buffer,
	 * singleFieldBytePrecision and conditionAll members used below.
	 */
	public PrefixNotDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor,
			boolean conditionAll) throws NxException {
		super(service, charValue, bulkFactor, conditionAll);
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		// conditionAll is fixed at construction, so every call takes the same branch, and the
		// all-values variant does its own bulk read.
		if(conditionAll) return filterConditionAll(docs,from,to);
		getBulk(docs, from, to, buffer);
		// bufferPos indexes the bulk buffer from 0 while writePos indexes docs from `from`;
		// writePos never passes i, so writing docs[writePos] only overwrites entries already read.
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; ++i) {
			// The two-byte count comes first in the record, and this document's slots start right
			// after it.
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			boolean found = false;
			for (int v = 0; v < nValue; ++v) {
				boolean subFound = false;
				byte[] currentValue = value[v];
				for (int nv = 0; nv < nVal; ++nv) {
					int currentLength = currentValue.length;
					// A query value longer than one slot can never prefix a stored element, so it
					// is skipped for every slot and counts as no match.
					if (currentLength > singleFieldBytePrecision) {
						continue;
					}
					int j = 0;
					// Only the first currentLength bytes of slot nv are compared, so a two-byte
					// value matches any element beginning with those bytes; an empty value matches
					// the first slot of any document with at least one element.
					for (; j < currentLength; ++j) {
						if (buffer[bufferPos + nv * singleFieldBytePrecision + j] != currentValue[j]) {
							subFound = false;
							break;
						}
					}
					// j reaches currentLength only when no byte differed.
					if (j == currentLength) {
						subFound = true;
						break;
					}
				}
				// Any one matching query value settles that the document is excluded, so the
				// remaining values are not tested.
				found = found || subFound;
				if (found) {
					break;
				}
			}
			// Kept documents are those with no match at all, including documents with zero
			// elements, and every document when nValue is 0.
			if (!found) {
				docs[writePos++] = docs[i];
			}
			// Skips the slots whatever loop broke early; with 4-byte slots and 3 elements the next
			// record begins 2 + 12 = 14 bytes later.
			bufferPos += nVal * singleFieldBytePrecision;
		}
		// Count of survivors, which now sit in docs[from, from + result).
		return writePos - from;
	}

	@Override
	public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		// Same test as filter; weights are compacted with the same writePos, so each kept weight
		// stays paired with its document.
		if(conditionAll) return filterWithWeightConditionAll(docs,weights,from,to);
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; ++i) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			boolean found = false;
			for (int v = 0; v < nValue; ++v) {
				boolean subFound = false;
				byte[] currentValue = value[v];
				for (int nv = 0; nv < nVal; ++nv) {
					int currentLength = currentValue.length;
					if (currentLength > singleFieldBytePrecision) {
						continue;
					}
					int j = 0;
					for (; j < currentLength; ++j) {
						if (buffer[bufferPos + nv * singleFieldBytePrecision + j] != currentValue[j]) {
							subFound = false;
							break;
						}
					}
					if (j == currentLength) {
						subFound = true;
						break;
					}
				}
				found = found || subFound;
				if (found) {
					break;
				}
			}
			if (!found) {
				docs[writePos] = docs[i];
				weights[writePos++] = weights[i];
			}
			bufferPos += nVal * singleFieldBytePrecision;
		}
		return writePos - from;
	}

	@Override
	public int filterConditionAll(int[] docs, int from, int to) throws NxException {
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; ++i) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			// Starts true and is ANDed with each query value's result, so the first value with no
			// prefix match ends the loop and keeps the document.
			boolean found = true;
			boolean subFound = false;
			for (int v = 0; v < nValue; ++v) {
				subFound = false;
				byte[] currentValue = value[v];
				for (int nv = 0; nv < nVal; ++nv) {
					int currentLength = currentValue.length;
					if (currentLength > singleFieldBytePrecision) {
						continue;
					}
					int j = 0;
					for (; j < currentLength; ++j) {
						if (buffer[bufferPos + nv * singleFieldBytePrecision + j] != currentValue[j]) {
							subFound = false;
							break;
						}
					}
					if (j == currentLength) {
						subFound = true;
						break;
					}
				}
				found = found && subFound;
				if (!found) {
					break;
				}
			}
			// A document is removed only when all query values matched; with nValue 0, found stays
			// true and every document is dropped.
			if (!found) {
				docs[writePos++] = docs[i];
			}
			bufferPos += nVal * singleFieldBytePrecision;
		}
		return writePos - from;
	}

	@Override
	public int filterWithWeightConditionAll(int[] docs, int[] weights, int from, int to) throws NxException {
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for (int i = from; i < to; ++i) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			// Same all-values test as filterConditionAll, with weights compacted alongside
			// documents.
			boolean found = true;
			boolean subFound = false;
			for (int v = 0; v < nValue; ++v) {
				subFound = false;
				byte[] currentValue = value[v];
				for (int nv = 0; nv < nVal; ++nv) {
					int currentLength = currentValue.length;
					if (currentLength > singleFieldBytePrecision) {
						continue;
					}
					int j = 0;
					for (; j < currentLength; ++j) {
						if (buffer[bufferPos + nv * singleFieldBytePrecision + j] != currentValue[j]) {
							subFound = false;
							break;
						}
					}
					if (j == currentLength) {
						subFound = true;
						break;
					}
				}
				found = found && subFound;
				if (!found) {
					break;
				}
			}
			if (!found) {
				docs[writePos] = docs[i];
				weights[writePos++] = weights[i];
			}
			bufferPos += nVal * singleFieldBytePrecision;
		}
		return writePos - from;
	}

}
