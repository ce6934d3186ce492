package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

// NOTE 
// adjust weight per negative filters
// all value readings are bulk reads
public class WeightAdjustSuffixNotDocumentMultiFilter extends SuffixMatchDocumentMultiFilter  {

	/**
	 * Added to the weight of documents that the suffix match rejects.
	 */
	protected final int adjustValue;
	
	public WeightAdjustSuffixNotDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue, boolean conditionAll) throws NxException {
		super(service, charValue, bulkFactor, conditionAll);
		this.adjustValue = adjustValue;
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustSuffixNotDocumentMultiFilter", "[ERROR] filter documents", "Unsupported method.");
	}

	/**
	 * A document is adjusted only when no filter value is a suffix of any slot; with no filter
	 * values every document is adjusted.
	 */
	@Override
	public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		if(conditionAll) return filterWithWeightConditionAll(docs,weights,from,to);

		// docs[from ~ to] are going to be included in the next stage
		getBulk(docs, from, to, buffer);
		
		int bufferPos = 0;
		
		for (int i = from; i < to; i++) {
									
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			
			boolean found = false;
			boolean subFound = false;
			
			int v = 0;
			for (; v < nValue; v++) {
				
				byte[] currentValue = value[v];
				int currentLength = currentValue.length;
				subFound = false;
				for (int nv = 0; nv < nVal; nv++) {
					
					// Trailing blank pairs of this slot are left out, as in the filters without weights.
					int bufferEndPos = bufferPos + nv * singleFieldBytePrecision + singleFieldBytePrecision - 1;
					int reduceSize = 0;
					while (buffer[bufferEndPos] == blankBytes[0] && buffer[bufferEndPos - 1] == blankBytes[1]) {
						bufferEndPos -= 2;
						reduceSize -= 2;
						if (bufferEndPos == bufferPos) {
							break;
						}
					}
					// A value longer than the slot's value can never be its suffix, so it never
					// blocks the adjustment.
					if (currentLength > singleFieldBytePrecision + reduceSize) {
						continue;
					}
					
					int j = 0;
					// Right-aligns the comparison against the unpadded end: precision 6, two blank
					// bytes and length 2 compare slot bytes 2 and 3.
					int bias = singleFieldBytePrecision + reduceSize - currentLength;
					for (; j < currentLength; j++) {
						if (buffer[bufferPos + nv * singleFieldBytePrecision + bias + j] != currentValue[j]) {
							subFound = false;
							break;
						}
					}
					
					if (j != currentLength) {
						continue;
					}
					
					subFound = true;
					break;
				}
				
				// The first value found as a suffix excludes the document, so the search stops.
				found = found || subFound;
				
				if (found) {
					break;
				}
			}
			
			if (!found) {
				// NOT filter: subFound false means found false
				weights[i] += adjustValue;
			}
			
			// next document
			bufferPos += nVal * singleFieldBytePrecision;			
		}
		
		return to - from;		
	}
	
	/**
	 * A document is adjusted unless every filter value is a suffix of some slot; one missing value
	 * is enough.
	 */
	@Override
	public int filterWithWeightConditionAll(int[] docs, int[] weights, int from, int to) throws NxException {
		
		// docs[from ~ to] are going to be included in the next stage
		getBulk(docs, from, to, buffer);
		
		int bufferPos = 0;
		for (int i = from; i < to; i++) {
									
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			
			boolean found = true;
			
			boolean subFound = false;
			int v = 0;
			for (; v < nValue; v++) {
				
				byte[] currentValue = value[v];
				int currentLength = currentValue.length;
				subFound = false;
				for (int nv = 0; nv < nVal; nv++) {
					
					// Trailing blank pairs of this slot are left out, as in the filters without weights.
					int bufferEndPos = bufferPos + nv * singleFieldBytePrecision + singleFieldBytePrecision - 1;
					int reduceSize = 0;
					while (buffer[bufferEndPos] == blankBytes[0] && buffer[bufferEndPos - 1] == blankBytes[1]) {
						bufferEndPos -= 2;
						reduceSize -= 2;
						if (bufferEndPos == bufferPos) {
							break;
						}
					}
					if (currentLength > singleFieldBytePrecision + reduceSize) {
						continue;
					}
					
					int j = 0;
					int bias = singleFieldBytePrecision + reduceSize - currentLength;
					for (; j < currentLength; j++) {
						if (buffer[bufferPos + nv * singleFieldBytePrecision + bias + j] != currentValue[j]) {
							subFound = false;
							break;
						}
					}
					
					if (j != currentLength) {
						continue;
					}
					
					subFound = true;
					break;
				}
				
				// found can only turn false, so the first value with no matching slot settles the
				// outcome.
				found = found && subFound;
				
				if (!found) {
					break;
				}
			}
			
			// With no filter values found stays true and the document is not adjusted.
			if (!found) {
				weights[i] += adjustValue;
			}

			
			// next document
			bufferPos += nVal * singleFieldBytePrecision;			
		}
		
		// Every document in the range is kept; only weights change.
		return to - from;					
		
	}
}
