/*
 * Implements an external sort: sorted runs are appended to one file, then merged. Each writeRun
 * call pads its run with zeros to a 1 MiB boundary and records it as a level-1 RunInfo, in file
 * order. doPartialMerge merges the newest 16 runs of equal level into one run a level higher, and
 * repeats while that creates another such group. doFinalMerge merges every recorded run. Both go
 * through doMerge, which streams each run with a BulkRunReader, takes keys from a heap and hands
 * each group of equal keys to the caller's BulkRunMerger.
 */
package m2.core.structure.btree.bulk;

import aiur.forge.io.VirtualFileOutputStream;
import aiur.forge.io.VirtualRandomAccessFile;
import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import m2.core.util.container.AscendingFixedSizeHeap;
import m2.core.util.container.FixedSizeHeap;

public class BulkRunManager
{
    /**
     * Runs are padded to blocks of this many bytes and read in such blocks, so every run starts
     * and ends on a block boundary.
     */
    private static final int MERGE_FILEBLOCK_SIZE = 1024 * 1024;
    /**
     * Number of trailing runs of the same level that makes evaluateMergeScope report a merge
     * range.
     */
    private static final int MERGE_ENABLE_SIZE = 16;
    private final int mergeBlockSize, mergeEnableSize;
    private final String prefix;
    /**
     * Runs in file order; each entry holds a start offset, a byte size and a merge level.
     */
    private final List<RunInfo> runInfo;
    
    public BulkRunManager(String prefix) throws NxException
    {
        this.prefix = prefix;
        this.mergeBlockSize = MERGE_FILEBLOCK_SIZE;
        this.mergeEnableSize = MERGE_ENABLE_SIZE;
        this.runInfo = new ArrayList<RunInfo>();
        try {
            // Opening and closing a non-appending stream here makes an IOException on the prefix
            // path surface as NxException when the manager is constructed.
            VirtualFileOutputStream out = new VirtualFileOutputStream(prefix, false);
            out.close();
        } catch (IOException e) {
            throw new NxException("BulkRunManager",
                                  "[ERROR] initialize BulkRunManager", 
                                  "Cannot create BulkRunManager instance : " + prefix +
                                  ", mergeBlockSize = " + mergeBlockSize + 
                                  ", mergeEnableSize = " + mergeEnableSize, 
                                  e);
        }
    }
    
    public void deleteAllFile() throws IOException
    {
        VirtualRandomAccessFile.removeSubFiles(prefix, 0);
    }
    
    public void writeRun(BulkRunWriter writer) throws NxException
    {
        try {
            // Opened in append mode, so the run follows all earlier runs and its start is the
            // stream position read below.
            VirtualFileOutputStream out = new VirtualFileOutputStream(prefix, true);
            long writeFrom, writeTo;
            try {
            // The writer needs its stream set before writeAll, which writes the header and then
            // the entries.
            writer.setOutputStream(out);
            
            writeFrom = out.position();
            writer.writeAll();
            writeTo = out.position();
            
            // Zero bytes needed to reach the next block boundary. With writeTo at 1,572,864 this
            // is (1,048,576 - 524,288) % 1,048,576 = 524,288; an already aligned writeTo gives
            // (1,048,576 - 0) % 1,048,576 = 0.
            long dummySize = (mergeBlockSize - (writeTo % mergeBlockSize)) % mergeBlockSize;
            while (dummySize-- > 0) {
                out.write(0);
            }
            writeTo = out.position();
            assert (writeTo % mergeBlockSize == 0) : 
                   writeTo + "," + mergeBlockSize;
            
            } finally {
                out.close();
            }
            
            // Recorded only after the stream has closed without error; a new run starts at level 1
            // and stores its padded size, so doMerge can assert block alignment.
            RunInfo currentRun = new RunInfo();
            currentRun.level = 1;
            currentRun.start = writeFrom;
            currentRun.size = writeTo - writeFrom;     
            runInfo.add(currentRun);
                
        } catch (IOException e) {
            throw new NxException("BulkRunManager",
                    "[ERROR] write block", 
                    "Cannot write temporary vocabulary block : " + prefix +
                    "vocabulary entry size  = " + writer.nEntry() + 
                    ", expected size = " + writer.approximateSize(), 
                    e);
        } catch (NxException e) {
            throw new NxException("BulkRunManager",
                    "[ERROR] write block", 
                    "Cannot write temporary vocabulary block : " + prefix +
                    "vocabulary entry size  = " + writer.nEntry() + 
                    ", expected size = " + writer.approximateSize(), 
                    e);
        }
    }
    
