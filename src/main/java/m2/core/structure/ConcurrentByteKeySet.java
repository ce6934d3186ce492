/*
 * Interns byte-sequence keys into sequential int ids, stored in a chained hash table. getOrPut,
 * both clears, orderedList and store take one lock, while get and getKey read without it. getOrPut
 * hashes the (array, offset, length) slice and grows the table once count would pass threshold. It
 * then either returns the id the key already has or gives a copy of the slice the next id from
 * valueSequence. store writes the table bucket by bucket, and load rebuilds it, restoring
 * valueSequence as one past the largest id read.
 */
package m2.core.structure;

import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Concurrent HashSet structure for byte[].
 *
 */
public class ConcurrentByteKeySet extends StorableStructure {

  /**
   * Immutable chain node. compareTo compares bytes as unsigned, so {0x7F} sorts before {0x80} (127
   * - 128 = -1), and a prefix sorts before any longer key that starts with it.
   */
  static final class ConcurrentByteKetSetEntry
      implements Comparable<ConcurrentByteKetSetEntry>, ByteKeyIntValue {

    final byte[] key;
    final int    hash;

    final int value;
    final ConcurrentByteKetSetEntry next;

    ConcurrentByteKetSetEntry(byte[] key, int hash, ConcurrentByteKetSetEntry next,
        int value) {
      this.key = key;
      this.hash = hash;
      this.next = next;
      this.value = value;
    }

    public int compareTo(ConcurrentByteKetSetEntry o) {
      byte[] k = o.key;
      int len = key.length < k.length ? key.length : k.length;
      for (int i = 0; i < len; ++i) {
        int gap = (key[i] & 0x0ff) - (k[i] & 0x0ff);
        if (gap != 0) return gap;
      }
      return key.length - k.length;
    }

    public byte[] getKey() {
      return key;
    }

    public int getValue() {
      return value;
    }
  }

  private static final int HASH_SEED = 1159241;
  private static final float loadFactor = 0.75f;
  private static final int MAXIMUM_CAPACITY = 1 << 20;

  private final Lock lock = new ReentrantLock();
  /**
   * Next id that getOrPut will hand out; it is advanced under the lock, reset by clear(false) and
   * recomputed by load.
   */
  private transient volatile int valueSequence;
  private transient volatile ConcurrentByteKetSetEntry[] table;
  private transient volatile int count;
  private transient volatile int keyByteSize;
  private transient int threshold;

  public ConcurrentByteKeySet(File file, boolean flush) throws NxException {
    this(file, flush, 16);
  }

  public ConcurrentByteKeySet(File file, boolean flush, int capacity)
      throws NxException {
    super(file, flush, new Integer(capacity));
  }

  /**
   * Capacity comes from args, or 0 when args is null; because buckets are chosen by masking with
   * length - 1, the capacity must be a power of two.
   */
  protected void init(Object args) {
    int capacity = args != null ? (Integer) args : 0;
    setTable(new ConcurrentByteKetSetEntry[capacity]);
  }

  /**
   * Replaces the table with a fresh 16-slot one, dropping any grown capacity, and keeps
   * valueSequence, so ids issued afterwards do not repeat earlier ones.
   */
  public void clear() {
    lock.lock();
    try {
      init(new Integer(16));
      keyByteSize = 0;
      count = 0;
    }
    finally {
      lock.unlock();
    }
  }

  public void setValueSequence(int value) {
    this.valueSequence = value;
  }

  /**
   * Returns the next id to be assigned.
   */
  public int getValueSequence(int value) {
    return valueSequence;
  }

  private void setTable(ConcurrentByteKetSetEntry[] newTable) {
    threshold = (int) (newTable.length * loadFactor);
    table = newTable;
  }

  private ConcurrentByteKetSetEntry getFirst(int hash) {
    ConcurrentByteKetSetEntry[] tab = table;
    return tab[hash & (tab.length - 1)];
  }

  /**
   * Uses the same mixing as the char map, but bytes enter sign-extended, so 0x80 adds -128. load
   * reuses stored hashes as they are, so this function must stay in step with files already
   * written.
   */
  private int hash(byte[] k, int offset, int length) {
    int h = HASH_SEED;
    for (int i = 0; i < length; ++i) {
      h ^= ((h << 5) + k[offset + i] + (h >> 2));
    }
    return h & 0x7fffffff;
  }

