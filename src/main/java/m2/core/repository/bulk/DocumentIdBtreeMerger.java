/*
 * Final-merge stage that turns sorted runs of id-key and 4-byte document-number pairs into a
 * B-tree file, built with BTreeBulkBuilder. The run manager calls writeEntry once for each
 * distinct key, in key order, with the readers that currently hold that key. After the last entry,
 * finish closes the tree.
 */
package m2.core.repository.bulk;

import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.WritableByteVector;
import aiur.nexus.common.NxException;

import java.io.IOException;

import m2.core.structure.btree.BTreeBulkBuilder;
import m2.core.structure.btree.bulk.BulkRunReader;
import m2.core.structure.btree.bulk.OutFileBulkRunMerger;

public class DocumentIdBtreeMerger implements OutFileBulkRunMerger {
	private final String prefix;
	private final WritableByteVector dataPtr;
	private final BTreeBulkBuilder btree;
	private final int dataSizeLimit;
	
	/**
	 * Each value is one int, Integer.SIZE/8 = 4 bytes.
	 */
	private static final int VALUE_SIZE=Integer.SIZE/8;
	private final byte[] valueBuffer=new byte[VALUE_SIZE];
	
	public DocumentIdBtreeMerger(String prefix,int pagesize,float fill_factor) throws NxException {
		this.prefix=prefix;
		
		try {
			this.btree=new BTreeBulkBuilder(prefix, pagesize, fill_factor);
		} catch(NxException e) {
            throw new NxException("DocumentIdBtreeMerger", "[ERROR] initialize DocumentIdBtreeMerger",
                    "Cannot create DocumentIdBtreeMerger instance : " + prefix + ", pagesize = "
                    + pagesize + ", fill_factor = " + fill_factor, e);
		}
		this.dataPtr=new WritableByteVector();
		
		this.dataSizeLimit=this.btree.dataSizeLimit();
	}
	
	public long wrote() {
		return this.btree.size();
	}
	
	public void writeEntry(int readerCount,BulkRunReader[] readers) throws NxException {
		if(readerCount!=1) {
			// duplicated keys: consume and discard the extra values, keep the first reader's
			try {
				for(int i=1;i<readerCount;i++) {
					readers[i].read(this.valueBuffer);
					readers[i].done();
				}
			} catch(IOException e) {
                throw new NxException("DocumentIdBtreeMerger", "[ERROR] write entry",
                        "Cannot read to valueBuffer.", e);
			}
		}
		ByteVector key=readers[0].getCurrentKey();
		try {
			readers[0].read(this.valueBuffer);
			readers[0].done();
		} catch(IOException e) {
			throw new NxException("DocumentIdBtreeMerger", "[ERROR] write entry",
                    "Cannot read to valueBuffer.", e);
		}
		// Requires the key to start at offset 0 of its vector.
		assert key.start==0 : key.start;
		try {
			// insert reserves VALUE_SIZE bytes for the key and exposes them through dataPtr. The
			// pointer is moved back to its start so the 4 value bytes land at the beginning of
			// that slot.
			this.btree.insert(key.vector,key.start,key.length,VALUE_SIZE,this.dataPtr);
			this.dataPtr.position(this.dataPtr.start);
			this.dataPtr.write(this.valueBuffer);
		} catch(NxException e) {
            throw new NxException("DocumentIdBtreeMerger", "[ERROR] write entry",
                    "Cannot create new key : " + this.prefix, e);
		}
	}

	public void finish() throws NxException {
		try {
			this.btree.close();
		} catch(NxException e) {
			throw new NxException("DocumentIdBtreeMerger", "[ERROR] close DocumentIdBtreeMerger",
                    "An Exception is occurred during closing DocumentIdBtreeMerger : " + this.prefix, e);
		}
	}
}
