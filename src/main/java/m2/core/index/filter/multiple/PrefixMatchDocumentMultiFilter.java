/*
 * Narrows the partial-match filter so a query value must match the beginning of a stored value
 * slot, not appear anywhere inside it. The constructor, buffer, query encoding and getBulk come
 * from the parent class. Each method overrides the parent's loop with a byte comparison starting
 * at the slot's first byte. The any-or-all choice and the in-place compaction of docs, and of
 * weights, stay as in the parent.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

public class PrefixMatchDocumentMultiFilter extends PartialMatchDocumentMultiFilter {
	public PrefixMatchDocumentMultiFilter(FilterInfoService service, char[][] charValue,
					int bulkFactor, boolean conditionAll) throws NxException {
		super(service, charValue, bulkFactor, conditionAll);
	}
	
	/**
	 * Keeps a document when any query value is a byte prefix of any of its slots.
	 */
	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		if(conditionAll) {
			return filterConditionAll(docs, from, to);
		}
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for(int i = from; i < to; i++) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos); bufferPos += 2;
			V : for(int v = 0; v < nValue; v++) {
				byte[] currentValue = value[v];
				boolean found = false;
				for(int nv = 0; nv < nVal; nv++) {
					int currentLength = currentValue.length;
					// A query longer than the slot is never compared, which keeps the comparison
					// from reading into the next slot or the next record. A zero-length query
					// value passes the check below, so it matches any document with at least one
					// slot.
					if(currentLength <= singleFieldBytePrecision) {
						int j = 0;
						for(; j < currentLength; j++) {
							// For 10-byte slots and a 4-byte query, slot nv is compared at
							// bufferPos + nv * 10 + 0 through 3.
							if(buffer[bufferPos + nv * singleFieldBytePrecision + j] != currentValue[j]) {
								break;
							}
						}
						if(j == currentLength) {
							found = true;
							break;
						}
					}
				}
				if(found) {
					docs[writePos++] = docs[i];
					// One matching query value is enough, so the document is written once and the
					// remaining values are skipped.
					break V;
				}
			}
			// The next record starts right after this one's slots, whatever the match outcome.
			bufferPos += (nVal * singleFieldBytePrecision);
		}
		return writePos - from;
	}
	
	/**
	 * Weighted form of filter; each weight is moved to the same index as its id.
	 */
	@Override
	public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		if(conditionAll) {
			return filterWithWeightConditionAll(docs, weights, from, to); 
		}
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for(int i = from; i < to; i++) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos); bufferPos += 2;
			V : for(int v = 0; v < nValue; v++) {
				byte[] currentValue = value[v];
				boolean found = false;
				for(int nv = 0; nv < nVal; nv++) {
					int currentLength = currentValue.length;
					if(currentLength <= singleFieldBytePrecision) {
						int j = 0;
						for(; j < currentLength; j++) {
							if(buffer[bufferPos + nv * singleFieldBytePrecision + j] != currentValue[j]) {
								break;
							}
						}
						if(j == currentLength) {
							found = true;
							break;
						}
					}
				}
				if(found) {
					docs[writePos] = docs[i];
					weights[writePos] = weights[i];
					writePos++;
					break V;
				}
			}
			bufferPos += (nVal * singleFieldBytePrecision);
		}
		return writePos - from;
	}
	
	/**
	 * Keeps a document only if every query value is a prefix of at least one of its slots.
	 */
	@Override
	public int filterConditionAll(int[] docs, int from, int to) throws NxException {
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for(int i = from; i < to; i++) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos); bufferPos += 2;
			boolean found = true;
			int v = 0;
			boolean subFound = false;
			V : for(; v < nValue; v++) {
				byte[] currentValue = value[v];
				subFound = false;
				for(int nv = 0; nv < nVal; nv++) {
					int currentLength = currentValue.length;
					if(currentLength <= singleFieldBytePrecision) {
						int j = 0;
						for(; j < currentLength; j++) {
							if(buffer[bufferPos + nv * singleFieldBytePrecision + j] != currentValue[j]) {
								subFound = false;
								break;
							}
						}
						if(j == currentLength) {
							subFound = true;
							break;
						}
					}
				}
				found = found && subFound;
				if(!found) break V;
			}
			// True only when no query value was missing. With no query values, every document is
			// kept.
			if(found && v == nValue) {
				docs[writePos++] = docs[i];
			}
			bufferPos += (nVal * singleFieldBytePrecision);
		}
		return writePos - from;
	}
	
	/**
	 * Weighted form of filterConditionAll.
	 */
	@Override
	public int filterWithWeightConditionAll(int[] docs, int[] weights, int from, int to) throws NxException {
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos = from;
		for(int i = from; i < to; i++) {
			int nVal = VectorUtil.readShortInt(buffer, bufferPos); bufferPos += 2;
			boolean found = true;
			int v = 0;
			boolean subFound = false;
			V : for(; v < nValue; v++) {
				byte[] currentValue = value[v];
				subFound = false;
				for(int nv = 0; nv < nVal; nv++) {
					int currentLength = currentValue.length;
					if(currentLength <= singleFieldBytePrecision) {
						int j = 0;
						for(; j < currentLength; j++) {
							if(buffer[bufferPos + nv * singleFieldBytePrecision + j] != currentValue[j]) {
								subFound = false;
								break;
							}
						}
						if(j == currentLength) {
							subFound = true;
							break;
						}
					}
				}
				found = found && subFound;
				if(!found) break V;
			}
			if(found && v == nValue) {
				docs[writePos] = docs[i];
				weights[writePos] = weights[i];
				writePos ++;
			}
			bufferPos += (nVal * singleFieldBytePrecision);
		}
		return writePos - from;
	}
}
