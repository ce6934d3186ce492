package m2.context.database.entity;

/**
 * What one collection job did: the documents inserted, updated and deleted, and the kind of index
 * job (F full, A documents added, D documents deleted, U update, I incremental) that picks the
 * post-index script.
 */
public class CollectionStatus {
	private final String collectionID;
	private char indexType;
	private int totalSize;
	private int insertSize;
	private int updateSize;
	private int deleteSize;
	private int totalDeleteSize;

	public CollectionStatus(String collectionID) {
		this.collectionID = collectionID;
	}

	public String getCollectionID() {
		return collectionID;
	}

	public char getIndexType() {
		return indexType;
	}

	public void setIndexType(char indexType) {
		this.indexType = indexType;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public void setInsertSize(int insertSize) {
		this.insertSize = insertSize;
	}

	public void setUpdateSize(int updateSize) {
		this.updateSize = updateSize;
	}

	public void setDeleteSize(int deleteSize) {
		this.deleteSize = deleteSize;
	}

	public void setTotalDeleteSize(int totalDeleteSize) {
		this.totalDeleteSize = totalDeleteSize;
	}

	public String toString() {
		return "[" + collectionID + "] type = " + (indexType == 0 ? '-' : indexType) + ", inserted = " + insertSize
				+ ", updated = " + updateSize + ", deleted = " + deleteSize + " (total deleted = "
				+ totalDeleteSize + "), indexed = " + totalSize;
	}
}
