/*
 * Raises the weight of documents whose numeric field values fall in the filter's ranges, and keeps
 * every document. After getBulk fills the shared buffer for docs[from..to), each weight method
 * reads one record per document: a two-byte count, then fixed-width slots. It decodes each slot to
 * an int and tests it against the range pairs value1[v]..value2[v]. filterWithWeight rewards a
 * document with a value in any range. With conditionAll it defers to filterWithWeightConditionAll,
 * which requires every range to hold some value.
 */
package m2.core.index.filter.multiple;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.index.filter.FilterInfoService;

// NOTE 
// adjust weight per positive filters
// all value readings are bulk reads
public class WeightAdjustRangeDocumentMultiFilter extends RangeDocumentMultiFilter {

	protected final int adjustValue;
	
	public WeightAdjustRangeDocumentMultiFilter(FilterInfoService service, char[][] charValue, int bulkFactor, int adjustValue, boolean conditionAll) throws NxException {
		super(service, charValue, bulkFactor, conditionAll);
		this.adjustValue = adjustValue;
	}

	@Override
	public int filter(int[] docs, int from, int to) throws NxException {
		throw new NxException("WeightAdjustRangeDocumentMultiFilter", "[ERROR] filter documents", "Unsupported method.");
	}

	@Override
	public int filterWithWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		
		if (conditionAll) {
			return filterWithWeightConditionAll(docs, weights, from, to);
		}
		
		// docs[from ~ to] are going to be included in the next stage
		int bufferPos = 0;
		getBulk(docs, from, to, buffer);
		
		for (int i = from; i < to; i++) {
			
			int nVal = VectorUtil.readShortInt(buffer, bufferPos);
			bufferPos += 2;
			
			for (int v = 0; v < nValue; v++) {
				boolean found = false;
				
				for (int nv = 0; nv < nVal; nv++) {
					// Start of slot nv within the current record, just past its two-byte count.
					int cp = bufferPos + nv * singleFieldBytePrecision;
					int intValue = baseField.fromByteToInt(buffer, cp, singleFieldBytePrecision);

					// Both bounds are inclusive: with range 10 to 20, slot values 10 and 20 match
					// but 21 does not.
					if ((intValue >= value1[v]) && (intValue <= value2[v])) {
						found = true;
						break;
					}
				}
				
				if (found) {
					// The break after the adjustment keeps a document from gaining weight once per
					// matching range.
					weights[i] += adjustValue;
					break;
				}
			}
			
			// next document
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
			// This loop has no early exit; found stays false after the first empty range, so the
			// result is unchanged, but every range is still checked.
			for (; v < nValue; v++) {
				
				subFound = false;
				
				for (int nv = 0; nv < nVal; nv++) {
					
					int cp = bufferPos + nv * singleFieldBytePrecision; 
					int intValue = baseField.fromByteToInt(buffer, cp, singleFieldBytePrecision);
					
					if ((intValue >= value1[v]) && (intValue <= value2[v])) {
						subFound = true;
						break;
					}
				}

				found = found && subFound;
				
			}
			
			// With no ranges, found stays true and every document is rewarded.
			if (found) {
				weights[i] += adjustValue;			
			}
		
			bufferPos += nVal * singleFieldBytePrecision;
		}
		
		
		return to - from;
		
	}
}
