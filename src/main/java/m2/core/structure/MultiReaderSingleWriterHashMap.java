package m2.core.structure;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hash map that readers use without a lock while one writer at a time changes it under a lock.
 * The subclass gives the hash (never negative) and the key equality. Chains only grow at their
 * head and a grown table is built aside and then published, so a reader always sees a whole
 * chain.
 */
public abstract class MultiReaderSingleWriterHashMap<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    static final class Entry<K, V> implements Serializable {
        private static final long serialVersionUID = 1L;

        final K key;
        final int hash;
        volatile V value;
        final Entry<K, V> next;

        Entry(K key, int hash, Entry<K, V> next, V value) {
            this.key = key;
            this.hash = hash;
            this.next = next;
            this.value = value;
        }
    }

    private final ReentrantLock lock = new ReentrantLock();
    private final float loadFactor;
    private final int maximumCapacity;
    private volatile Entry<K, V>[] table;
    private volatile int count;
    private int threshold;

    /**
     * The capacities must be powers of two, because a slot is chosen with hash & (length - 1).
     */
    protected MultiReaderSingleWriterHashMap(int initialCapacity, float loadFactor, int maximumCapacity) {
        this.loadFactor = loadFactor;
        this.maximumCapacity = maximumCapacity;
        setTable(newTable(initialCapacity));
    }

    @SuppressWarnings("unchecked")
    private Entry<K, V>[] newTable(int capacity) {
        return new Entry[capacity];
    }

    private void setTable(Entry<K, V>[] newTable) {
        threshold = (int) (newTable.length * loadFactor);
        table = newTable;
    }

    protected boolean checkEqual(K one, K two) {
        return one.equals(two);
    }

    /**
     * Runs without the lock. A missing key returns null.
     */
    protected V get(K key, int hash) {
        if (count != 0) {
            Entry<K, V>[] tab = table;
            for (Entry<K, V> e = tab[hash & (tab.length - 1)]; e != null; e = e.next) {
                if (e.hash == hash && checkEqual(key, e.key))
                    return e.value;
            }
        }
        return null;
    }

    /**
     * Stores the value and returns the one it replaces, or null for a new key. With onlyIfAbsent
     * an existing value is kept and returned.
     */
    protected V put(K key, int hash, V value, boolean onlyIfAbsent) {
        lock.lock();
        try {
            int c = count;
            if (c + 1 > threshold)
                rehash();
            Entry<K, V>[] tab = table;
            int index = hash & (tab.length - 1);
            Entry<K, V> first = tab[index];
            for (Entry<K, V> e = first; e != null; e = e.next) {
                if (e.hash == hash && checkEqual(key, e.key)) {
                    V old = e.value;
                    if (!onlyIfAbsent)
                        e.value = value;
                    return old;
                }
            }
            tab[index] = new Entry<K, V>(key, hash, first, value);
            count = c + 1;
            return null;
        } finally {
            lock.unlock();
        }
    }

    // Doubles the table into a new array of new nodes, so chains a reader is walking stay intact.
    private void rehash() {
        Entry<K, V>[] oldTable = table;
        int oldCapacity = oldTable.length;
        if (oldCapacity >= maximumCapacity)
            return;

        Entry<K, V>[] newTable = newTable(oldCapacity << 1);
        int sizeMask = newTable.length - 1;
        for (int i = 0; i < oldCapacity; i++) {
            for (Entry<K, V> e = oldTable[i]; e != null; e = e.next) {
                int index = e.hash & sizeMask;
                newTable[index] = new Entry<K, V>(e.key, e.hash, newTable[index], e.value);
            }
        }
        setTable(newTable);
    }

    public int size() {
        return count;
    }

    public void clear() {
        lock.lock();
        try {
            setTable(newTable(table.length));
            count = 0;
        } finally {
            lock.unlock();
        }
    }
}