    // マージすべき範囲の開始位置を検索する。
    // 見つかったらその位置を返す。見つからなかったら-1を返す。
    private int evaluateMergeScope()
    {
        if (runInfo.size() == 0)
            return -1;
        
        int runEnd = runInfo.size() - 1;
        int currentMergingLevel = runInfo.get(runEnd).level;
        int count = 1;
        // Walks backwards from the newest run. For levels [2, 1×16] it counts the sixteen level-1
        // runs and returns index 1; if a different level comes first it returns -1.
        for (int i = runEnd - 1; i >= 0; i--) {
            RunInfo ri = runInfo.get(i);
            if (currentMergingLevel == ri.level) {
                count++;
                
                if (count >= mergeEnableSize) {
                    return i;
                }
            } else {
                return -1;
            }
        }
        
        return -1;
    }
    
    public void doPartialMerge(BulkRunMerger merger) throws NxException
    {
        int runStart = evaluateMergeScope();
        if (runStart < 0)
            return;
        
        int runEnd = runInfo.size() - 1;
        int currentMergingLevel = runInfo.get(runEnd).level;
        try {
            System.out.println("merging start=" + runStart + ", end=" + runEnd + ", level=" + currentMergingLevel);
            // The merged run is recorded at the first merged run's start offset, with the byte
            // count the merger reports.
            long wrote = doMerge(runStart, merger);
            // The merger must report a multiple of the block size, or later ranges lose their
            // alignment.
            assert (wrote % mergeBlockSize == 0) : wrote + "," + mergeBlockSize;

            RunInfo ri = new RunInfo();
            ri.start = runInfo.get(runStart).start;
            ri.size  = wrote;
            ri.level = currentMergingLevel + 1;
            
            // Removing from the highest index down keeps the lower indexes valid; the single
            // merged run then takes the group's place at the tail.
            for (int i = runEnd; i >= runStart; i--) {
                runInfo.remove(i);
            }
            runInfo.add(ri);
            
            // 再帰的にマージ可能なレベルをチェック
            doPartialMerge(merger);
            
        } catch (NxException e) {
            throw new NxException("BulkRunManager",
                    "[ERROR] partial merge", 
                    "Cannot merge partial chunks : " + prefix +
                    "runStart = " + runStart + 
                    ", runEnd = " + runEnd +
                    ", level = " + currentMergingLevel,
                    e);

        }
    }
    
    public void doFinalMerge(BulkRunMerger merger) throws NxException
    {
        try {
            System.out.println("merging start=0, end=" + (runInfo.size() - 1) + 
                               ", level=final");
            // runInfo is not updated afterwards, and the returned byte count is discarded.
            doMerge(0, merger);

        } catch (NxException e) {
            throw new NxException("BulkRunManager",
                    "[ERROR] final merge", 
                    "Cannot merge final chunks : " + prefix +
                    "runStart = " + 0 + 
                    ", runEnd = " + (runInfo.size() - 1), 
                    e);

        }
    }
    
