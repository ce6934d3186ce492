/*
 * Hash map keyed by byte arrays that hashes and compares keys by their contents, on top of
 * MultiReaderSingleWriterHashMap.
 */
package m2.core.structure;

public class ByteToObjectHashMap<V> extends MultiReaderSingleWriterHashMap<byte[], V> {

    private static final long serialVersionUID = 3256728389736871987L;

    private static final int INITIAL_CAPACITY = 1 << 6;
    private static final int MAXIMUM_CAPACITY = 1 << 20;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    private static final int HASH_SEED = 1159241;

    public ByteToObjectHashMap() {
        this(INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, MAXIMUM_CAPACITY);
    }

    public ByteToObjectHashMap(int initialCapacity, float defaultLoadFactor, int maximumCapacity) {
        super(initialCapacity, defaultLoadFactor, maximumCapacity);
    }

    public V get(byte[] key) {
        int h = hash(key);
        return get(key, h);
    }

    public void put(byte[] key, V value) {
        int h = hash(key);
        put(key, h, value, false);
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    public void clear() {
        super.clear();
    }

    /**
     * Shift-add-xor over the signed bytes, starting from the seed; an empty key hashes to the seed
     * itself. Masking the sign bit keeps the result non-negative. Changing a key's bytes after put
     * changes its hash.
     */
    private int hash(byte[] key) {
        int h = HASH_SEED;
        for (int i = 0; i < key.length; i++) {
            h ^= (h << 5) + key[i] + (h >> 2);
        }
        return h & 0x7fffffff;
    }

    @Override
    protected boolean checkEqual(byte[] one, byte[] two) {
        int len1 = one.length;
        int len2 = two.length;

        if (len1 != len2)
            return false;

        for (int i = 0; i < len1; i++) {
            if (one[i] != two[i])
                return false;
        }

        return true;
    }

}
