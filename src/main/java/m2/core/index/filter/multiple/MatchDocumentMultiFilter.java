/*
 * Keeps documents whose multi-valued field holds values equal byte for byte to the query values.
 * The byte-encoded query values, the shared buffer, the value width and getBulk all come from
 * SingleValueDocumentMultiFilter. Each method reads count-prefixed records for docs[from..to) and
 * compacts the kept ids to the front of the slice. Without conditionAll one matching query value
 * is enough; with it every query value must appear among the document's values.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

public class MatchDocumentMultiFilter extends  SingleValueDocumentMultiFilter {
	public MatchDocumentMultiFilter(FilterInfoService service, char[][] charValue,int bulkFactor, boolean conditionAll) throws NxException {
		super(service, charValue, bulkFactor,conditionAll);
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		// The conditionAll variants do their own getBulk, so this method returns before loading
		// anything itself.
		if(conditionAll) return filterConditionAll(docs,from,to);
		getBulk(docs, from, to, buffer);
		int bufferPos = 0;
		int writePos  = from;
		for(int i = from; i < to; ++i) {
			int    nVal = VectorUtil.readShortInt(buffer,bufferPos);
			bufferPos += 2;
			boolean found;
			for (int v = 0; v < nValue; v++) {
				found = false;
				byte[] currentValue = value[v];
				for(int nv = 0; nv < nVal; nv++) {
					int j = 0;
					int cp = bufferPos+nv*singleFieldBytePrecision;
					// Compares one stored value with the query value one byte at a time; j
					// reaching the full width means every byte was equal.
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
				// A document is written once, at its first matching query value, so it can't be
				// added twice even when several query values match.
				if(found) {
					docs[writePos++] = docs[i];
					break;
				}
			}
			bufferPos += nVal*singleFieldBytePrecision;
		}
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
			boolean found;
			for (int v = 0; v < nValue; v++) {
				found = false;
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
				if(found) {
					docs[writePos]    = docs[i];
					// The weight is copied to the same slot as its id before writePos advances.
					weights[writePos] = weights[i]; writePos++;
					break;
				}
			}
			bufferPos += nVal*singleFieldBytePrecision;
		}
		return writePos-from;
	}

	/**
	 * Query values A and B keep a document holding {A, B, C}, and drop one holding only {A, C},
	 * because B never matches.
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
				// subFound was set by the last stored value checked, so it is true only when the
				// inner loop stopped on an exact match.
				found = found && subFound;
			}
			if(found) {
				docs[writePos++] = docs[i];
			}
			bufferPos += nVal*singleFieldBytePrecision;
		}
		return writePos-from;
	}

	/**
	 * Same all-values test as filterConditionAll, carrying each kept document's weight along with
	 * its id.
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
			if(found) {
				docs[writePos]    = docs[i];
				weights[writePos] = weights[i]; writePos++;
			}
			bufferPos += nVal*singleFieldBytePrecision;
		}
		return writePos-from;
	}
}
