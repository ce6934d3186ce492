/*
 * Maps char sequences, each given as a slice of a char array, to int values using a power-of-two
 * table of singly linked bucket chains. put hashes the slice and rehashes first if one more entry
 * would pass the threshold. It then either overwrites the value of an equal key or prepends a new
 * entry that holds its own copy of the slice. get walks the same chain and returns 0 for a missing
 * key, so a stored 0 and an absent key look alike. Entry links are final, so rehash rebuilds
 * chains partly by cloning, and orderedList returns every entry sorted by key.
 */
package m2.core.structure;

import java.util.Arrays;

public class MemoryCharToIntMap
{
    private static final int HASH_SEED = 1159241;
    private static final float loadFactor = 0.75f;
    private static final int MAXIMUM_CAPACITY = 1 << 20;

    /**
     * Length is always a power of two (16 doubled as needed, then doubled by rehash), so hash &
     * (length - 1) picks a bucket.
     */
    private transient volatile ConcurrentCharKetSetEntry[] table;
    private transient volatile int count;
    /**
     * Total chars of all stored keys; put adds to it, clear zeroes it, and only approximateSize
     * reads it.
     */
    private transient volatile int keyByteSize;
    /**
     * Entry count that triggers a rehash: table length times 0.75, e.g. 12 for 16 slots.
     */
    private transient int threshold;
    private transient int initialSize = 16;

    /**
     * Chain node whose key, hash and link are fixed; only value can change, which lets put update
     * an existing key in place.
     */
    static final class ConcurrentCharKetSetEntry implements Comparable<ConcurrentCharKetSetEntry>, CharKeyIntValue
    {
        final char[] key;
        final int hash;
        int value;
        final ConcurrentCharKetSetEntry next;

        ConcurrentCharKetSetEntry(char[] key, int hash, ConcurrentCharKetSetEntry next, int value)
        {
            this.key = key;
            this.hash = hash;
            this.next = next;
            this.value = value;
        }

        /**
         * Orders keys char by char, then shorter first, so ab sorts before abc and abc before abd;
         * zero means equal content and length.
         */
        @Override
        public int compareTo(ConcurrentCharKetSetEntry o)
        {
            char[] k2 = o.key;
            int len = key.length < k2.length ? key.length : k2.length;
            for (int i = 0; i < len; i++) {
                int diff = key[i] - k2[i];
                if (diff != 0) {
                    return diff;
                }
            }
            return key.length - k2.length;
        }

        @Override
        public char[] getKey()
        {
            return key;
        }

        @Override
        public int getValue()
        {
            return value;
        }
    }

    /**
     * Rounds the request up to a power of two no smaller than 16, e.g. 100 goes 16, 32, 64, 128.
     */
    public MemoryCharToIntMap(int initialSize)
    {
        while (this.initialSize < initialSize) {
            this.initialSize = this.initialSize << 1;
        }

        setTable(new ConcurrentCharKetSetEntry[this.initialSize]);
    }

    /**
     * Sizes the table so all keys fit below the threshold: 10 keys give 10 / 0.75 + 1 = 14,
     * rounded up to 16 slots with threshold 12. The arrays are parallel, ints needs at least
     * chars.length entries, and a repeated key keeps the later value.
     */
    public MemoryCharToIntMap(char[][] chars, int[] ints)
    {
        this((int) (chars.length / loadFactor) + 1);

        for (int i = 0; i < chars.length; i++) {
            put(chars[i], 0, chars[i].length, ints[i]);
        }
    }

    private void setTable(ConcurrentCharKetSetEntry[] newTable)
    {
        threshold = (int) (newTable.length * loadFactor);
        table = newTable;
    }

    private ConcurrentCharKetSetEntry getFirst(int hash)
    {
        ConcurrentCharKetSetEntry[] tab = table;
        return tab[hash & (tab.length - 1)];
    }

    /**
     * Mixes each char into a running value seeded by HASH_SEED, then clears the sign bit so the
     * hash and its bucket index are never negative.
     */
    private int hash(char[] key, int offset, int length)
    {
        int h = HASH_SEED;

        for (int i = 0; i < length; i++) {
            h ^= (h << 5) + key[offset + i] + (h >> 2);
        }

        return h & 0x7FFFFFFF;
    }

