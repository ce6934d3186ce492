/*
 * Builds an in-memory term dictionary that maps each distinct key to an AscendingPosting of
 * document IDs, then writes every entry as one sorted run through the inherited BulkRunWriter
 * output. Keys are stored back to back in keyData in entry order, so an entry's key length is the
 * distance to the next entry's start. Lookups use chained hashing through hashHeadPosition and
 * next, and each hit is moved to the head of its chain. Callers call addDocument with strictly
 * rising IDs before adding that document's terms. writeAllEntry sorts entry indices by unsigned
 * key bytes, writes each key with its posting, and gives every entry a fresh empty posting.
 */
package m2.core.index.search;

import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import java.io.IOException;

import m2.core.posting.dynamic.AscendingPosting;
import m2.core.structure.btree.bulk.BulkRunHeader;
import m2.core.structure.btree.bulk.BulkRunWriter;

public class MemoryVocabulary extends BulkRunWriter {
	private static final int DEFAULT_BUCKET_SIZE = 1024 * 16;
	private static final int MASK = DEFAULT_BUCKET_SIZE - 1;
	private static final int HASH_SEED = 1159241;
	/**
	 * Number of hash chains. Hash values are masked to 14 bits by MASK and then taken modulo this,
	 * so they always lie in [0, bucketSize).
	 */
	private int bucketSize;

	/**
	 * For each chain, the index of its head entry, or -1 when the chain is empty; next links the
	 * entries of one chain and ends in -1.
	 */
	private int[] hashHeadPosition;
	private int[] next;
	/**
	 * Start offset of each entry's key in keyData. Entries are only appended and never removed, so
	 * these offsets ascend.
	 */
	private int[] keyPos;
	private AscendingPosting[] posting;

	private int capacity;
	private int used;

	/**
	 * keyDataUsed marks the end of the last key and bounds the length of entry used-1.
	 */
	private byte[] keyData;
	private int keyDataCapacity;
	private int keyDataUsed;

	/**
	 * The document that added terms are posted under; it stays -1 until addDocument is called.
	 */
	private int docID;
	/**
	 * Running sum of the values returned by the postings' add calls, minus the lengths of postings
	 * detached by getBytePostAndRemove.
	 */
	private int nOccurance;

	public MemoryVocabulary() {
		init();
	}

	public MemoryVocabulary(int bucketSize) {
		init(bucketSize);
	}

	protected void init() {
		init(DEFAULT_BUCKET_SIZE);
	}

	/**
	 * Capacity starts equal to bucketSize, with four key bytes per slot; the default gives 16384
	 * entries and 65536 key bytes before any growth.
	 */
	protected void init(int pbucketSize) {
		bucketSize = pbucketSize;
		capacity = bucketSize;
		keyDataCapacity = capacity * 4;
		used = 0;
		keyDataUsed = 0;

		hashHeadPosition = new int[bucketSize];
		keyPos = new int[capacity];
		keyData = new byte[keyDataCapacity];
		next = new int[capacity];
		posting = new AscendingPosting[capacity];

		for (int i = 0; i < bucketSize; i++) {
			hashHeadPosition[i] = -1;
		}

		docID = -1;
		nOccurance = 0;
	}

	@Override
	public int nEntry() {
		return used;
	}

	/**
	 * Hands out the posting and nulls its slot. The key stays, and nOccurance is not reduced here,
	 * unlike in getBytePostAndRemove.
	 */
	public AscendingPosting getPostByIndexAndRemove(int index) {
		assert index >= 0 && index < used : index + "," + used;
		AscendingPosting ret = posting[index];
		posting[index] = null;
		return ret;
	}

	public void getKeyByIndex(int index, ByteVector vector) {
		assert index >= 0 && index < used : index + "," + used;
		int pos = keyPos[index];
		// Example: keys "ab" and "xyz" give keyPos {0, 2} and keyDataUsed 5, so entry 0 has length
		// 2 and entry 1 has length 3.
		int wordLength = ((index == used - 1) ? keyDataUsed : keyPos[index + 1]) - pos;
		vector.init(keyData, pos, wordLength);
	}

	public int occurance() {
		return nOccurance;
	}

	public void addDocument(int pdocID) {
		// Postings are built in ascending document order, so IDs must rise strictly; calling again
		// with the same ID trips this assertion.
		assert docID < pdocID;
		docID = pdocID;
	}

