/*
 * Excludes documents by exact byte matches between their multi-valued field and the query values,
 * the inverse of the match filter. The shared buffer, byte-encoded values, value width and getBulk
 * come from SingleValueDocumentMultiFilter. Every method loads the count-prefixed records for
 * docs[from..to), tests each document and packs the survivors to the front of the slice, returning
 * how many survive. The weighted methods repeat the same tests and move each survivor's weight
 * with its id.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

public class NotDocumentMultiFilter extends SingleValueDocumentMultiFilter {
	public NotDocumentMultiFilter(FilterInfoService service, char[][] charValue,int bulkFactor,boolean conditionAll) throws NxException {
		super(service, charValue, bulkFactor, conditionAll);
	}

	//Without conditionAll: keeps documents containing none of the values.
	//With conditionAll: drops only documents containing all of the values.
	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		if(conditionAll) return filterConditionAll(docs,from,to);
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos  = from;
		for(int i = from; i < to; ++i) {
			int    nVal = VectorUtil.readShortInt(buffer,bufferPos);
			bufferPos += 2;
			// found stays false unless some query value equals some stored value, so a document
			// with no stored values always survives here.
			boolean found = false;

			for (int v = 0; v < nValue; v++) {
				byte[] currentValue = value[v];
				for(int nv = 0; nv < nVal; nv++) {
					int j = 0;
					int cp = bufferPos + nv * singleFieldBytePrecision;
					for (; j < singleFieldBytePrecision; j++) {
						if (buffer[cp + j] != currentValue[j]) {
							break;
						}
					}
					if (j == singleFieldBytePrecision) {
						found = true;
						break;
					}
				}
				// The first hit is enough to exclude the document, so the remaining query values
				// are not checked.
				if(found) break;
			}
			if (!found) {
				docs[writePos++] = docs[i];
			}
			// Advances past the whole record even after an early break, keeping bufferPos on the
			// next document's 2-byte count.
			bufferPos += nVal *singleFieldBytePrecision;
		}
		return writePos-from;
	}

	@Override
	public int filterWithWeight(int[] docs,int[] weights,int from,int to) throws NxException {
		// Weighted form of filter: the same any-value exclusion, with weights packed in step with
		// docs.
		if(conditionAll) return filterWithWeightConditionAll(docs,weights,from,to);
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos  = from;
		for(int i = from; i < to; ++i) {
			int    nVal = VectorUtil.readShortInt(buffer,bufferPos);
			bufferPos += 2;
			boolean found = false;

			for (int v = 0; v < nValue; v++) {
				byte[] currentValue = value[v];
				for(int nv = 0; nv < nVal; nv++) {
					int j = 0;
					int cp = bufferPos+nv*singleFieldBytePrecision;
					for (; j < singleFieldBytePrecision; j++) {
						if (buffer[cp + j] != currentValue[j]) {
							break;
						}
					}
					if(j == singleFieldBytePrecision) {
						found = true;
						break;
					}
				}
				if(found) break;
			}
			if(!found) {
				docs[writePos]    = docs[i];
				weights[writePos] = weights[i];
				writePos++;
			}
			bufferPos += nVal*singleFieldBytePrecision;
		}
		return writePos-from;
	}

	/**
	 * Query values A and B drop a document holding {A, B, C} but keep one holding only {A, C}.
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
				byte[] currentValue = value[v];
				for(int nv = 0; nv < nVal; nv++) {
					int j = 0;
					int cp = bufferPos+nv*singleFieldBytePrecision;
					for (; j < singleFieldBytePrecision; j++) {
						if (buffer[cp+j] != currentValue[j]) {
							subFound = false;
							break;
						}
					}
					if(j == singleFieldBytePrecision) {
						subFound = true;
						break;
					}
				}
				// found becomes false at the first query value missing from the document, which
				// makes the document a survivor.
				found = found && subFound;
			}
			// Survivors are copied downward in order; since writePos never exceeds i, no unread id
			// is overwritten.
			if(!found) {
				docs[writePos++] = docs[i];
			}
			bufferPos += nVal*singleFieldBytePrecision;
		}
		return writePos-from;
	}

	/**
	 * Weighted form of filterConditionAll: excludes only documents holding every query value and
	 * keeps weights aligned with their ids.
	 */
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
				byte[] currentValue = value[v];
				for(int nv = 0; nv < nVal; nv++) {
					int j = 0;
					int cp = bufferPos+nv*singleFieldBytePrecision;
					for (; j < singleFieldBytePrecision; j++) {
						if (buffer[cp+j] != currentValue[j]) {
							subFound = false;
							break;
						}
					}
					if(j == singleFieldBytePrecision) {
						subFound = true;
						break;
					}
				}
				found = found && subFound;
			}
			if(!found) {
				docs[writePos]    = docs[i];
				weights[writePos] = weights[i]; writePos++;
			}
			bufferPos += nVal*singleFieldBytePrecision;
		}
		return writePos-from;
	}
}
