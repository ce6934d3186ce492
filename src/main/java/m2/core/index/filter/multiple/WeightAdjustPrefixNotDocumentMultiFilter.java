/*
 * Raises the weight of documents in which no field value starts with the filter values, and keeps
 * every document. After getBulk fills the shared buffer for docs[from..to), each weight method
 * reads one record per document: a two-byte count followed by fixed-width slots. It checks each
 * filter value against the leading bytes of every slot. filterWithWeight rewards a document when
 * no value is a prefix of any slot. With conditionAll it defers to filterWithWeightConditionAll,
 * which rewards a document when at least one value is a prefix of none of its slots.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

// NOTE 
// adjust weight per negative filters
// all value readings are bulk reads
public class WeightAdjustPrefixNotDocumentMultiFilter extends PrefixMatchDocumentMultiFilter {

	protected final int adjustValue;
	
	public WeightAdjustPrefixNotDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue, boolean conditionAll) throws NxException {
		super(service, charValue, bulkFactor, conditionAll);
		this.adjustValue = adjustValue;
	}
	
	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustPrefixNotDocumentMultiFilter", "[ERROR] filter documents", "Unsupported method.");
	}

	@Override
	public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		if(conditionAll) return filterWithWeightConditionAll(docs,weights,from,to);

		// docs[from ~ to] are going to be included in the next stage
		getBulk(docs, from, to, buffer);
		
		int bufferPos = 0;
		for (int i = from; i < to; i++) {
			
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			
			// Becomes true once some value is a prefix of some slot, which ends the value loop; a
			// document with no slots leaves it false and is rewarded.
			boolean found = false;
			boolean subFound = false;
			
			int v = 0;
			for (; v < nValue; v++) {
				
				byte[] currentValue = value[v];
				subFound = false;
				
				for (int nv = 0; nv < nVal; nv++) {

					int currentLength = currentValue.length;
					// Values longer than the slot width are never prefixes, so they can never
					// block the adjustment.
					if (currentLength > singleFieldBytePrecision) {
						continue;
					}
					
					// Slot bytes A B C and value A B give j 2 and a match; value B A stops at j 0.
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

				found = found || subFound;
				if (found) {
					break;
				}				
			}
			
			if (!found) {
				// NOT filter: subFound false means found false
				weights[i] += adjustValue;
			}
			
			// Advances by the full slot count even after an early break, so the next record's
			// count is read at the right offset.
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
			
			// Falls to false at the first value that prefixes none of the slots; with values A and
			// B and slots starting only with A, it ends false and the document is rewarded.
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
					// NOT filter: subFound false means found false
					break;
				}				
			}
			
			// A document counts as excluded only when every value was a prefix; any missing value
			// earns the adjustment.
			if (!found) {
				// NOT filter: subFound false means found false
				weights[i] += adjustValue;
			}
			
			bufferPos += nVal * singleFieldBytePrecision;
		}
		
		return to - from;
	}
}
