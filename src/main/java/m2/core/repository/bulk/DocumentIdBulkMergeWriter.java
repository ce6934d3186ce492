/*
 * Used in partial merges of id runs: when several runs hold the same key, it logs how many there
 * are, reads and drops the extra int values, and writes only the first reader's value.
 */
package m2.core.repository.bulk;

import java.io.IOException;

import m2.core.structure.btree.bulk.BulkRunReader;
import m2.core.structure.btree.bulk.MergingBulkRunWriter;

public class DocumentIdBulkMergeWriter extends MergingBulkRunWriter {
	public DocumentIdBulkMergeWriter() {
	}
	
	@Override
	protected void mergeAndWrite(int readerCount,BulkRunReader[] readers) throws IOException {
		if(readerCount!=1) {
			System.out.println(readerCount+" keys are found at a document.");
			for(int i=1;i<readerCount;i++) {
				readers[i].readInt();
			}
		}
		this.writeInt(readers[0].readInt());
	}
}