	public final int addCharTerm(CharVector cv) {
		return addCharTerm(cv.vector, cv.start, cv.length);
	}

	/**
	 * Returns the entry index for the key, creating the entry if it is new, and posts the current
	 * docID to it. Chars are stored as two big-endian bytes, so a char key and its byte form share
	 * one entry.
	 */
	public final int addCharTerm(char[] symbol, int begin, int length) {
		assert length > 0;
		assert docID >= 0;

		int hashValue = bitwisehash(symbol, begin, length);

		int previousLink = -1;
		int currentLink = hashHeadPosition[hashValue];
		// When the walk ends, previousLink is the node before the match, or the chain's tail if
		// nothing matched.
		while (currentLink != -1 && !matchCharKey(symbol, begin, length, currentLink)) {
			previousLink = currentLink;
			currentLink = next[currentLink];
		}

		// A new key gets the next free index and is linked at the end of its chain.
		if (currentLink == -1) {
			currentLink = getNextBucket();
			storeCharKey(currentLink, symbol, begin, length);

			next[currentLink] = -1;
			if (previousLink == -1) {
				hashHeadPosition[hashValue] = currentLink;
			} else {
				next[previousLink] = currentLink;
			}
		} else {
			// move the found entry to the head of its chain
			if (previousLink != -1) {
				// Repeated terms then need fewer key comparisons to be found; a hit already at the
				// head (previousLink -1) is left in place.
				next[previousLink] = next[currentLink];
				next[currentLink] = hashHeadPosition[hashValue];
				hashHeadPosition[hashValue] = currentLink;
			}
		}

		// A slot holds null before its first posting or after its posting was handed out, so a new
		// posting is created on demand.
		if (posting[currentLink] == null) {
			posting[currentLink] = new AscendingPosting();
		}
		nOccurance += posting[currentLink].add(docID);

		return currentLink;
	}

	public final int addByteTerm(byte[] symbol, int begin, int length) {
		assert length > 0;
		assert docID >= 0;

		int hashValue = bitwisehash(symbol, begin, length);

		int previousLink = -1;
		int currentLink = hashHeadPosition[hashValue];
		while (currentLink != -1 && !matchByteKey(symbol, begin, length, currentLink)) {
			previousLink = currentLink;
			currentLink = next[currentLink];
		}

		if (currentLink == -1) {
			currentLink = getNextBucket();
			storeByteKey(currentLink, symbol, begin, length);

			next[currentLink] = -1;
			if (previousLink == -1) {
				hashHeadPosition[hashValue] = currentLink;
			} else {
				next[previousLink] = currentLink;
			}
		} else {
			if (previousLink != -1) {
				next[previousLink] = next[currentLink];
				next[currentLink] = hashHeadPosition[hashValue];
				hashHeadPosition[hashValue] = currentLink;
			}
		}

		if (posting[currentLink] == null) {
			posting[currentLink] = new AscendingPosting();
		}
		nOccurance += posting[currentLink].add(docID);

		return currentLink;
	}

	/**
	 * Uses the same hash and match as addByteTerm and detaches the posting. It returns null when
	 * the key is absent or its posting was already taken; the key itself stays in the table.
	 */
	public AscendingPosting getBytePostAndRemove(byte[] key, int begin, int length) {
		assert length > 0;

		int hashValue = bitwisehash(key, begin, length);

		int previousLink = -1;
		int currentLink = hashHeadPosition[hashValue];
		assert currentLink >= -1 && currentLink < used : "1," + currentLink + "," + used;
		while (currentLink != -1 && !matchByteKey(key, begin, length, currentLink)) {
			previousLink = currentLink;
			currentLink = next[currentLink];
			assert currentLink >= -1 && currentLink < used : "2," + currentLink + "," + used;
		}

		if (currentLink == -1) {
			return null;
		}

		if (previousLink != -1) {
			next[previousLink] = next[currentLink];
			next[currentLink] = hashHeadPosition[hashValue];
			hashHeadPosition[hashValue] = currentLink;
			assert currentLink >= -1 && currentLink < used : "4," + currentLink + "," + used;
		}

		AscendingPosting ret = posting[currentLink];
		if (ret == null) {
			return null;
		}
		nOccurance -= ret.length();
		posting[currentLink] = null;

		return ret;
	}

