/*
 * A merger that doMerge first initializes with the file, merge range, block size and free-block
 * list.
 */
package m2.core.structure.btree.bulk;

import aiur.forge.io.VirtualRandomAccessFile;

import java.util.List;

public interface InFileBulkRunMerger extends BulkRunMerger
{
    void init(VirtualRandomAccessFile file, long startOffset, long endOffset, int blockSize, List freeBlock);
}