  private boolean checkEqual(byte[] k1, int offset, int length, ConcurrentByteKetSetEntry e) {
    byte[] k2 = e.key;
    int len2 = k2.length;
    if (length != len2) return false;
    for (int i = 0; i < length; ++i) {
      if (k1[offset + i] != k2[i]) return false;
    }
    return true;
  }

  public int size() {
    return count;
  }

  public int approximateSize() {
    return (table.length * 4) + (count * 76) + keyByteSize;
  }

  /**
   * Returns the key's id, or -1 when the key is absent.
   */
  public int get(byte[] k, int offset, int length) {
    int hash = hash(k, offset, length);
    if (count != 0) {
      for (ConcurrentByteKetSetEntry e = getFirst(hash); e != null; e = e.next) {
        if ((e.hash == hash) && checkEqual(k, offset, length, e)) return e.value;
      }
    }
    return -1;
  }

  public byte[] getKey(int value) {
    if (count != 0) {
      ConcurrentByteKetSetEntry[] tab = table;
      int length = tab.length;
      for (int i = 0; i < length; ++i) {
        ConcurrentByteKetSetEntry e = tab[i];
        while (e != null) {
          if (e.value == value) return e.key;
          e = e.next;
        }
      }
    }
    return null;
  }

  /**
   * On an empty set with valueSequence 0, "a" gets 0, "b" gets 1, and "a" again returns 0 without
   * using up an id.
   */
  public int getOrPut(byte[] k, int offset, int length) {
    int hash = hash(k, offset, length);

    lock.lock();
    try {
      int c = count;
      // Growth is checked before the search, so looking up a key that already exists can still
      // double the table.
      if (c + 1 > threshold) {
        rehash();
      }
      ConcurrentByteKetSetEntry[] tab = table;
      int index = hash & (tab.length - 1);
      ConcurrentByteKetSetEntry first = tab[index];
      ConcurrentByteKetSetEntry e = first;
      while (e != null) {
        if ((e.hash == hash) && checkEqual(k, offset, length, e)) break;
        e = e.next;
      }

      if (e != null) {
        return e.value;
      }

      int vid = valueSequence;
      keyByteSize += length;

      byte[] newKey = new byte[length];
      System.arraycopy(k, offset, newKey, 0, length);
      tab[index] = new ConcurrentByteKetSetEntry(newKey, hash, first, vid);
      // The sequence advances only for a new key, and only after its entry is linked in.
      valueSequence = vid + 1;
      count = c + 1;
      return vid;
    }
    finally {
      lock.unlock();
    }
  }

  // Doubles the table; the trailing run of each bucket that lands in one new slot is reused as is.
  private void rehash() {
    ConcurrentByteKetSetEntry[] oldTable = table;
    int oldCapacity = oldTable.length;
    // At MAXIMUM_CAPACITY threshold stays the same, so each later insert calls in here again and
    // returns immediately.
    if (oldCapacity >= MAXIMUM_CAPACITY) return;

    ConcurrentByteKetSetEntry[] newTable = new ConcurrentByteKetSetEntry[oldCapacity << 1];
    threshold = (int) (newTable.length * loadFactor);
    int sizeMask = newTable.length - 1;
    for (int i = 0; i < oldCapacity; ++i) {
      ConcurrentByteKetSetEntry e = oldTable[i];
      if (e != null) {
        ConcurrentByteKetSetEntry next = e.next;
        int idx = e.hash & sizeMask;
        if (next == null) newTable[idx] = e;
        else {
          ConcurrentByteKetSetEntry lastRun = e;
          int lastIdx = idx;
          for (ConcurrentByteKetSetEntry last = next; last != null; last = last.next) {
            int k = last.hash & sizeMask;
            if (k != lastIdx) {
              lastIdx = k;
              lastRun = last;
            }
          }
          // The tail from lastRun on is shared by the old and new tables; only the nodes ahead of
          // it are cloned, because next is final.
          newTable[lastIdx] = lastRun;
          for (ConcurrentByteKetSetEntry p = e; p != lastRun; p = p.next) {
            int k = p.hash & sizeMask;
            ConcurrentByteKetSetEntry n = newTable[k];
            newTable[k] = new ConcurrentByteKetSetEntry(p.key, p.hash, n, p.value);
          }
        }
      }
    }
    // Published after the new table is complete, so unlocked readers see one whole table or the
    // other.
    table = newTable;
  }

