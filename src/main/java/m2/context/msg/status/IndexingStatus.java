package m2.context.msg.status;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import m2.context.common.ContextException;

/**
 * The progress of one collection's job: the phase (2 collecting from the database, 3 building the
 * repository, 4 indexing), the documents done in it and when it was last reported. One instance a
 * collection. The *AndCheckCancel methods are where a job stops once its collection's work is
 * cancelled; nothing cancels a job yet, so they never throw.
 */
public class IndexingStatus {
	private static final ConcurrentMap<String, IndexingStatus> STATUS = new ConcurrentHashMap<String, IndexingStatus>();

	private final String collectionID;
	private int phase;
	private int count;
	private long time;

	private IndexingStatus(String collectionID) {
		this.collectionID = collectionID;
	}

	public static IndexingStatus getInstance(String collectionID) {
		return STATUS.computeIfAbsent(collectionID, IndexingStatus::new);
	}

	public synchronized void set(int phase, int count, long time) {
		this.phase = phase;
		this.count = count;
		this.time = time;
	}

	public synchronized void setAndCheckCancel(int phase, int count, long time) throws ContextException {
		set(phase, count, time);
	}

	/**
	 * Adds to the count of the phase; a new phase starts from the given count.
	 */
	public synchronized void addAndCheckCancel(int phase, int count, long time) throws ContextException {
		set(phase, this.phase == phase ? this.count + count : count, time);
	}

	public synchronized String toString() {
		return "[" + collectionID + "] phase = " + phase + ", count = " + count + ", at " + time;
	}
}