	/**
	 * Chain length for each bucket, used by printBalance.
	 */
	public int[] calcDepth() {
		int[] result = new int[bucketSize];

		for (int i = 0; i < bucketSize; i++) {
			int count = 0;
			int currentLink = hashHeadPosition[i];
			while (currentLink != -1) {
				currentLink = next[currentLink];
				count++;
			}
			result[i] = count;
		}

		return result;
	}

	public void printBalance() {
		int[] depth = calcDepth();
		// Mean chain length; b becomes the root-mean-square deviation of the chain lengths from
		// this mean.
		double expectedDepth = (double) used / (double) depth.length;
		double b = 0.0;
		int[] counter = new int[7];
		for (int i = 0; i < depth.length; i++) {
			double diff = (double) depth[i] - expectedDepth;
			b += Math.abs(diff) * Math.abs(diff);

			int idiff;
			// Non-negative distances drop by one and negative ones rise by one, then are truncated
			// and clamped to -3..3; adding 3 gives the counter index. Example: depth 5 against a
			// mean of 1.2 gives diff 3.8, then (int) 2.8 = 2, which is counted in counter[5].
			if (diff < 0) {
				idiff = (int) (diff + 1);
				if (idiff < -3) {
					idiff = -3;
				}
			} else {
				idiff = (int) (diff - 1);
				if (idiff > 3) {
					idiff = 3;
				}
			}
			counter[idiff + 3]++;
		}
		b /= depth.length;
		b = Math.sqrt(b);
		System.out.println("Tested Size = " + used);
		System.out.println("Optimal Depth = " + expectedDepth);
		System.out.println("Number of Buckets = " + depth.length);
		System.out.println("deviation = " + b);
		System.out.println("Buckets in      depth distance < -3 = " + counter[0] + "(" + counter[0] * 100.0 / depth.length
				+ "%)");
		System.out.println("Buckets in -3 < depth distance < -2 = " + counter[1] + "(" + counter[1] * 100.0 / depth.length
				+ "%)");
		System.out.println("Buckets in -2 < depth distance < -1 = " + counter[2] + "(" + counter[2] * 100.0 / depth.length
				+ "%)");
		System.out.println("Buckets in -1 < depth distance < +1 = " + counter[3] + "(" + counter[3] * 100.0 / depth.length
				+ "%)");
		System.out.println("Buckets in +1 < depth distance < +2 = " + counter[4] + "(" + counter[4] * 100.0 / depth.length
				+ "%)");
		System.out.println("Buckets in +2 < depth distance < +3 = " + counter[5] + "(" + counter[5] * 100.0 / depth.length
				+ "%)");
		System.out.println("Buckets in +3 < depth distance      = " + counter[6] + "(" + counter[6] * 100.0 / depth.length
				+ "%)");

	}

	/**
	 * Returns the next free entry index and grows keyPos, next and posting by 20% when they are
	 * full, so the default 16384 becomes 19660. hashHeadPosition keeps its size, so chains only
	 * get longer.
	 */
	private int getNextBucket() {
		if (used >= capacity) {
			capacity = (int) (capacity * 1.2);

			int[] newWordPos = new int[capacity];
			System.arraycopy(keyPos, 0, newWordPos, 0, used);

			int[] newNext = new int[capacity];
			System.arraycopy(next, 0, newNext, 0, used);

			AscendingPosting[] newPosting = new AscendingPosting[capacity];
			System.arraycopy(posting, 0, newPosting, 0, used);

			keyPos = newWordPos;
			next = newNext;
			posting = newPosting;
		}

		return (used++);
	}

	private int bitwisehash(byte[] key, int begin, int length) {
		int h = HASH_SEED;
		for (int i = begin; i < begin + length; i++) {
			h ^= ((h << 5) + (key[i] & 0xff) + (h >> 2));
		}
		return (h & MASK) % bucketSize;
	}

	/**
	 * Feeds each char's high byte and then its low byte through the same step as the byte version.
	 * The result equals the byte hash of the two-byte form that storeCharKey writes.
	 */
	private int bitwisehash(char[] key, int begin, int length) {
		int h = HASH_SEED;
		for (int i = begin; i < begin + length; i++) {
			int ch = key[i];
			h ^= ((h << 5) + ((ch & 0xff00) >>> 8) + (h >> 2));
			h ^= ((h << 5) + (ch & 0xff) + (h >> 2));
		}
		return (h & MASK) % bucketSize;
	}

