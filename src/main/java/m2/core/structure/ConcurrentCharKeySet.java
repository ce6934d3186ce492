/*
 * Maps char-array keys, passed as a slice of a larger array, to int values handed out in order of
 * first insertion. The values live in a chained hash table whose nodes are immutable. get and
 * getKey read the volatile table without the lock; getOrPut, clear, orderedList and store take it.
 * rehash is called only from getOrPut and builds a new bucket array, so readers still walking the
 * old array see intact chains. For persistence, init expects the Integer capacity that both
 * constructors pass to the superclass, store writes the buckets in order, and load rebuilds them
 * and sets the sequence past the largest stored value.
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
 * Char array key set collection which assigns a sequential int value to each
 * distinct key. Lookups run without locking; insertions are guarded by a lock.
 */
public class ConcurrentCharKeySet extends StorableStructure {
  /**
   * Starting value of the hash accumulator. load keeps hashes read from the stream, and lookups
   * compare them with freshly computed ones, so changing this seed stops stored keys from being
   * found.
   */
  private static final int HASH_SEED = 1159241;
  /**
   * Threshold is capacity times 0.75: with capacity 16 it is 12, so a getOrPut made when 12
   * entries exist doubles the table to 32 before searching, even if the key is already present.
   */
  private static final float loadFactor = 0.75f;

  /**
   * Chain node whose fields are all final, so a thread reading without the lock sees a fully built
   * node once it reaches it; new nodes are prepended and existing ones are never changed.
   */
  static final class ConcurrentCharKetSetEntry implements Comparable<ConcurrentCharKetSetEntry>, CharKeyIntValue {
    final char[] key;
    final int hash;
    final int value;
    final ConcurrentCharKetSetEntry next;

    ConcurrentCharKetSetEntry(char[] key, int hash, ConcurrentCharKetSetEntry next, int value) {
      this.key = key;
      this.hash = hash;
      this.next = next;
      this.value = value;
    }

    /**
     * Compares char by char over the shorter length and returns the first difference; if one key
     * is a prefix of the other the shorter sorts first, e.g. "ab" against "abc" gives 2 - 3 = -1.
     * A char difference always fits in an int.
     */
    public int compareTo(ConcurrentCharKetSetEntry o) {
      char[] k2 = o.key;
      int len = key.length < k2.length ? key.length : k2.length;

      for (int i = 0; i < len; i++) {
        int diff = key[i] - k2[i];
        if (diff != 0) return diff;
      }

      return key.length - k2.length;
    }

    public char[] getKey() {
      return key;
    }

    public int getValue() {
      return value;
    }
  }

  // The table stops growing at this capacity.
  // MUST be a power of two.
  private static final int MAXIMUM_CAPACITY = 1 << 20;

  /**
   * Serializes every mutation plus store and orderedList; get and getKey never take it.
   */
  private final Lock l = new ReentrantLock();

  /**
   * Next value getOrPut will assign; clear(true) keeps it, and load sets it to one past the
   * largest stored value.
   */
  private transient volatile int valueSequence;

  /**
   * Volatile so lock-free readers pick up the array installed by rehash or setTable; indexing uses
   * hash & (length - 1), which assumes a power-of-two length.
   */
  private transient volatile ConcurrentCharKetSetEntry[] table;
  /**
   * Number of entries; get and getKey skip the scan when it is zero.
   */
  private transient volatile int count;
  /**
   * Sum of key lengths in chars, used only by approximateSize.
   */
  private transient volatile int keyByteSize;

  /**
   * Entry count above which the next getOrPut doubles the table; recomputed by setTable and
   * rehash.
   */
  private transient int threshold;

  public ConcurrentCharKeySet(File f, boolean create) throws NxException {
    super(f, create, Integer.valueOf(16));
  }

  public ConcurrentCharKeySet(File f, boolean create, int capacity) throws NxException {
    super(f, create, new Integer(capacity));
  }

  @Override
  protected void init(Object arg) {
    // arg must be an Integer, otherwise this throws ClassCastException.
    int capacity = ((Integer) arg).intValue();
    setTable(new ConcurrentCharKetSetEntry[capacity]);
  }

  public void setValueSequence(int value) {
    valueSequence = value;
  }

  /**
   * The argument is ignored; returns the value the next new key will receive.
   */
  public int getValueSequence(int value) {
    return valueSequence;
  }

  private void setTable(ConcurrentCharKetSetEntry[] newTable) {
    // Threshold is computed before the array is published.
    threshold = (int) (newTable.length * loadFactor);
    table = newTable;
  }

  private ConcurrentCharKetSetEntry getFirst(int hash) {
    // Reads the volatile table once, so the mask and the bucket come from the same array even if
    // rehash swaps it meanwhile.
    ConcurrentCharKetSetEntry[] tab = table;
    return tab[hash & (tab.length - 1)];
  }

  /**
   * Shift-add-xor over the slice only, masked to non-negative so the result can be used with &
   * (length - 1); an empty slice hashes to the seed masked to non-negative.
   */
  private int hash(char[] key, int offset, int length) {
    int h = HASH_SEED;
    for (int i = 0; i < length; i++) {
      h ^= key[offset + i] + (h << 5) + (h >> 2);
    }
    return h & 0x7FFFFFFF;
  }

