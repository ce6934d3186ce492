/*
 * Writes the current contents of an id map as one sorted run: each entry is a key header followed
 * by its 4-byte int document number. The entries are taken in the order orderedList returns them.
 * Entry count and size come straight from the map.
 */
package m2.core.repository.bulk;

import aiur.forge.util.ByteUtil;
import aiur.nexus.common.NxException;

import java.io.IOException;

import m2.core.structure.ByteKeyIntValue;
import m2.core.structure.ConcurrentByteKeySet;
import m2.core.structure.btree.bulk.BulkRunHeader;
import m2.core.structure.btree.bulk.BulkRunWriter;

public class DocumentIdBulkWriter extends BulkRunWriter {
	private final ConcurrentByteKeySet map;
	
	public DocumentIdBulkWriter(ConcurrentByteKeySet map) {
		this.map=map;
	}

	@Override
	public int nEntry() {
		return this.map.size();
	}
	
	@Override
	public int approximateSize() {
		return this.map.approximateSize();
	}

	@Override
	protected void writeAllEntry() throws NxException {
		ByteKeyIntValue[] entry=this.map.orderedList();
		int nEntry=entry.length;
		// The ordered list must have exactly as many entries as the map reports; a map that
		// changes while the run is written would break this.
		assert nEntry==nEntry() : nEntry+","+nEntry();
		try {
			for(int i=0;i<nEntry;i++) {
				byte[] key=entry[i].getKey();
				BulkRunHeader.writeKey(this.out, key, 0, key.length);
				ByteUtil.writeInt(this.out, entry[i].getValue());
			}
		} catch(IOException e) {
            throw new NxException("DocumentIdBulkWriter", "[ERROR] write all entries",
                    "Cannot write entries ID map : " + this.out, e);
		}
	}
}