    private long doMerge(int fromRun, BulkRunMerger merger) throws NxException
    {
        // The range always ends at the newest run; fromRun only chooses how far back it reaches.
        final int toRun = runInfo.size() - 1;
        assert (fromRun >= 0 && fromRun <= toRun) :
            fromRun + "," + toRun;
        
        try {
            VirtualRandomAccessFile f = new VirtualRandomAccessFile(prefix, false);
            try {
            
            int nRun = toRun - fromRun + 1;
            // Runs are contiguous and block aligned, so the range to merge spans from the first
            // run's start to the last run's end.
            long startOffset = runInfo.get(fromRun).start;
            long endOffset  = runInfo.get(toRun).start + runInfo.get(toRun).size;
            long mergeSize = endOffset - startOffset;
            assert (mergeSize % mergeBlockSize == 0) : 
                    mergeSize + "," + mergeBlockSize;
            
            // Holds at most one reader per run. The comparator orders readers by current key and
            // breaks ties by runId, which is the reader's index within this range.
            FixedSizeHeap<BulkRunReader> heap = 
                new AscendingFixedSizeHeap<BulkRunReader>(nRun, BulkRunReader.getComparator());
            // Every reader appends the number of each block it loads into memory, and this same
            // list is passed to an InFileBulkRunMerger.
            List<Integer> freeBlock = new ArrayList<Integer>();
            BulkRunReader reader[] = new BulkRunReader[nRun];
            for (int i = 0; i < nRun; i++) {
                RunInfo ri = runInfo.get(fromRun + i);
                reader[i] = new BulkRunReader(i, f, ri.start, ri.size, freeBlock, mergeBlockSize);
                // The constructor has already read the run header; next() loads the first key, so
                // a run with zero entries is never inserted.
                if (reader[i].next()) {
                    heap.insert(reader[i]);
                }
            }
            // The empty key marks that no group is open; term otherwise points at the key of the
            // reader that opened the current group.
            ByteVector firstKey = new ByteVector(new byte[0], 0, 0);
            ByteVector term = firstKey;
            BulkRunReader chunk[] = new BulkRunReader[nRun];
            int chunkCount = 0;
            if (merger instanceof InFileBulkRunMerger) {
                InFileBulkRunMerger inMerger = (InFileBulkRunMerger)merger;
                inMerger.init(f, startOffset, endOffset, mergeBlockSize, freeBlock);
            }

            while (heap.size() > 0) {
                // entryを集める
                while (heap.size() > 0) {
                    BulkRunReader top = heap.getTop();
                    ByteVector currentKey = top.getCurrentKey();
                    // Readers in chunk are not advanced until their group is flushed, so the
                    // reused key buffer that term points at keeps its value while later tops are
                    // compared.
                    if (term.equals(currentKey)) {
                        chunk[chunkCount++] = top;
                        heap.removeTop();
                        assert(chunkCount <= nRun) :
                            chunkCount + "," + nRun;                           
                    } else {
                        if (chunkCount > 0) {
                            // writeEntry must call done() on every reader in the chunk after
                            // reading its value; otherwise next() below throws IOException.
                            merger.writeEntry(chunkCount, chunk);
                            for (int i = 0; i < chunkCount; i++) {
                                if (chunk[i].next()) {
                                    heap.insert(chunk[i]);
                                }
                                chunk[i] = null;
                            }
                        }
                        
                        // The top is taken from the heap again because readers reinserted just
                        // above may now come before the one read before the flush.
                        top = heap.removeTop();
                        term = top.getCurrentKey();
                        chunkCount = 0;
                        chunk[chunkCount++] = top;
                        assert(chunkCount <= nRun) :
                            chunkCount + "," + nRun;                           
                    }
                }

                // 同じentryをwrite + next
                if (chunkCount > 0) {
                    // Reached when the heap empties while a group is still open. Example: runs A
                    // [a, c] and B [a, b] give writeEntry calls with {A, B} for a, {B} for b and
                    // {A} for c.
                    merger.writeEntry(chunkCount, chunk);
                    for (int i = 0; i < chunkCount; i++) {
                        if (chunk[i].next()) {
                            heap.insert(chunk[i]);
                        }
                        chunk[i] = null;
                    }
                    chunkCount = 0;
                    // Setting term back to the empty key makes the next top open a new group.
                    term = firstKey;
                }
            }
            for (int i = 0; i < nRun; i++) {
                // Each reader must have consumed all the entries its header announced.
                assert (!reader[i].next()) : "reader not empty : " + i;
                reader[i] = null;
            }
            // finish runs before the file is closed, while wrote() is read after the close.
            merger.finish();
            } finally {
                f.close();
            }
            
            return merger.wrote();
            
        } catch (IOException e) {
            throw new NxException("BulkRunManager",
                    "[ERROR] merge chunks", 
                    "Cannot merge chunks : " + prefix +
                    "runStart = " + fromRun + 
                    ", runEnd = " + toRun,
                    e);
        } catch (NxException e) {
            throw new NxException("BulkRunManager",
                    "[ERROR] merge chunks", 
                    "Cannot merge chunks : " + prefix +
                    "runStart = " + fromRun + 
                    ", runEnd = " + toRun,
                    e);
        }
        
    }
}
