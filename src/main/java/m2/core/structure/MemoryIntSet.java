/*
 * Holds a set of ints in a hash table made of parallel int arrays: hashHeadPosition gives each
 * bucket's first slot, next links slots into chains, value holds the members, and -1 ends a chain.
 * set and clear take the write lock and get takes the read lock of one reentrant read-write lock.
 * When storage is full it grows by about 20%, and the bucket count doubles once capacity reaches
 * twice it. init, load and store are the StorableStructure hooks: the super constructor either
 * initialises or loads from a file, and save writes the arrays out.
 */
package m2.core.structure;

import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MemoryIntSet extends StorableStructure
{
    private static final int DEFAULT_BUCKET_SIZE = 1024;

    private int MASK; // "1111...1"
    private int[] hashHeadPosition;
    private int[] next;
    private int[] value;
    private int capacity;
    /**
     * Slots 0 to used - 1 are taken, and each sits in exactly one chain; used is therefore also
     * the member count.
     */
    private int used;

    /**
     * The locks are assigned only after the super constructor has already run init or load, so
     * those hooks must not use them.
     */
    private final Lock wl;
    private final Lock rl;

    /**
     * The shorter constructor stores the file compressed.
     */
    public MemoryIntSet(File f, boolean create) throws NxException
    {
        this(f, create, true);
    }

    public MemoryIntSet(File f, boolean create, boolean compress) throws NxException
    {
        super(f, create, null, compress);
        ReadWriteLock lock = new ReentrantReadWriteLock();
        wl = lock.writeLock();
        rl = lock.readLock();
    }

    @Override
    protected void init(Object arg)
    {
        final int bucketSize = DEFAULT_BUCKET_SIZE;
        MASK = bucketSize - 1;
        capacity = bucketSize;
        used = 0;

        hashHeadPosition = new int[bucketSize];
        value = new int[capacity];
        next = new int[capacity];

        for (int i = 0; i < bucketSize; ++i) {
            hashHeadPosition[i] = -1;
        }
    }

    public void clear()
    {
        wl.lock();
        try {
            init(null);
        }
        finally {
            wl.unlock();
        }
    }

    public int nEntry()
    {
        return used;
    }

    public boolean set(int id)
    {
        wl.lock();
        try {
            // The bucket is the low bits of id, so negative ids also land in range.
            int hashValue = id & MASK;
            int currentLink = hashHeadPosition[hashValue];
            while (currentLink >= 0 && id != value[currentLink]) {
                currentLink = next[currentLink];
            }
            if (currentLink >= 0) {
                return false;
            }
            else {
                // A -1 means the arrays have just grown and MASK may have changed, so the call
                // restarts to recompute the bucket; the reentrant write lock lets the nested call
                // take it again.
                currentLink = getNextBucket();
                if (currentLink < 0) {
                    return set(id);
                }
                // Prepends the new slot to its bucket chain.
                next[currentLink] = hashHeadPosition[hashValue];
                value[currentLink] = id;
                hashHeadPosition[hashValue] = currentLink;
                return true;
            }
        }
        finally {
            wl.unlock();
        }
    }

    public boolean get(int id)
    {
        rl.lock();
        try {
            int hashValue = id & MASK;
            int currentLink = hashHeadPosition[hashValue];
            while (currentLink >= 0 && id != value[currentLink]) {
                currentLink = next[currentLink];
            }
            return currentLink >= 0;
        }
        finally {
            rl.unlock();
        }
    }

    // returns -1 after growing the storage, so the caller has to retry
    private int getNextBucket()
    {
        // Growth example from init: capacity goes 1024, 1228, 1473, 1767, 2120; buckets stay at
        // 1024 until capacity reaches 2048, so the fourth growth doubles them to 2048.
        if (used >= capacity) {
            capacity = (int) (capacity * 1.2);
            int[] newValue = new int[capacity];
            int[] newNext = new int[capacity];

            final int bucketSize = hashHeadPosition.length;
            // When buckets double, every chain is relinked under the new MASK and each member
            // keeps its slot number; otherwise the used slots are copied unchanged.
            if ((bucketSize * 2) <= capacity) {
                int newBucketSize = bucketSize * 2;
                MASK = newBucketSize - 1;
                int[] newBucket = new int[newBucketSize];
                for (int i = 0; i < newBucketSize; ++i) {
                    newBucket[i] = -1;
                }
                for (int i = 0; i < bucketSize; i++) {
                    for (int currentLink = hashHeadPosition[i]; currentLink >= 0;) {
                        int v = value[currentLink];
                        final int n = next[currentLink];
                        int hashValue = v & MASK;
                        newNext[currentLink] = newBucket[hashValue];
                        newValue[currentLink] = v;
                        newBucket[hashValue] = currentLink;
                        currentLink = n;
                    }
                }
                hashHeadPosition = newBucket;
            }
            else {
                System.arraycopy(value, 0, newValue, 0, used);
                System.arraycopy(next, 0, newNext, 0, used);
            }
            value = newValue;
            next = newNext;
            return -1;
        }
        // Hands out the next free slot in order.
        return used++;
    }

    public int approximateSize()
    {
        // Four bytes per bucket head plus four each per next and value slot.
        return hashHeadPosition.length * 4 + capacity * 4 + capacity * 4;
    }

    @Override
    protected void load(ObjectInputStream in) throws NxException
    {
        try {
            // Reads must follow the order store writes: used, bucket heads, next, value; MASK and
            // capacity are derived rather than stored.
            used = in.readInt();
            hashHeadPosition = (int[]) in.readObject();
            next = (int[]) in.readObject();
            value = (int[]) in.readObject();
            MASK = hashHeadPosition.length - 1;
            capacity = next.length;
        }
        catch (IOException e) {
            throw new NxException("MemoryIntSet", "[ERROR] load MemoryIntSet", "Cannot load MemoryIntSet.", e);
        }
        catch (ClassNotFoundException e) {
            throw new NxException("MemoryIntSet", "[ERROR] load MemoryIntSet", "Cannot load MemoryIntSet.", e);
        }
    }

    @Override
    protected void store(ObjectOutputStream out) throws NxException
    {
        // The write lock keeps set and clear from changing the arrays while they are being
        // written.
        wl.lock();
        try {
            out.writeInt(used);
            out.writeObject(hashHeadPosition);
            out.writeObject(next);
            out.writeObject(value);
        }
        catch (IOException e) {
            throw new NxException("MemoryIntSet", "[ERROR] store MemoryIntSet", "Cannot store MemoryIntSet.", e);
        }
        finally {
            wl.unlock();
        }
    }
}
