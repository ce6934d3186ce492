/*
 * Rank element that also copies a byte range into its own buffer.
 */
package m2.core.search.ranker;

public final class RankElementWithData extends RankElement {
	public byte[] data;
	public int dataLength;

	public void init(final int inId, final int inWeight, final byte[] inData, final int offset, final int length) {
		super.init(inId, inWeight);
		// Reallocates only when length exceeds the previous length, so data may be longer; read
		// just dataLength bytes.
		if (dataLength < length) {
			data = new byte[length];
		}
		dataLength = length;
		for(int i = 0; i < length; i++) {
			data[i] = inData[offset+i];
		}
	}
}
