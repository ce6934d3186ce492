/*
 * Raises the weight of documents in which some field value starts with a filter value, and keeps
 * every document. After getBulk fills the shared buffer for docs[from..to), each weight method
 * reads one record per document: a two-byte count, then that many fixed-width slots. For each slot
 * it compares a filter value byte by byte against the slot's leading bytes. filterWithWeight
 * rewards a document when any value is a prefix of any slot. With conditionAll it defers to
 * filterWithWeightConditionAll, which requires every value to be a prefix of some slot.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

// NOTE 
// adjust weight per positive filters
// all value readings are bulk reads
public class WeightAdjustPrefixMatchDocumentMultiFilter extends PrefixMatchDocumentMultiFilter {

	protected final int adjustValue;
	
	public WeightAdjustPrefixMatchDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue, boolean conditionAll) throws NxException {
		super(service, charValue, bulkFactor, conditionAll);
		this.adjustValue = adjustValue;
	}
	
	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustPrefixMatchDocumentMultiFilter", "[ERROR] filter documents", "Unsupported method.");
	}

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
				
				boolean found = false;
				
				for (int nv = 0; nv < nVal; nv++) {

					// A value longer than a slot can never be its prefix, so that slot is skipped
					// instead of being read past its end.
					int currentLength = currentValue.length;
					if (currentLength > singleFieldBytePrecision) {
						continue;
					}
					
					// NEED TO ACCELERATE offset is always zero 
					// use VectorUtil.indexOf(offset)
					int j = 0;
					// Slot bytes A B C D and value A B match with j reaching 2; value A X stops at
					// j 1.
					for (; j < currentLength; j++) {
						if (buffer[bufferPos + nv * singleFieldBytePrecision + j] != currentValue[j]) {
							break;
						}
					}
					// j short of currentLength means a mismatch occurred, so the next slot is
					// tried.
					if (j != currentLength) {
						continue;
					}
					
					found = true;
					break;
				}

				if (found) {
					// The break keeps the adjustment to once per document, however many values
					// match.
					weights[i] += adjustValue;
					break;
				}				
			}
			// Always advances past all nVal slots so the next iteration reads the next document's
			// count.
			bufferPos += nVal * singleFieldBytePrecision;
			
		}
		
		return to - from;		
	}
	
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
				subFound = false;
				
				byte[] currentValue = value[v];
				
				for (int nv = 0; nv < nVal; nv++) {

					int currentLength = currentValue.length;
					if (currentLength > singleFieldBytePrecision) {
						continue;
					}
					
					int j = 0;
					for (; j < currentLength; j++) {
						if (buffer[bufferPos + nv * singleFieldBytePrecision + j] != currentValue[j]) {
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
			
			// v equals nValue whenever found stayed true; with no filter values both hold and
			// every document is rewarded.
			if (found && v == nValue) {
				weights[i] += adjustValue;
			}

			bufferPos += nVal * singleFieldBytePrecision;			
		}
				
		return to - from;
	}
}
