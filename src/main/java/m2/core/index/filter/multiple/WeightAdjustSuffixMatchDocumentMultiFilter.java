package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

// NOTE 
// adjust weight per positive filters
// all value readings are bulk reads
public class WeightAdjustSuffixMatchDocumentMultiFilter extends SuffixMatchDocumentMultiFilter {

	/**
	 * Added at most once per document, when the suffix condition holds.
	 */
	protected final int adjustValue;
	
	public WeightAdjustSuffixMatchDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue, boolean conditionAll) throws NxException {
		super(service, charValue, bulkFactor, conditionAll);
		this.adjustValue = adjustValue;
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustSuffixMatchDocumentMultiFilter", "[ERROR] filter documents", "Unsupported method.");
	}

	/**
	 * A document is adjusted once if any filter value is a suffix of any of its slots.
	 */
	@Override
	public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
	
		if (conditionAll) {
			return filterWithWeightConditionAll(docs, weights, from, to);
		}
		
		// docs[from ~ to] are going to be included in the next stage
		getBulk(docs, from, to, buffer);
		
		int bufferPos = 0;
		for (int i = from; i < to; i++) {
			
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			
			for (int v = 0; v < nValue; v++) {
				
				byte[] currentValue = value[v];
				int currentLength = currentValue.length;
				boolean found = false;
				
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
					// A value longer than the slot's value cannot be its suffix; skipping it also
					// keeps bias from going negative.
					if (currentLength > singleFieldBytePrecision + reduceSize) {
						continue;
					}
					
					int j = 0;
					// Aligns the value to the slot's unpadded end: precision 8, two blank bytes and
					// length 3 give bias 3, so slot bytes 3 to 5 are compared.
					int bias = singleFieldBytePrecision + reduceSize - currentLength;
					for (; j < currentLength; j++) {
						if (buffer[bufferPos + nv * singleFieldBytePrecision + bias + j] != currentValue[j]) {
							break;
						}
					}
					
					// An early break leaves j short of currentLength, meaning this slot
					// mismatched.
					if (j != currentLength) {
						continue;
					}
					
					found = true;
					break;
				}

				if (found) {
					weights[i] += adjustValue;
					break;
				}				
			}
			// Advance past all slots even after a match, or the next count would be misread.
			bufferPos += nVal * singleFieldBytePrecision;
			
		}
		
		return to - from;			
	}
	
	/**
	 * A document is adjusted only if every filter value is a suffix of some slot.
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
				
				found = found && subFound;
				
				if (!found) {
					break;
				}
			}
			
			// v reaches nValue only when no value failed; with no filter values the document is
			// adjusted.
			if (found && v == nValue) {
				weights[i] += adjustValue;
			}

			bufferPos += nVal * singleFieldBytePrecision;			
		}
		
		return to - from;		
	}
}
