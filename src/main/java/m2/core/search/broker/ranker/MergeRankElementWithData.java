/*
 * Adds a sort-key byte buffer to a ranked hit, with dataLength marking how much of the buffer is
 * in use.
 */
package m2.core.search.broker.ranker;

public final class MergeRankElementWithData extends MergeRankElement {
  public byte[] data;
  public int dataLength;

  public void init(int collPos, int inId, int inWeight, final byte[] inData, int offset,
      int length) {
    super.init(collPos, inId, inWeight);
    // The buffer is reused when the new key is no longer than the previous one and is regrown only
    // otherwise; a zero length can leave data null.
    if (dataLength < length) {
      data = new byte[length];
    }
    
    dataLength = length;
    for (int i = 0; i < length; i++) {
      data[i] = inData[offset + i];
    }
  }

}