  // check whether the key slice equals the entry's key
  private boolean checkEqual(char[] one, int offset, int length, ConcurrentCharKetSetEntry entry) {
    char[] two = entry.key;
    int len2 = two.length;

    // Length is checked first, so differing lengths never index past the end of the stored key.
    if (length != len2) return false;

    for (int i = 0; i < length; i++) {
      if (one[offset + i] != two[i]) return false;
    }

    return true;
  }

  public int size() {
    return count;
  }

  public int approximateSize() {
    // Rough memory estimate: 4 bytes per bucket, 76 per entry, 2 per key char. With 16 buckets and
    // 3 entries holding 10 chars in total: 64 + 228 + 20 = 312.
    return (table.length * 4) + count * 76 + keyByteSize * 2;
  }

  /**
   * Lock-free lookup that returns -1 on a miss or an empty set; the stored hash is compared before
   * checkEqual to avoid char comparisons on most mismatches.
   */
  public int get(char[] key, int offset, int length) {
    int hash = hash(key, offset, length);

    if (count != 0) {
      for (ConcurrentCharKetSetEntry e = getFirst(hash); e != null; e = e.next) {
        if (e.hash == hash && checkEqual(key, offset, length, e)) {
          return e.value;
        }
      }
    }

    return -1;
  }

  /**
   * Reverse lookup by scanning every bucket; it returns the stored array itself, so changing it
   * would break later hash and equality checks. Returns null if no entry holds the value.
   */
  public char[] getKey(int value) {
    if (count != 0) {
      ConcurrentCharKetSetEntry[] tab = table;
      for (int i = 0; i < tab.length; i++) {
        for (ConcurrentCharKetSetEntry e = tab[i]; e != null; e = e.next) {
          if (e.value == value) return e.key;
        }
      }
    }
    
    return null;
  }

  /**
   * Returns the existing value or stores a copy of the slice under the next sequence value. For
   * example, on an empty set "abc" gives 0, "xyz" gives 1, and "abc" again gives 0. The caller's
   * array is never kept.
   */
  public int getOrPut(char[] key, int offset, int length) {
    int hash = hash(key, offset, length);

    l.lock();
    try {
      int c = count;
      // The growth check uses c + 1 because the insert that may follow would make the count c + 1.
      if (c + 1 > threshold) {
        rehash();
      }

      ConcurrentCharKetSetEntry[] tab = table;
      int index = hash & (tab.length - 1);
      ConcurrentCharKetSetEntry first = tab[index];
      ConcurrentCharKetSetEntry e = first;

      // Walks the chain from its head; the stored hash filters candidates before the chars are
      // compared.
      while (e != null && (e.hash != hash || !checkEqual(key, offset, length, e))) {
        e = e.next;
      }

      if (e != null) return e.value;

      // not found: add a new entry with the next sequence value
      int value = valueSequence;
      // The following steps run only for a key that was not found, so existing entries keep their
      // values.
      keyByteSize += length;
      char[] copy = new char[length];
      System.arraycopy(key, offset, copy, 0, length);
      // The new node is prepended and becomes the bucket head in one store, leaving the old chain
      // untouched for readers already walking it.
      tab[index] = new ConcurrentCharKetSetEntry(copy, hash, first, value);
      // The sequence and the count advance only after the node is in place.
      valueSequence = value + 1;
      count = c + 1;
      return value;
    } finally {
      l.unlock();
    }
  }

  /**
   * Doubles the capacity; once the table reaches MAXIMUM_CAPACITY it returns at once, and inserts
   * keep chaining into the existing buckets.
   */
  private void rehash() {
    ConcurrentCharKetSetEntry[] oldTable = table;
    int oldCapacity = oldTable.length;
    if (oldCapacity >= MAXIMUM_CAPACITY) return;

    ConcurrentCharKetSetEntry[] newTable = new ConcurrentCharKetSetEntry[oldCapacity << 1];
    threshold = (int) (newTable.length * loadFactor);
    int sizeMask = newTable.length - 1;
    for (int i = 0; i < oldCapacity; i++) {
      // We need to guarantee that any existing reads of old Map can
      //  proceed. So we cannot yet null out each bin.
      ConcurrentCharKetSetEntry e = oldTable[i];

      if (e != null) {
        ConcurrentCharKetSetEntry next = e.next;
        // With the doubled mask, each node lands either at its old index i or at i + oldCapacity.
        // For example, with old capacity 16, hash 37 stays at 5 (37 & 31 = 5), while hash 53 moves
        // to 21 (53 & 31 = 21).
        int idx = e.hash & sizeMask;

        // Single node on list
        if (next == null)
          newTable[idx] = e;
        else {
          // Reuse trailing consecutive sequence at same slot
          ConcurrentCharKetSetEntry lastRun = e;
          int lastIdx = idx;
          // Finds the longest tail of the chain whose nodes all map to one new index; that tail is
          // reused as it is, without copying.
          for (ConcurrentCharKetSetEntry last = next; last != null; last = last.next) {
            int k = last.hash & sizeMask;
            if (k != lastIdx) {
              lastIdx = k;
              lastRun = last;
            }
          }
          newTable[lastIdx] = lastRun;

          // Clone all remaining nodes
          for (ConcurrentCharKetSetEntry p = e; p != lastRun; p = p.next) {
            int k = p.hash & sizeMask;
            ConcurrentCharKetSetEntry n = newTable[k];
            newTable[k] = new ConcurrentCharKetSetEntry(p.key, p.hash, n, p.value);
          }
        }
      }
    }

    // Publishes the new array; the old array is never modified, so readers still using it finish
    // correctly.
    table = newTable;
  }