	@Override
	public int approximateSize() {
		int postingSize = 0;
		for (int i = 0; i < posting.length; i++) {
			if (posting[i] != null) {
				postingSize += posting[i].byteSize();
			}
		}

		// Estimated bytes: four per hash head, four each per keyPos and next slot, the postings'
		// own sizes, the key buffer's capacity and two per occurrence.
		return bucketSize * 4 + capacity * 4 + capacity * 4 + postingSize + keyDataCapacity + nOccurance * 2;
	}

	private boolean matchByteKey(byte[] key, int begin, int length, int wordID) {
		assert wordID >= 0 && wordID < used : wordID + "," + used;
		int pos = keyPos[wordID];
		int wordLength = ((wordID == used - 1) ? keyDataUsed : keyPos[wordID + 1]) - pos;

		if (length == wordLength) {
			for (int i = 0; i < length; i++) {
				if (key[begin + i] != keyData[pos + i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private void storeByteKey(int currentLink, byte[] key, int begin, int length) {
		if (keyDataUsed + length >= keyDataCapacity) {
			// Grows to the larger of 1.2 times the capacity or just enough plus one. Example:
			// capacity 100, 98 bytes used and a 5-byte key give max(120, 104) = 120.
			keyDataCapacity = Math.max((int) (keyDataCapacity * 1.2), keyDataUsed + length + 1);
			byte[] newKeyData = new byte[keyDataCapacity];
			System.arraycopy(keyData, 0, newKeyData, 0, keyDataUsed);
			keyData = newKeyData;
		}

		keyPos[currentLink] = keyDataUsed;
		for (int i = 0; i < length; i++) {
			keyData[keyDataUsed] = key[begin + i];
			keyDataUsed++;
		}
	}

	private boolean matchCharKey(char[] key, int begin, int length, int wordID) {
		assert wordID >= 0 && wordID < used : wordID + "," + used;
		int pos = keyPos[wordID];
		int wordLength = ((wordID == used - 1) ? keyDataUsed : keyPos[wordID + 1]) - pos;

		// A stored char key takes two bytes per char, so a length mismatch rules it out before any
		// byte is compared.
		if (length * 2 == wordLength) {
			for (int i = 0; i < length; i++) {
				char ch = key[begin + i];
				if ((((ch & 0xff00) >>> 8) != (keyData[pos++] & 0xff))) {
					return false;
				}
				if (((ch & 0xff) != (keyData[pos++] & 0xff))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private void storeCharKey(int currentLink, char[] key, int begin, int length) {
		if (keyDataUsed + length * 2 >= keyDataCapacity) {
			keyDataCapacity = Math.max((int) (keyDataCapacity * 1.2), keyDataUsed + length * 2 + 1);
			byte[] newKeyData = new byte[keyDataCapacity];
			System.arraycopy(keyData, 0, newKeyData, 0, keyDataUsed);
			keyData = newKeyData;
		}

		// each char is stored as two bytes, high byte first
		keyPos[currentLink] = keyDataUsed;
		for (int i = 0; i < length; i++) {
			char ch = key[begin + i];
			keyData[keyDataUsed++] = (byte) ((ch & 0xff00) >>> 8);
			keyData[keyDataUsed++] = (byte) (ch & 0xff);
		}
	}

	@Override
	protected void writeAllEntry() throws NxException {
		// Sorts a permutation of entry indices instead of moving the keys.
		int[] index = new int[used];
		for (int i = 0; i < used; i++) {
			index[i] = i;
		}

		// Deep recursion on left partitions can overflow the stack; the overflow is reported as an
		// NxException.
		try {
			sort(index, 0, used);
		} catch (StackOverflowError e) {
			throw new NxException("MemoryVocabulary", "[ERROR] sort entries",
					"StackOverFlowError is occurred during sorting entries.");
		}

		try {
			for (int i = 0; i < used; i++) {
				int current = index[i];
				int pos = keyPos[current];
				int keyLength = ((current == used - 1) ? keyDataUsed : keyPos[current + 1]) - pos;

				// Adds reuse a matching entry, so keys are distinct and the sorted order is
				// strictly ascending.
				assert i == 0 || compKey(index[i - 1], index[i]) < 0 : i;

				BulkRunHeader.writeKey(out, keyData, pos, keyLength);
				posting[current].writeTo(out);
				// Keys stay in place, so the same entries can collect postings for a following
				// run.
				posting[current] = new AscendingPosting();
			}
		} catch (IOException e) {
			throw new NxException("MemoryVocabulary", "[ERROR] write entries", "Cannot write MemoryVocabulary entries.",
					e);
		}
	}

	/**
	 * Orders keys by unsigned bytes, and a key that is a prefix of the other sorts first. Example:
	 * "ab" vs "abc" agree on 2 bytes and "ab" has length 2, so the result is -1.
	 */
	private int compKey(int a, int b) {
		assert a < used && b < used;
		int al;
		int bl;

		int ap = keyPos[a];
		al = ((a == used - 1) ? keyDataUsed : keyPos[a + 1]) - ap;
		int bp = keyPos[b];
		bl = ((b == used - 1) ? keyDataUsed : keyPos[b + 1]) - bp;

		int len = (al > bl) ? bl : al;
		for (int i = 0; i < len; i++) {
			if (keyData[ap + i] != keyData[bp + i]) {
				return (keyData[ap + i] & 0xff) - (keyData[bp + i] & 0xff);
			}
		}
		if (al == bl) {
			return 0;
		}

		if (al == len) {
			return -1;
		}
		return 1;
	}

	/**
	 * subSort partitions the range and stores the sizes of its smaller and larger parts in parm.
	 * The left part then recurses with a new array, and the right part reuses parm, whose values
	 * are read before the call.
	 */
	private void sort(int[] x, int off, int len) {
		int[] parm = new int[2];

		if (subSort(x, off, len, parm)) {
			if (parm[0] > 1) {
				sort(x, off, parm[0], new int[2]);
			}
			if (parm[1] > 1) {
				sort(x, off + len - parm[1], parm[1], parm);
			}
		}
	}

	private void sort(int[] x, int off, int len, int[] parm) {
		if (subSort(x, off, len, parm)) {
			if (parm[0] > 1) {
				sort(x, off, parm[0], new int[2]);
			}
			if (parm[1] > 1) {
				sort(x, off + len - parm[1], parm[1], parm);
			}
		}
	}

	private boolean subSort(int[] x, int off, int len, int[] parm) {
		// Below 7 elements, insertion sort finishes the range in place and nothing is left to
		// recurse on.
		if (len < 7) {
			for (int i = off; i < len + off; i++)
				for (int j = i; j > off && (compKey(x[j - 1], x[j]) > 0); j--) {
					swap(x, j, j - 1);
				}
			return false;
		}

		// Choose a partition element, v
		int m = off + (len >> 1); // Small arrays, middle element
		if (len > 7) {
			int l = off;
			int n = off + len - 1;
			if (len > 40) { // Big arrays, pseudomedian of 9
				int s = len / 8;
				l = med3(x, l, l + s, l + 2 * s);
				m = med3(x, m - s, m, m + s);
				n = med3(x, n - 2 * s, n - s, n);
			}
			m = med3(x, l, m, n); // Mid-size, med of 3
		}
		int v = x[m];

		// Establish Invariant: v* (<v)* (>v)* v*
		int a = off, b = a, c = off + len - 1, d = c;
		while (true) {
			while (b <= c && compKey(x[b], v) <= 0) {
				if (x[b] == v) {
					swap(x, a++, b);
				}
				b++;
			}

			while (c >= b && compKey(x[c], v) >= 0) {
				if (x[c] == v) {
					swap(x, c, d--);
				}
				c--;
			}

			if (b > c) {
				break;
			}
			swap(x, b++, c--);
		}

		// Swap partition elements back to middle
		int n = off + len;
		// Moves the equal runs from both ends into the middle, between the smaller and the larger
		// part.
		int s = Math.min(a - off, b - a);
		vecswap(x, off, b - s, s);
		s = Math.min(d - c, n - d - 1);
		vecswap(x, b, n - s, s);

		parm[0] = b - a;
		parm[1] = d - c;

		return true;
	}

	private void swap(int[] x, int a, int b) {
		int t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	private void vecswap(int[] x, int a, int b, int n) {
		for (int i = 0; i < n; i++, a++, b++) {
			swap(x, a, b);
		}
	}

	/**
	 * Returns whichever of the positions a, b and c holds the median key.
	 */
	private int med3(int[] x, int a, int b, int c) {
		return (compKey(x[a], x[b]) < 0 ? (compKey(x[b], x[c]) < 0 ? b : compKey(x[a], x[c]) < 0 ? c : a) : (compKey(x[b], x[c]) > 0 ? b : compKey(x[a], x[c]) > 0 ? c
				: a));
	}

}