    /**
     * Checks length first, then each char; callers compare the stored hash before calling this.
     */
    private boolean checkEqual(char[] one, int offset, int length, ConcurrentCharKetSetEntry entry)
    {
        char[] two = entry.key;
        int len2 = two.length;
        if (length != len2) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (one[offset + i] != two[i]) {
                return false;
            }
        }
        return true;
    }

    public int size()
    {
        return count;
    }

    /**
     * Rough byte estimate: 4 per table slot, a fixed 76 per entry and 2 per key char.
     */
    public int approximateSize()
    {
        return table.length * 4 + count * 76 + keyByteSize * 2;
    }

    public int get(char[] key, int offset, int length)
    {
        int hash = hash(key, offset, length);
        if (count != 0) {
            for (ConcurrentCharKetSetEntry e = getFirst(hash); e != null; e = e.next) {
                if (e.hash == hash && checkEqual(key, offset, length, e)) {
                    return e.value;
                }
            }
            return 0;
        }
        else {
            return 0;
        }
    }

    /**
     * Linear reverse lookup over every bucket; if several keys share the value it returns the
     * first found in table order, and null when none matches.
     */
    public char[] getKey(int value)
    {
        if (count != 0) {
            ConcurrentCharKetSetEntry[] tab = table;
            for (int i = 0; i < tab.length; i++) {
                for (ConcurrentCharKetSetEntry e = tab[i]; e != null; e = e.next) {
                    if (e.value == value) {
                        return e.key;
                    }
                }
            }
            return null;
        }
        else {
            return null;
        }
    }

    public int put(char[] key, int offset, int length, int value)
    {
        int hash = hash(key, offset, length);
        int c = count;
        // The check runs before the key is looked up, so even updating an existing key can trigger
        // a rehash.
        if (c + 1 > threshold) {
            rehash();
        }
        ConcurrentCharKetSetEntry[] tab = table;
        int index = hash & (tab.length - 1);
        ConcurrentCharKetSetEntry first = tab[index];
        ConcurrentCharKetSetEntry e = first;
        while (e != null) {
            if (e.hash == hash && checkEqual(key, offset, length, e)) {
                break;
            }
            e = e.next;
        }

        if (e != null) {
            e.value = value;
            return value;
        }
        else {
            keyByteSize += length;
            // Storing a copy means later changes to the caller's array do not alter the stored
            // key.
            char[] copy = new char[length];
            System.arraycopy(key, offset, copy, 0, length);
            // New entries are prepended, so each bucket head is its newest key.
            tab[index] = new ConcurrentCharKetSetEntry(copy, hash, first, value);
            count = c + 1;
            return value;
        }
    }

    private void rehash()
    {
        ConcurrentCharKetSetEntry[] oldTable = table;
        int oldCapacity = oldTable.length;
        // At 2^20 slots the table stops growing; threshold is left as is, so each later put calls
        // here, returns at once, and chains just get longer.
        if (oldCapacity >= MAXIMUM_CAPACITY) {
            return;
        }

        ConcurrentCharKetSetEntry[] newTable = new ConcurrentCharKetSetEntry[oldCapacity << 1];
        threshold = (int) (newTable.length * MemoryCharToIntMap.loadFactor);
        int sizeMask = newTable.length - 1;
        // Doubling sends old bucket i only to new buckets i and i + oldCapacity, so no two old
        // buckets write into the same new slot.
        for (int i = 0; i < oldCapacity; i++) {
            ConcurrentCharKetSetEntry e = oldTable[i];

            if (e != null) {
                ConcurrentCharKetSetEntry next = e.next;
                int idx = e.hash & sizeMask;

                if (next == null) {
                    newTable[idx] = e;
                }
                else {
                    // reuse the trailing run of entries that land in the same bucket
                    ConcurrentCharKetSetEntry lastRun = e;
                    // Example: a chain whose new indexes are a, b, b makes the second entry
                    // lastRun; it moves to bucket b unchanged and only the first entry is cloned.
                    int lastIdx = idx;
                    for (ConcurrentCharKetSetEntry last = next; last != null; last = last.next) {
                        int k = last.hash & sizeMask;
                        if (k != lastIdx) {
                            lastIdx = k;
                            lastRun = last;
                        }
                    }
                    newTable[lastIdx] = lastRun;
                    // Entries before lastRun must be cloned because next is final; each clone is
                    // pushed onto the head of its new bucket, ahead of any reused run.
                    for (ConcurrentCharKetSetEntry p = e; p != lastRun; p = p.next) {
                        int k = p.hash & sizeMask;
                        ConcurrentCharKetSetEntry n = newTable[k];
                        newTable[k] = new ConcurrentCharKetSetEntry(p.key, p.hash, n, p.value);
                    }
                }
            }
        }
        // The new table is installed only once it is complete.
        table = newTable;
    }

    public void clear()
    {
        // Table size and threshold stay as they were; only the slots and counters are reset.
        if (count != 0) {
            ConcurrentCharKetSetEntry[] tab = table;
            for (int i = 0; i < tab.length; i++) {
                tab[i] = null;
            }
            keyByteSize = 0;
            count = 0;
        }
    }

    /**
     * Collects every entry into an array of exactly count elements and sorts it with compareTo;
     * the items are the map's own entry objects, not copies.
     */
    public CharKeyIntValue[] orderedList()
    {
        ConcurrentCharKetSetEntry[] ordered = new ConcurrentCharKetSetEntry[count];
        ConcurrentCharKetSetEntry[] tab = table;
        int offset = 0;
        for (int i = 0; i < tab.length; i++) {
            for (ConcurrentCharKetSetEntry e = tab[i]; e != null; e = e.next) {
                ordered[offset++] = e;
            }
        }
        Arrays.sort(ordered);
        return ordered;
    }
}
