/*
 * Reads one run sequentially from the shared run file, loading one block at a time into its own
 * buffer. The constructor reads the run header to learn the entry count. Each next() decodes a key
 * into a reused ByteVector; the caller then reads the entry's remaining bytes through the
 * VectorReader methods and calls done() before the following next(). A static comparator orders
 * readers by current key and run id for the merge heap in BulkRunManager.
 */
package m2.core.structure.btree.bulk;

import aiur.forge.io.VirtualRandomAccessFile;
import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.VectorReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.List;

public class BulkRunReader implements VectorReader
{
    /**
     * Index of this run within the merged range; the comparator uses it to break ties between
     * equal keys.
     */
    private final int runId;
    /**
     * Shared with the other readers of the same merge; receives the number of every block this
     * reader loads.
     */
    private final List<Integer> free;
    private final VirtualRandomAccessFile f;
    private final int blockSize;
    /**
     * Offset just past this run; fillBuffer asserts that no block read goes beyond it.
     */
    private final long limit;
    private final ByteBuffer buffer;
    private int nEntry, entryNow;
    private long readPosition;
    /**
     * Bytes still unread in buffer, kept equal to buffer.remaining().
     */
    private int count;
    /**
     * True between next() and done(): a key has been read, but the caller has not finished reading
     * its value.
     */
    private boolean valueReady;
    private ByteVector key;
    
    public BulkRunReader(int runId, VirtualRandomAccessFile f, 
                         long pos, long size, List<Integer> free, 
                         int blockSize)
        throws IOException
    {
        this.runId = runId;
        this.f = f;
        this.free = free;
        this.blockSize = blockSize;
        this.limit = pos + size;
        this.readPosition = pos;
        this.buffer = ByteBuffer.allocate(blockSize);
        // Starts empty with count 0, so the first read, the header below, triggers fillBuffer.
        this.buffer.limit(0);
        this.count = 0;
        
        this.nEntry = BulkRunHeader.readHeader(this);
        this.key = new ByteVector(new byte[0], 0, 0);
        this.valueReady = false;
    }
    
    public ByteVector getCurrentKey()
    {
        return key;
    }
    
    public long nEntry()
    {
        return nEntry;
    }
    
    public long entryNow()
    {
        return entryNow;
    }
    
    public boolean next() throws IOException
    {
        // Calling next() again before done() would read the unread value as a key, so it is
        // rejected.
        if (valueReady) {
            throw new IOException(
                    "Value is not ready but requested next entry." +
                    " runID = " + runId + 
                    ", entry = " + entryNow);
        }
        
        // At the end key becomes null, so an exhausted reader must not be compared again; doMerge
        // never reinserts one into the heap.
        if (entryNow >= nEntry) {
            key = null;
            return false;
        }

        int keyLength = readVbInt();
        // The key array is replaced only when it is too short, so the object returned by
        // getCurrentKey is reused and its content changes on every next().
        if (key.vector.length < keyLength) {
            key.init(new byte[keyLength], 0, 0);
        }
        read(key.vector, 0, keyLength);
        key.length = keyLength;
        
        entryNow++;
        valueReady = true;
        
        return true;
    }
    
    public void done() throws IOException
    {
        if (!valueReady) {
            throw new IOException(
                    "Key is not ready but requested read value done." +
                    " runID = " + runId + 
                    ", entry = " + entryNow);
        }
        
        valueReady = false;
    }
    
    public static final Comparator<BulkRunReader> getComparator()
    {
        return comparator;
    }
    
    private static final Comparator<BulkRunReader> comparator = 
        new Comparator<BulkRunReader>() {
            public int compare(BulkRunReader one, BulkRunReader two) {
                int comp = one.key.compareTo(two.key);
                if (comp == 0) {
                    return one.runId - two.runId;
                } else {
                    return comp;
                }
            }
        };

    // ByteBufferにデータを流し込む。
    // count ==  buffer.remaining()の不変条件が成り立っている前提。
    private void fillBuffer() throws IOException
    {
        assert (buffer.remaining() == count) :
            buffer.remaining() + "," + count;
        assert (readPosition % blockSize == 0) :
            readPosition + "," + blockSize;
        assert (readPosition + blockSize <= limit) :
            readPosition + "," + blockSize + "," + limit;
        
        // Block numbers count from the start of the file; for example, offset 3,145,728 with 1 MiB
        // blocks is block 3.
        int blockNum = (int)(readPosition / blockSize);
        f.position(readPosition);
        buffer.clear();
        // The assert below requires a full block, which matches runs being padded to block
        // multiples.
        readPosition += f.read(buffer);
        buffer.flip();
        count = buffer.limit();
        assert (count == blockSize) :
            count + "," + blockSize;
        
        // Recorded as soon as the block is in memory, before its bytes are consumed.
        free.add(new Integer(blockNum));
    }

    public int readByte() throws IOException
    {
        if (count <= 0) {
            fillBuffer();
        }

        count--;
        return buffer.get() & 0xFF;
    }
    
    public void read(byte b[]) throws IOException
    {
        read(b, 0, b.length);
    }
    
    // bの領域はlengthより大きいと仮定
    public void read(byte b[], int start, int length) throws IOException
    {
        int left = length;
        int pos  = start;
        while (left > 0) {
            if (count <= 0) {
                fillBuffer();
            }

            // Copies whatever is left in the buffer and refills block by block, so a key may span
            // a block boundary.
            int size = left > count ? count : left;
            buffer.get(b, pos, size);
            count -= size;
            left -= size;
            pos += size;
        }
    }


    public int readVbInt() throws IOException
    {
        int num = 0;
        int shift = 0;
        int c = readByte();
        // A clear high bit marks a continuation byte and a set high bit ends the number, low 7
        // bits first; bytes 0x05 0x81 decode to 5 | (1 << 7) = 133.
        while ((c & 0x80) == 0) {
            num |= (c << shift);
            c = readByte();
            shift += 7;
        }

        num |= ((c & 0x7f) << shift);
        return num;
    }

    public long readVbLong() throws IOException
    {
        long num = 0;
        int shift = 0;
        int c = readByte();
        while ((c & 0x80) == 0) {
            num |= ((long)c << shift);
            c = readByte();
            shift += 7;
        }

        num |= ((c & 0x7fL) << shift);
        return num;
    }
    
    public int readInt() throws IOException
    {
        // Big-endian, matching how the header's count is read after the marker.
        return  (readByte() << 24) |
                (readByte() << 16) |
                (readByte() <<  8) |
                (readByte() <<  0);  
    }

    public long readLong() throws IOException
    {
        return  ((long)readByte() << 56) | 
                ((long)readByte() << 48) | 
                ((long)readByte() << 40) | 
                ((long)readByte() << 32) | 
                ((long)readByte() << 24) | 
                ((long)readByte() << 16) | 
                ((long)readByte() <<  8) | 
                ((long)readByte() <<  0);
    }
}
