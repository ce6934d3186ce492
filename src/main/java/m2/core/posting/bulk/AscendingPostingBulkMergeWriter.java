/*
 * Merges one key's posting records from several runs into a single record without decoding their
 * deltas. It sums the counts, takes the last ID from the final run, and rewrites only the
 * junctions. It writes the first run's first ID, then for each later run the gap from the previous
 * run's last ID, each followed by that run's raw delta bytes copied in 4096-byte chunks.
 */
package m2.core.posting.bulk;

import aiur.forge.util.ByteUtil;

import java.io.IOException;

import m2.core.structure.btree.bulk.BulkRunReader;
import m2.core.structure.btree.bulk.MergingBulkRunWriter;

public class AscendingPostingBulkMergeWriter extends MergingBulkRunWriter {

	private AscendingPostingHeader[] headers;
	
	public AscendingPostingBulkMergeWriter() {
		this.headers = new AscendingPostingHeader[0];
		ensureHeaderCapacity(16);
	}

	private void ensureHeaderCapacity(int n) {
		if (headers.length < n) {
			headers = new AscendingPostingHeader[n];
			for (int i = 0; i < n; i++) {
				headers[i] = new AscendingPostingHeader();
			}
		}
	}

	@Override
	protected void mergeAndWrite(int nReader, BulkRunReader[] readers) throws IOException {
		assert(nReader > 0 && nReader <= readers.length) : nReader + "," + readers.length;
		ensureHeaderCapacity(nReader);
		for (int i = 0; i < nReader; i++) {
			headers[i].readFrom(readers[i]);
		}
		
		int last = headers[nReader - 1].last;
		int plen = 0;
		int vlen = 0;
		for (int i = 0; i < nReader; i++) {
			plen += headers[i].plen;
			vlen += headers[i].vlen;
			if (i == 0) {
				vlen += ByteUtil.checkVbLengthInt(headers[i].first);
			} else {
				int one = headers[i - 1].last;
				int next = headers[i].first;
				assert(one < next) : one + "," + next;
				// A junction is stored like any delta, as gap minus one, so a previous last ID of
				// 9 and a next first ID of 12 become 2. vlen adds this size, and the first ID's
				// size for run 0, because the header's readFrom removed the first ID's size from
				// each vlen.
				vlen += ByteUtil.checkVbLengthInt(next - one - 1);
			}
		}

		writeVbInt(plen);
		writeVbInt(last);
		writeVbInt(vlen);
		
		byte[] transferBuffer = new byte[4096];
		for (int i = 0; i < nReader; i++) {
			if (i == 0) {
				writeVbInt(headers[i].first);
			} else {
				int one = headers[i - 1].last;
				int next = headers[i].first;
				writeVbInt(next - one - 1);
			}
			int size;
			for (int left = headers[i].vlen; left > 0; left -= size) {
				size = (left < transferBuffer.length) ? left : transferBuffer.length;
				readers[i].read(transferBuffer, 0, size);
				write(transferBuffer, 0, size);
			}
		}
	}
}
