/*
 * Adds no members to BulkRunMerger; it only tags merger implementations by type.
 */
package m2.core.structure.btree.bulk;

public interface OutFileBulkRunMerger
	extends
		BulkRunMerger {

}
