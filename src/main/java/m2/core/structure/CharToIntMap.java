/*
 * Counts or records int values for char-sequence keys in a chained hash table. Writers serialize
 * on one lock, while get and getKey read without it. Keys arrive as (array, offset, length)
 * slices: hash picks the bucket, checkEqual confirms a match, and the first write of a key copies
 * the slice into a private array. increase, add and put share one insertion path: grow through
 * rehash when count would pass threshold, search the bucket, then either update the match or push
 * a new entry at the bucket head. store writes the table bucket by bucket, and load rebuilds it
 * from that same layout.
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
 * Concurrent hash map from char[] keys to int values.
 *
 */
public class CharToIntMap extends StorableStructure {

  /**
   * Chain node whose key, hash and next are fixed at creation, while increase, add and put update
   * value in place. compareTo orders keys by char code, and a key that is a prefix of another
   * sorts first, e.g. "ab" before "abc".
   */
  static final class ConcurrentCharKetSetEntry
      implements Comparable<ConcurrentCharKetSetEntry>, CharKeyIntValue {

    final char[] key;
    final int    hash;

    int value;
    final ConcurrentCharKetSetEntry next;

    ConcurrentCharKetSetEntry(char[] key, int hash, ConcurrentCharKetSetEntry next,
        int value) {
      this.key = key;
      this.hash = hash;
      this.next = next;
      this.value = value;
    }

    public int compareTo(ConcurrentCharKetSetEntry o) {
      char[] k = o.key;
      int len = key.length < k.length ? key.length : k.length;
      for (int i = 0; i < len; ++i) {
        int gap = key[i] - k[i];
        if (gap != 0) return gap;
      }
      return key.length - k.length;
    }

    public char[] getKey() {
      return key;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Starting value for hash's accumulator. load reads stored hashes back without recomputing them,
   * so changing the seed or the mixing step would send lookups on existing files to the wrong
   * buckets.
   */
  private static final int HASH_SEED = 1159241;
  private static final float loadFactor = 0.75f;
  /**
   * Upper bound for rehash: once the table has this many slots it stops doubling and chains grow
   * longer instead.
   */
  private static final int MAXIMUM_CAPACITY = 1 << 20;

  private final Lock lock = new ReentrantLock();
  private transient volatile ConcurrentCharKetSetEntry[] table;
  private transient volatile int count;
  /**
   * Sum of key lengths in chars over all entries, kept in step with count by inserts, clear and
   * load; approximateSize doubles it.
   */
  private transient volatile int keyByteSize;
  private transient int threshold;

  /**
   * add and put reject values below this, but increase does not check it. The field is transient
   * and store does not write it, so each constructor must supply it.
   */
  private transient int minValueLimit;
  
  /**
   * Starts with 16 slots; minValueLimit is assigned before save runs, so a flushed save already
   * sees it.
   */
  public CharToIntMap(File file, boolean flush, int minValueLimit)
      throws NxException {
    super(file, flush, 16);
    this.minValueLimit = minValueLimit;
    if (flush) {
      save();
    }
  }

  public CharToIntMap(File file, boolean flush, int capacity, 
      int minValueLimit) throws NxException {
    super(file, flush, new Integer(capacity));
    this.minValueLimit = minValueLimit;
    if (flush) {
      save();
    }
  }

  /**
   * args must be an Integer capacity that is a power of two, because buckets are chosen by masking
   * with length - 1; with 12 slots the mask 0b1011 leaves every slot with bit 2 set unreachable.
   */
  protected void init(Object args) {
    int capacity = (Integer) args;
    setTable(new ConcurrentCharKetSetEntry[capacity]);
  }

  private void setTable(ConcurrentCharKetSetEntry[] newTable) {
    // Sets threshold to 75% of the slot count, e.g. 16 slots give 12, so inserting the 13th
    // distinct key doubles the table first.
    threshold = (int) (newTable.length * loadFactor);
    table = newTable;
  }

  private ConcurrentCharKetSetEntry getFirst(int hash) {
    ConcurrentCharKetSetEntry[] tab = table;
    return tab[hash & (tab.length - 1)];
  }

  /**
   * Mixes each char into h by shift, add and xor, then clears the sign bit so the result can be
   * masked straight into an index; only the slice's chars count, so equal slices of different
   * arrays hash alike.
   */
  private int hash(char[] k, int offset, int length) {
    int h = HASH_SEED;
    for (int i = 0; i < length; ++i) {
      h ^= ((h << 5) + k[offset + i] + (h >> 2));
    }
    return h & 0x7fffffff;
  }

  private boolean checkEqual(char[] k1, int offset, int length, ConcurrentCharKetSetEntry e) {
    char[] k2 = e.key;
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

  /**
   * Rough size estimate in bytes, e.g. 16 slots and 3 keys of 10 chars in total give 64 + 228 + 20
   * = 312.
   */
  public int approximateSize() {
    return (table.length * 4) + (count * 76) + (keyByteSize * 2);
  }

  /**
   * Reads the volatile table without the lock; an absent key yields 0, the same result as a key
   * stored with value 0.
   */
  public int get(char[] k, int offset, int length) {
    int hash = hash(k, offset, length);
    if (count != 0) {
      for (ConcurrentCharKetSetEntry e = getFirst(hash); e != null; e = e.next) {
        if ((e.hash == hash) && checkEqual(k, offset, length, e)) return e.value;
      }
    }
    return 0;
  }

  /**
   * Scans every bucket without the lock and returns the first key in table order whose value
   * matches, or null.
   */
  public char[] getKey(int value) {
    if (count != 0) {
      ConcurrentCharKetSetEntry[] tab = table;
      int length = tab.length;
      for (int i = 0; i < length; ++i) {
        ConcurrentCharKetSetEntry e = tab[i];
        while (e != null) {
          if (e.value == value) {
            return e.key;
          }
          e = e.next;
        }
      }
    }
    return null;
  }

  /**
   * Adds 1 to the key's value and returns the new value, or inserts the key with 1.
   */
  public int increase(char[] key, int offset, int length) {
    int hash = hash(key, offset, length);

    lock.lock();
    try {
      int c = count;
      // Growth is checked before the search, so a call that only updates an existing key can still
      // double the table.
      if (c + 1 > threshold) {
        rehash();
      }
      ConcurrentCharKetSetEntry[] tab = table;
      int index = hash & (tab.length - 1);
      ConcurrentCharKetSetEntry first = tab[index];
      ConcurrentCharKetSetEntry e = first;
      while (e != null) {
        if ((e.hash == hash) && checkEqual(key, offset, length, e)) break;
        e = e.next;
      }

      if (e != null) {
        return ++e.value;
      }

      // Only a new key reaches this point; copying the slice means later writes to the caller's
      // array do not change the stored key.
      keyByteSize += length;

      char[] newKey = new char[length];
      System.arraycopy(key, offset, newKey, 0, length);
      // The new node is linked to the old head before it is stored in the slot, so readers see
      // either the old chain or the new node with its whole chain.
      tab[index] = new ConcurrentCharKetSetEntry(newKey, hash, first, 1);
      count = c + 1;
    }
    finally {
      lock.unlock();
    }
    return 1;
  }

  /**
   * Returns 0 and changes nothing when increase is below minValueLimit; otherwise adds to an
   * existing value or inserts the key, returning the resulting value, e.g. 5 added to a stored 3
   * returns 8.
   */
  public int add(char[] key, int offset, int length, int increase) {
    if (increase < minValueLimit) {
      return 0;
    }
    int hash = hash(key, offset, length);

    lock.lock();
    try {
      int c = count;
      if (c + 1 > threshold) {
        rehash();
      }
      ConcurrentCharKetSetEntry[] tab = table;
      int index = hash & (tab.length - 1);
      ConcurrentCharKetSetEntry first = tab[index];
      ConcurrentCharKetSetEntry e = first;
      while (e != null) {
        if ((e.hash == hash) && checkEqual(key, offset, length, e)) break;
        e = e.next;
      }

      if (e != null) {
        return e.value += increase;
      }

      keyByteSize += length;

      char[] newKey = new char[length];
      System.arraycopy(key, offset, newKey, 0, length);
      tab[index] = new ConcurrentCharKetSetEntry(newKey, hash, first, increase);
      count = c + 1;
    }
    finally {
      lock.unlock();
    }
    return increase;
  }

  /**
   * Follows the same path as add but overwrites the value; returns the value stored, or 0 when it
   * falls below minValueLimit.
   */
  public int put(char[] k, int offset, int length, int value) {
    if (value < minValueLimit) {
      return 0;
    }
    int hash = hash(k, offset, length);

    lock.lock();
    try {
      int c = count;
      if (c + 1 > threshold) {
        rehash();
      }
      ConcurrentCharKetSetEntry[] tab = table;
      int index = hash & (tab.length - 1);
      ConcurrentCharKetSetEntry first = tab[index];
      ConcurrentCharKetSetEntry e = first;
      while (e != null) {
        if ((e.hash == hash) && checkEqual(k, offset, length, e)) break;
        e = e.next;
      }

      if (e != null) {
        e.value = value;
        return value;
      }

      keyByteSize += length;

      char[] newKey = new char[length];
      System.arraycopy(k, offset, newKey, 0, length);
      tab[index] = new ConcurrentCharKetSetEntry(newKey, hash, first, value);
      count = c + 1;
    }
    finally {
      lock.unlock();
    }
    return value;
  }

  // Doubles the table; the trailing run of each bucket that lands in one new slot is reused as is.
  private void rehash() {
    ConcurrentCharKetSetEntry[] oldTable = table;
    int oldCapacity = oldTable.length;
    // At MAXIMUM_CAPACITY neither the table nor threshold changes, so every later insert calls in
    // here and returns at once.
    if (oldCapacity >= MAXIMUM_CAPACITY) return;

    ConcurrentCharKetSetEntry[] newTable = new ConcurrentCharKetSetEntry[oldCapacity << 1];
    threshold = (int) (newTable.length * loadFactor);
    int sizeMask = newTable.length - 1;
    for (int i = 0; i < oldCapacity; ++i) {
      ConcurrentCharKetSetEntry e = oldTable[i];
      if (e != null) {
        ConcurrentCharKetSetEntry next = e.next;
        // Doubling from 16 to 32 slots, hashes 37 and 53 share old bucket 5 but split to new slots
        // 5 and 21 (37 & 31, 53 & 31).
        int idx = e.hash & sizeMask;
        if (next == null) newTable[idx] = e;
        else {
          // Finds the last point in the chain where the new index changes; every node from lastRun
          // on shares lastIdx and moves as one block, and only nodes before it are cloned, because
          // next is final.
          ConcurrentCharKetSetEntry lastRun = e;
          int lastIdx = idx;
          for (ConcurrentCharKetSetEntry last = next; last != null; last = last.next) {
            int k = last.hash & sizeMask;
            if (k != lastIdx) {
              lastIdx = k;
              lastRun = last;
            }
          }
          newTable[lastIdx] = lastRun;
          for (ConcurrentCharKetSetEntry p = e; p != lastRun; p = p.next) {
            int k = p.hash & sizeMask;
            ConcurrentCharKetSetEntry n = newTable[k];
            newTable[k] = new ConcurrentCharKetSetEntry(p.key, p.hash, n, p.value);
          }
        }
      }
    }
    // Published only after the new table is fully built, so lock-free readers never see a partial
    // table; the old chains stay intact for readers still walking them.
    table = newTable;
  }

  /**
   * Empties the slots in place and keeps the current capacity; the empty check runs before the
   * lock is taken.
   */
  public void clear() {
    if (count != 0) {
      lock.lock();
      try {
        ConcurrentCharKetSetEntry[] tab = table;
        for (int i = 0; i < tab.length; ++i)
          tab[i] = null;
        keyByteSize = 0;
        count = 0;
      }
      finally {
        lock.unlock();
      }
    }
  }

  /**
   * Collects every entry under the lock into an array sized by count and sorts it with compareTo.
   * The returned objects are the live entries, so later add or put calls change their values.
   */
  public CharKeyIntValue[] orderedList() {
    lock.lock();
    try {
      ConcurrentCharKetSetEntry[] out = new ConcurrentCharKetSetEntry[count];
      ConcurrentCharKetSetEntry[] tab = table;

      int offset = 0;
      for (int i = 0; i < tab.length; ++i) {
        for (ConcurrentCharKetSetEntry e = tab[i]; e != null; ++offset) {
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
   * Writes count, then the slot count, then for each slot its chain length followed by the key,
   * hash and value of each node; load reads back exactly this sequence.
   */
  protected void store(ObjectOutputStream os) throws NxException {  
    lock.lock();
    try {
      ConcurrentCharKetSetEntry[] tab = table;
      os.writeInt(count);
      os.writeInt(tab.length);
      for (int i = 0; i < tab.length; ++i) {
        ConcurrentCharKetSetEntry e = tab[i];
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
    }
    catch (IOException e) {
      throw new NxException(
          CharToIntMap.class.getSimpleName(), 
          "[ERROR] store " + CharToIntMap.class.getSimpleName(), 
          "An Exception is occurred during storing " 
          + CharToIntMap.class.getSimpleName() + ".", e);
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Rebuilds each slot at its stored index from the stored hashes, without the lock. Pushing each
   * node to the head reverses chain order, which lookups do not depend on. count is taken from the
   * stream, not counted from the nodes read.
   */
  protected void load(ObjectInputStream is) throws NxException {  
    try {
      count = is.readInt();
      int length = is.readInt();
      ConcurrentCharKetSetEntry[] tab = new ConcurrentCharKetSetEntry[length];
      int bytes = 0;
      for (int i = 0; i < length; ++i) {
        int t = is.readInt();
        for (int j = 0; j < t; ++j) {
          char[] key = (char[]) is.readObject();
          int hash = is.readInt();
          int c = is.readInt();
          ConcurrentCharKetSetEntry e = tab[i];
          tab[i] = new ConcurrentCharKetSetEntry(key, hash, e, c);
          bytes += key.length;
        }
      }
      keyByteSize = bytes;
      setTable(tab);
    } catch (IOException e) {
      throw new NxException(
          CharToIntMap.class.getSimpleName(), 
          "[ERROR] load " + CharToIntMap.class.getSimpleName(), 
          "Cannot load " + CharToIntMap.class.getSimpleName() + ".", e);
    } catch (ClassNotFoundException e) {
      throw new NxException(
          CharToIntMap.class.getSimpleName(), 
          "[ERROR] load " + CharToIntMap.class.getSimpleName(), 
          "Cannot load " + CharToIntMap.class.getSimpleName() + ".", e);
    }
  }

  /**
   * Opens a map for each path argument, with flush false and minValueLimit 2, and prints its size.
   */
  public static void main(String[] args) throws NxException {
    for (int i = 0; i < args.length; ++i) {
      CharToIntMap m = new CharToIntMap(new File(args[i]), false, 2);
      System.out.println(m.size());
    }
  }
}