  /**
   * Nulls the buckets in place, keeping the current capacity and threshold. preserveSequence true
   * keeps the numbering going, so keys added later do not reuse earlier values.
   */
  public void clear(boolean preserveSequence) {
    if (count != 0) {
      l.lock();
      try {
        ConcurrentCharKetSetEntry[] tab = table;
        for (int i = 0; i < tab.length; i++) {
          tab[i] = null;
        }

        keyByteSize = 0;
        if (!preserveSequence) valueSequence = 0;
        count = 0;
      } finally {
        l.unlock();
      }
    }
  }

  public CharKeyIntValue[] orderedList() {
    l.lock();
    try {
      // Sized from count, which getOrPut and clear keep equal to the number of chained nodes.
      ConcurrentCharKetSetEntry[] ordered = new ConcurrentCharKetSetEntry[count];

      ConcurrentCharKetSetEntry[] tab = table;
      int offset = 0;
      for (int i = 0; i < tab.length; i++) {
        for (ConcurrentCharKetSetEntry e = tab[i]; e != null; e = e.next) {
          ordered[offset++] = e;
        }
      }
      
      // Sorts by compareTo, i.e. by char codes of the keys regardless of their values; the entry
      // objects themselves are returned.
      Arrays.sort(ordered);
      return ordered;      
    } finally {
      l.unlock();
    }
  }
  
  /**
   * @serialData The number of entries (int) and the length of the bucket
   *             array (int) are emitted, followed by each bucket: the number
   *             of entries in the bucket (int), then for each entry its key
   *             (char[] as Object), hash (int) and value (int).
   */
  @Override
  protected void store(ObjectOutputStream s) throws NxException {
    // Holding the lock keeps getOrPut and clear from changing the table mid-dump.
    l.lock();
    try {
      ConcurrentCharKetSetEntry[] tab = table;
      s.writeInt(count);
      s.writeInt(tab.length);

      for (int i = 0; i < tab.length; i++) {
        // Chain length is counted first because the format puts each bucket's entry count before
        // its entries.
        int c = 0;
        for (ConcurrentCharKetSetEntry e = tab[i]; e != null; e = e.next) {
          c++;
        }
        s.writeInt(c);
        for (ConcurrentCharKetSetEntry e = tab[i]; e != null; e = e.next) {
          s.writeObject(e.key);
          s.writeInt(e.hash);
          s.writeInt(e.value);
        }
      }
    } catch (IOException e) {
      throw new NxException("ConcurrentCharKeySet", "[ERROR] store ConcurrentCharKeySet", "Cannot store ConcurrentCharKeySet.", e);
    } finally {
      l.unlock();
    }
  }

  @Override
  protected void load(ObjectInputStream s) throws NxException {
    // Rebuilds each entry in the bucket index it was stored under, trusting the stored hash, so
    // the table length comes from the stream and nothing is rehashed. Prepending reverses each
    // chain's order.
    try {
      // Read in the count and capacity
      count = s.readInt();
      int length = s.readInt();
      ConcurrentCharKetSetEntry[] tab = new ConcurrentCharKetSetEntry[length];
      int nextValue = 0;
      int bytes = 0;

      for (int i = 0; i < length; i++) {
        int c = s.readInt();
        for (int j = 0; j < c; j++) {
          char[] key = (char[]) s.readObject();
          int hash = s.readInt();
          int value = s.readInt();
          // The sequence ends up one past the largest value: stored values 0, 4 and 2 give 5, and
          // an empty stream gives 0.
          if (value >= nextValue) nextValue = value + 1;

          ConcurrentCharKetSetEntry first = tab[i];
          tab[i] = new ConcurrentCharKetSetEntry(key, hash, first, value);
          bytes += key.length;
        }
      }

      keyByteSize = bytes;
      // Threshold is derived from the stored table length.
      setTable(tab);
      valueSequence = nextValue;
    } catch (IOException e) {
      throw new NxException("ConcurrentCharKeySet", "[ERROR] load ConcurrentCharKeySet", "Cannot load ConcurrentCharKeySet", e);
    } catch (ClassNotFoundException e) {
      throw new NxException("ConcurrentCharKeySet", "[ERROR] load ConcurrentCharKeySet", "Cannot load ConcurrentCharKeySet", e);
    }
  }
}
