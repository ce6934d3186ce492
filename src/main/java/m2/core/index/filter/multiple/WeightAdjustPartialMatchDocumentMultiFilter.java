/*
 * Raises the weight of documents whose multi-valued field partially matches the filter values, and
 * keeps every document. After getBulk fills the shared buffer for docs[from..to), each weight
 * method reads one record per document: a two-byte value count, then that many fixed-width slots,
 * each tested with indexOf. filterWithWeight rewards a document that matches any filter value.
 * When conditionAll is set it hands off to filterWithWeightConditionAll, which rewards only
 * documents that match all of them.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

// NOTE 
// adjust weight per positive filters
// all value readings are bulk reads
public class WeightAdjustPartialMatchDocumentMultiFilter extends PartialMatchDocumentMultiFilter {

	/**
	 * Amount added to weights[i] for a rewarded document; it is added at most once per document
	 * per call.
	 */
	protected final int adjustValue;
	
	public WeightAdjustPartialMatchDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue, boolean conditionAll) throws NxException {
		super(service, charValue, bulkFactor, conditionAll);
		this.adjustValue = adjustValue;
	}
	
	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustPartialMatchDocumentMultiFilter", "[ERROR] filter documents", "Unsupported method.");	}

	@Override
	public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		
		if (conditionAll) {
			return filterWithWeightConditionAll(docs, weights, from, to);
		}
		
		// docs[from ~ to] are going to be included in the next stage
		getBulk(docs, from, to, buffer);
		
		int bufferPos = 0;
		for (int i = from; i < to; i++) {
			
			// Record layout: with precision 4 and nVal 2, this record spans 2 + 2*4 = 10 bytes, so
			// the next count starts 10 bytes later.
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			
			for (int v = 0; v < nValue; v++) {
				
				byte[] currentValue = value[v];
				
				boolean found = false;
				for (int nv = 0; nv < nVal; nv++) {
				
					if (indexOf(buffer, bufferPos + nv * singleFieldBytePrecision, singleFieldBytePrecision, currentValue) >= 0) {
						found = true;
						break;						
					}					
				}
				
				// The break stops a document that matches several values from being rewarded more
				// than once.
				if (found) {
					weights[i] += adjustValue;
					break;
				}				
			}
			bufferPos += nVal * singleFieldBytePrecision;			
		}

		// No document is dropped, so the count returned is always the whole range.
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

			// With no filter values the loop never runs, found stays true and v is 0, so every
			// document is rewarded.
			if (found && v == nValue) {
				weights[i] += adjustValue;
			}
			bufferPos += nVal * singleFieldBytePrecision;
		}
		
		
		return to - from;		
	}
}
