/*
 * Takes groups of readers with equal keys during a merge and reports the bytes written.
 */
package m2.core.structure.btree.bulk;

import aiur.nexus.common.NxException;

public interface BulkRunMerger
{
    long wrote();
    void writeEntry(int chunkCount, BulkRunReader[] chunk) throws NxException;
    void finish() throws NxException;
}
