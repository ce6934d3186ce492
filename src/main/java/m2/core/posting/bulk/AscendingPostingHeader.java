/*
 * Reads the front of one posting record in a run: the ID count, last ID, byte length and first ID.
 * vlen is then reduced by the first ID's vbyte size, so it covers only the deltas that follow.
 */
package m2.core.posting.bulk;

import aiur.forge.util.ByteUtil;
import aiur.forge.util.vector.VectorReader;

import java.io.IOException;

public class AscendingPostingHeader {
	public int plen;
	public int vlen;
	public int last;
	public int first;

	public void readFrom(VectorReader reader) throws IOException {
		this.plen = reader.readVbInt();
		this.last = reader.readVbInt();
		this.vlen = reader.readVbInt();
		this.first = reader.readVbInt();
		this.vlen -= ByteUtil.checkVbLengthInt(this.first);
		assert((this.plen > 0 && first >= 0 && vlen >= 0)) : plen + "," + first + "," + last + "," + vlen;
		assert( ( this.plen == 1 && this.first == this.last) ||
				( this.plen > 1 && this.first < this.last) ) : plen + "," + first + "," + last + "," + vlen;
		
	}
}
