/*
 * Records one repository change period: its start and end times, the range of document ids added,
 * and the lists of updated and deleted document ids. readFrom and writeTo use the same field
 * order, two longs, two ints then two IntLists, so a written record reads back unchanged; the
 * provider methods turn the stored ids into document iterators over a repository file.
 */
package m2.core.repository.timestamp;

import aiur.forge.util.ByteUtil;
import aiur.nexus.common.NxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import m2.core.repository.RepositoryFile;
import m2.core.repository.provider.DirectDocumentProvider;
import m2.core.repository.provider.DirectSequencialDocumentProvider;
import m2.core.repository.provider.DocumentProvider;
import m2.core.repository.provider.SequencialDocumentProvider;
import m2.core.structure.IntList;

public class RepositoryTimestamp {
	public long startTime;
	public long endTime;
	public int addStartDocId;
	public int addEndDocId;
	public IntList updatedDocs;
	public IntList deletedDocs;

	public RepositoryTimestamp() {
	}

	public RepositoryTimestamp(long startTime, long endTime, int addStartDocId, int addEndDocId, IntList updatedDocs,
			IntList deletedDocs) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.addStartDocId = addStartDocId;
		this.addEndDocId = addEndDocId;
		this.updatedDocs = updatedDocs;
		this.deletedDocs = deletedDocs;
	}

	public static RepositoryTimestamp readFrom(InputStream in) throws NxException {
		try {
			long startTime = ByteUtil.readLong(in);
			long endTime = ByteUtil.readLong(in);
			int addStartDocId = ByteUtil.readInt(in);
			int addEndDocId = ByteUtil.readInt(in);
			IntList updatedDocs = IntList.readFrom(in);
			IntList deletedDocs = IntList.readFrom(in);
			return new RepositoryTimestamp(startTime, endTime, addStartDocId, addEndDocId, updatedDocs, deletedDocs);
		} catch (IOException e) {
			throw new NxException("RepositoryTimestamp", "[ERROR] read RepositoryTimestamp",
					"Cannot read RepositoryTimestamp.", e);
		}
	}

	/**
	 * Yields addEndDocId - addStartDocId documents starting at addStartDocId; for example 100 and
	 * 105 give ids 100 to 104.
	 */
	public SequencialDocumentProvider getAddedDocumentProvider(RepositoryFile repository) {
		return new DirectSequencialDocumentProvider(repository, addStartDocId, addEndDocId);
	}

	/**
	 * Iterates the updated ids in stored list order; deleted ids are not consulted here.
	 */
	public DocumentProvider getUpdatedDocumentProvider(RepositoryFile repository) {
		return new DirectDocumentProvider(repository, updatedDocs);
	}

	/**
	 * The field order here must match readFrom exactly, or later records read back misaligned.
	 */
	public void writeTo(OutputStream out) throws NxException {
		try {
			ByteUtil.writeLong(out, startTime);
			ByteUtil.writeLong(out, endTime);
			ByteUtil.writeInt(out, addStartDocId);
			ByteUtil.writeInt(out, addEndDocId);
			updatedDocs.writeTo(out);
			deletedDocs.writeTo(out);
		} catch (IOException e) {
			throw new NxException("RepositoryTimestamp", "[ERROR] write RepositoryTimestamp",
					"Cannot write RepositoryTimestamp.", e);
		}
	}

	/**
	 * Times are printed as Date values in the default time zone.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[startTime = " + new Date(startTime) + "]\n");
		sb.append("[endTime = " + new Date(endTime) + "]\n");
		sb.append("[addStartDocId = " + addStartDocId + "]\n");
		sb.append("[addEndDocId = " + addEndDocId + "]\n");
		sb.append("[updatedDocs]\n" + updatedDocs + "\n");
		sb.append("[deletedDocs]\n" + deletedDocs + "\n");
		return sb.toString();
	}

}