  /**
   * Nulls the slots in place and keeps the capacity. When count is already 0 the call returns at
   * once, leaving valueSequence as it is even when preserveSequence is false.
   */
  public void clear(boolean preserveSequence) {
    if (count != 0) {
      lock.lock();
      try {
        ConcurrentByteKetSetEntry[] tab = table;
        for (int i = 0; i < tab.length; ++i)
          tab[i] = null;
        keyByteSize = 0;
        if (!preserveSequence) {
          valueSequence = 0;
        }
        count = 0;
      }
      finally {
        lock.unlock();
      }
    }
  }

  /**
   * Takes a snapshot of all entries under the lock, sorted in unsigned byte order.
   */
  public ByteKeyIntValue[] orderedList() {
    lock.lock();
    try {
      ConcurrentByteKetSetEntry[] out = new ConcurrentByteKetSetEntry[count];
      ConcurrentByteKetSetEntry[] tab = table;

      int offset = 0;
      for (int i = 0; i < tab.length; ++i) {
        for (ConcurrentByteKetSetEntry e = tab[i]; e != null; ++offset) {
          out[offset] = e;
          e = e.next;
        }
      }
      Arrays.sort(out);
      return out;
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Uses the same layout as the char map: count, the slot count, then for each slot its chain
   * length and each node's key, hash and id.
   */
  protected void store(ObjectOutputStream os) throws NxException {    
    lock.lock();
    try {
      ConcurrentByteKetSetEntry[] tab = table;
      os.writeInt(count);
      os.writeInt(tab.length);
      for (int i = 0; i < tab.length; ++i) {
        ConcurrentByteKetSetEntry e = tab[i];
        int c = 0;
        while (e != null) {
          ++c;
          e = e.next;
        }
        os.writeInt(c);
        e = tab[i];
        while (e != null) {
          os.writeObject(e.key);
          os.writeInt(e.hash);
          os.writeInt(e.value);
          e = e.next;
        }
      }
    } catch (IOException e) {
      throw new NxException(
          ConcurrentByteKeySet.class.getSimpleName(), 
          "[ERROR] store " + ConcurrentByteKeySet.class.getSimpleName(), 
          "Cannot store " + ConcurrentByteKeySet.class.getSimpleName() + ".", 
          e);
    }
    finally {
      lock.unlock();
    }
  }

  protected void load(ObjectInputStream is) throws NxException {  
    try {
    count = is.readInt();
    int length = is.readInt();
    ConcurrentByteKetSetEntry[] tab = new ConcurrentByteKetSetEntry[length];
    int bytes = 0;
    int nextValue = 0;
    for (int i = 0; i < length; ++i) {
      int t = is.readInt();
      for (int j = 0; j < t; ++j) {
        byte[] key = (byte[]) is.readObject();
        int hash = is.readInt();
        int c = is.readInt();
        // Tracks one past the largest id seen, e.g. ids 0, 4 and 2 give 5; a stream with no
        // entries gives 0.
        if (c >= nextValue) nextValue = c + 1;
        ConcurrentByteKetSetEntry e = tab[i];
        tab[i] = new ConcurrentByteKetSetEntry(key, hash, e, c);
        bytes += key.length;
      }
    }
    keyByteSize = bytes;
    setTable(tab);
    valueSequence = nextValue;
    } catch (IOException e) {
        throw new NxException(
            ConcurrentByteKeySet.class.getSimpleName(), 
            "[ERROR] load " + ConcurrentByteKeySet.class.getSimpleName(), 
            "Cannot load " + ConcurrentByteKeySet.class.getSimpleName() + ".", e);
    } catch (ClassNotFoundException e) {
        throw new NxException(
            ConcurrentByteKeySet.class.getSimpleName(), 
            "[ERROR] load " + ConcurrentByteKeySet.class.getSimpleName(), 
            "Cannot load " + ConcurrentByteKeySet.class.getSimpleName() + ".", e);
    }
  }

}
