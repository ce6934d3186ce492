/*
 * Raises the weight of documents whose multi-valued field does not partially match the filter
 * values, and keeps every document. After getBulk fills the shared buffer for docs[from..to), each
 * weight method reads one record per document (a two-byte count, then that many fixed-width
 * slots). It tests each filter value with indexOf against every slot and adds adjustValue when the
 * test fails. filterWithWeight rewards documents that match none of the values. With conditionAll
 * it defers to filterWithWeightConditionAll, which rewards any document missing at least one
 * value.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

// NOTE 
// adjust weight per negative filters
// all value readings are bulk reads
public class WeightAdjustPartialNotDocumentMultiFilter extends PartialMatchDocumentMultiFilter {

	protected final int adjustValue;
	
	public WeightAdjustPartialNotDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, 
			int adjustValue, boolean conditionAll) throws NxException {
		super(service, charValue, bulkFactor, conditionAll);
		this.adjustValue = adjustValue;
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustPartialNotDocumentMultiFilter", "[ERROR] filter documents", "Unsupported method.");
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
			
			// Turns true as soon as any value is found in any slot, and that ends the value loop;
			// a document with zero values keeps it false and is always rewarded.
			boolean found = false;
			
			boolean subFound = false;
			for (int v = 0; v < nValue; v++) {
				
				byte[] currentValue = value[v];
				subFound = false;
				for (int nv = 0; nv < nVal; nv++) {
				
					if (indexOf(buffer, bufferPos + nv * singleFieldBytePrecision, singleFieldBytePrecision, currentValue) >= 0) {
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
				// NOT filter: subFound false means found false
				weights[i] += adjustValue;
			}
			
			// The slots must be skipped even when the loop broke early, or the next document's
			// count would be read from slot bytes.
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
			
			// Drops to false at the first filter value absent from every slot; values A and B
			// against slots holding only A leave it false, so that document is rewarded.
			boolean found = true;
			
			boolean subFound = false;
			for (int v = 0; v < nValue; v++) {
				
				byte[] currentValue = value[v];
				subFound = false;
				for (int nv = 0; nv < nVal; nv++) {
				
					if (indexOf(buffer, bufferPos + nv * singleFieldBytePrecision, singleFieldBytePrecision, currentValue) >= 0) {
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
				// NOT filter: subFound false means found false
				weights[i] += adjustValue;
			}
			
			bufferPos += nVal * singleFieldBytePrecision;
		}
		
		return to - from;
	}
}
