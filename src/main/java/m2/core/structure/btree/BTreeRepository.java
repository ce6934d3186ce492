/*
 * Keeps a disk-backed B-tree of byte-string keys and byte data, whose pages are BTreeBucket
 * objects fetched and registered through a MemoryCache on top of the page file handled by
 * BTreeFile. Internal pages map a separator key to a 4-byte child page number, and leaf pages hold
 * the stored entries. Lookups, inserts and deletes descend from rootNum by calling findLeftMost on
 * each internal page. Inserts try the target page first, then a split with a neighbor or a new
 * page, then a three-page balance; new separators go upward through recursive inserts at level +
 * 1, and a new root is created when the root itself splits. Lookups, inserts and deletes hold the
 * file lock and the cache lock together and call cache.done() before releasing them.
 */
package m2.core.structure.btree;

import aiur.forge.util.VectorUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import m2.core.structure.CharToIntMap;
import m2.core.structure.MemoryCache;
import m2.core.structure.paged.PagedObject;

public class BTreeRepository extends BTreeFile {

	private static final long serialVersionUID = 1803111281776061452L;
	/**
	 * One-byte 0x00 key, set in the constructor. It is the separator under which a new root points
	 * to its first leaf, and it is the first key given to a page that has no entries.
	 */
	private byte[] leftFirstKey = new byte[1];
	private BTreeBucket root;
	/**
	 * Number of internal levels above the leaves: 1 for a new tree (root plus one leaf), and
	 * incremented on every root split. findLeftMostPage and getNextBucket use it to decide how far
	 * to descend.
	 */
	private int btreeLevel;
	/**
	 * Every page is reached through this cache. close() sets it to null, and flush() replaces it
	 * with a new instance.
	 */
	private MemoryCache cache = new MemoryCache(this);
	/**
	 * Running total filled by countLeafEntries. It is never reset, so calling countKeys twice
	 * doubles it.
	 */
	private int totalElementSize = 0;

	public BTreeRepository(String prefix, boolean create) throws NxException {
		this(prefix, create, DEFAULT_PAGESIZE);
	}

	public BTreeRepository(String prefix, boolean create, int pagesize)
			throws NxException {
		super(prefix, create, pagesize);
		leftFirstKey[0] = (byte) 0x00;
		// A new tree starts as a non-leaf root holding one entry, leftFirstKey mapped to an empty
		// leaf. Because that entry exists, findLeftMost always has a child to follow.
		if (create) {
			rootNum = getFreePage();
			root = createPage(rootNum, false);
			createChildLeafPage(root);
			btreeLevel = 1;
		} else {
			try {
				root = load(rootNum);
				// Reopening works out the height by walking first children from the root, so it
				// depends on rootNum having been restored by BTreeFile.
				btreeLevel = getBtreeLevel();
			} catch (NxException e) {
				throw new NxException("BTreeRepository",
						"[ERROR] initialize BTreeRepository",
						"Cannot create BTreeRepository instance.", e);
			}
		}
	}

	public long getCacheStat() {
		return cache.getCacheStat();
	}

	public void lock() {
		// The file lock is taken before the cache lock, and unlock releases them in reverse order.
		super.lock();
		cache.lock();
	}

	public void unlock() {
		// close() nulls the cache after its final unlock, so any later unlock only releases the
		// file lock.
		if (cache != null) {
			cache.unlock();
		}
		super.unlock();
	}

	public void reduce() throws NxException {
		lock();

		try {
			cache.reduce();
		} catch (NxException e) {
			throw new NxException("BTreeRepository",
					"[ERROR] reduce memory cache",
					"Cannot reduce memory cache.", e);
		} finally {
			unlock();
		}
	}

	public void close() throws NxException {
		lock();
		try {
			cache.close();
			super.close();
		} finally {
			unlock();
			cache = null;
			root = null;
		}
	}

	public void clear() throws NxException {
		lock();
		try {
			cache.clear();
			super.clear();
			rootNum = getFreePage();
			root = createPage(rootNum, false);
			createChildLeafPage(root);
			btreeLevel = 1;
		} finally {
			unlock();
		}
	}

	public void flush() throws NxException {
		lock();
		// The cache object is swapped for a new one below. The unlock must go to the instance that
		// was actually locked, not to the replacement.
		MemoryCache lockedCache = cache;
		try {
			cache.close();
			super.flush();
			cache = new MemoryCache(this);
		} finally {
			lockedCache.unlock();
			super.unlock();
		}
	}

	/**
	 * A negative page number yields null. Split and balance use the null parent this gives for an
	 * empty page stack.
	 */
	protected BTreeBucket load(int pagenum) throws NxException {
		if (pagenum < 0) {
			return null;
		}

		PagedObject page = null;

		page = cache.getPage(pagenum);

		return (BTreeBucket) page;
	}

	/**
	 * Allocates a leaf and hooks it under leftFirstKey in the given page, storing the leaf's page
	 * number as a 4-byte int. Returns that page number.
	 */
	private int createChildLeafPage(BTreeBucket page) throws NxException {
		BTreeBucket firstChild = createPage(getFreePage(), true);

		byte[] firstPagenum = new byte[4];

		VectorUtil.writeInt(firstPagenum, 0, firstChild.getPagenum());
		page.insertOverride(leftFirstKey, 0, 1, firstPagenum, 0, 4);

		return firstChild.getPagenum();
	}

	private BTreeBucket createPage(int pagenum, boolean leaf)
			throws NxException {
		BTreeBucket bucket = new BTreeBucket(pagesize, leaf);
		bucket.setPagenum(pagenum);

		// Registering the new bucket in the cache makes later load(pagenum) calls return this same
		// object before it is ever written.
		cache.put(pagenum, bucket);

		return bucket;
	}

	public boolean find(byte[] term, ByteVector result) throws NxException {
		return find(term, 0, term.length, result);
	}

	/**
	 * Each internal step uses findLeftMost to write the child's page number into result, which is
	 * then decoded as an int at result.start. At the leaf, result is reused to receive the found
	 * entry.
	 */
	public boolean find(byte[] term, int toff, int termlen, ByteVector result)
			throws NxException {
		lock();
		try {
			BTreeBucket curr = load(rootNum);
			while (!curr.getLeaf()) {
				if (!curr.findLeftMost(term, toff, termlen, result)) {
					throw new RuntimeException(
							"Illegal BTreeRepository status. Cannot find left most page.");
				}

				int pagenum = VectorUtil.readInt(result.vector, result.start);
				curr = load(pagenum);
			}

			return curr.find(term, toff, termlen, result);
		} finally {
			cache.done();
			unlock();
		}
	}

	public ByteVector[] findRightKeys(byte[] term, int start, int length)
			throws NxException {
		return findRightKeys(term, 0, term.length, start, length);
	}

	/**
	 * Returns the term itself followed by up to length - 1 keys that come after it in key order,
	 * crossing into later leaves through getNextBucket. It returns null if the term is absent.
	 * length must be at least 1, because slot 0 is filled unconditionally. Example: leaf keys a,
	 * b, c and the next leaf d, e; term b with length 4 gives [b, c, d, e].
	 */
	public ByteVector[] findRightKeys(byte[] term, int toff, int termlen,
			int start, int length) throws NxException {
		int found = 0;
		ByteVector[] rightKeys = new ByteVector[length];
		rightKeys[0] = new ByteVector();
		ByteVector result = new ByteVector();
		lock();
		try {
			BTreeBucket curr = load(rootNum);
			while (!curr.getLeaf()) {
				if (!curr.findLeftMost(term, toff, termlen, result)) {
					throw new RuntimeException(
							"Illegal BTreeRepository status. Cannot find left most page.");
				}

				int pagenum = VectorUtil.readInt(result.vector, result.start);
				curr = load(pagenum);
			}

			boolean keyFound = curr.find(term, toff, termlen, result);
			if (keyFound == false)
				return null;

			// The term occupies slot 0, so the scan below starts at the index just after it.
			rightKeys[found++].init(term, toff, termlen);

			// curr에서 현재위치 다음 index를 찾아서 right key들을 결과에 집어넣는다.
			// leafnode에 더이상 key가 없다면 다음 leaf로 넘어간다.
			int currIndex = curr.findIndex(term, toff, termlen) + 1;

			// With length 1 only the term itself is returned.
			if (length == found) {
				return trimArray(rightKeys, found);
			}

			while (true) {
				// getKey returns false once the index passes the last entry, which is the signal
				// to move to the next leaf.
				if (curr.getKey(currIndex++, result)) {
					rightKeys[found++] = new ByteVector(result.vector,
							result.start, result.length);
				} else {
					// leaf를 넘어간 부분은 인덱스가 0이니까 처음부터 인덱스가 해당길이가 나올때까지 따라간다.
					curr = getNextBucket(curr, 0);
					while (true) {
						if (length <= found) {
							return trimArray(rightKeys, found);
						} else if (curr != null) {
							currIndex = 0;
							do {
								if (curr.getKey(currIndex++, result)) {
									rightKeys[found++] = new ByteVector(result.vector,
											result.start, result.length);
									if (length == found) {
										return trimArray(rightKeys, found);
									}
								} else {
									curr = getNextBucket(curr, 0);
									currIndex = 0;
								}
							} while (curr != null);
						} else {
							return trimArray(rightKeys, found);
						}
					}
				}

				if (length == found)
					break;
			}
		} finally {
			cache.done();
			unlock();
		}

		return trimArray(rightKeys, found);
	}

	/**
	 * Shrinks the result to exactly size elements, so callers can use the array length as the
	 * number of keys found.
	 */
	private ByteVector[] trimArray(ByteVector[] org, int size) {
		ByteVector[] na = new ByteVector[size];
		System.arraycopy(org, 0, na, 0, size);
		return na;
	}

	// 아래 메소드들은 btree에 저장되지 않은 leaf인 page에 대해 첫번째 key를 찾아서 다시 내려가는 식으로 해서 찾음
	private BTreeBucket getNextBucket(BTreeBucket currentBucket, int level)
			throws NxException {
		// Descends btreeLevel - level steps along this page's stored first key, remembering the
		// last internal page passed. For a leaf (level 0) that is the leaf's parent.
		int currLevel = btreeLevel;
		BTreeBucket parent = null;
		ByteVector firstKey = currentBucket.getFirstKey();
		ByteVector result = new ByteVector();
		ByteVector nextFirstKey = new ByteVector();
		BTreeBucket curr = load(rootNum);

		while (currLevel > level) {
			if (!curr
					.findLeftMost(firstKey.vector, firstKey.start,
							firstKey.length, result)) {
				throw new RuntimeException(
						"Illegal BTreeRepository status. Cannot find left most page.");
			}
			int pagenum = VectorUtil.readInt(result.vector, result.start);
			parent = curr;
			curr = load(pagenum); // parent를 찾기 위한 과정

			--currLevel;
		}

		// No step was taken, meaning the page is at root level, so it has no sibling.
		if (parent == null) {
			return null; // 다음 페이지가 없음을 표시
		}

		// findNext gives the parent's entry after firstKey. If one exists, its child is the next
		// page at the same level.
		if (parent.findNext(firstKey.vector, firstKey.start, firstKey.length,
				result, nextFirstKey)) {
			int pagenum = VectorUtil.readInt(result.vector, result.start);
			return load(pagenum);
		} else {
			// The page was its parent's last child, so the next page is the first child of the
			// parent's own next sibling, found one level up. Example: with btreeLevel 2 and leaf L
			// last under P1, root entries P1, P2: the call on P1 at level 1 returns P2, and the
			// first entry of P2 gives the leaf returned.
			BTreeBucket pNext = getNextBucket(parent, level + 1);
			if (pNext == null) {
				return null;
			}
			pNext.findFirstEntry(result);
			int pagenum = VectorUtil.readInt(result.vector, result.start);
			pNext = load(pagenum);
			return pNext;
		}
	}

	public boolean insertOverride(byte[] term, byte[] data) throws NxException {
		return insertOverride(term, 0, term.length, data, 0, data.length);
	}

	public boolean insertOverride(byte[] term, int toff, int termlen,
			byte[] data, int doff, int dlen) throws NxException {
		return insertOverride(term, toff, termlen, data, doff, dlen, 0);
	}

	public boolean insertIfAbsent(byte[] term, byte[] data) throws NxException {
		return insertIfAbsent(term, 0, term.length, data, 0, data.length);
	}

	public boolean insertIfAbsent(byte[] term, int toff, int termlen,
			byte[] data, int doff, int dlen) throws NxException {
		return insertIfAbsent(term, toff, termlen, data, doff, dlen, 0);
	}

	public boolean insertUpdate(byte[] term, byte[] data) throws NxException {
		return insertUpdate(term, 0, term.length, data, 0, data.length);
	}

	public boolean insertUpdate(byte[] term, int toff, int termlen,
			byte[] data, int doff, int dlen) throws NxException {
		return insertUpdate(term, toff, termlen, data, doff, dlen, 0);
	}

	/**
	 * level selects the depth of the target page: 0 is a leaf, and level + 1 is used to place
	 * separators into the parent of a page that split. Both key and data lengths are checked
	 * against dataSizeLimit, and an IOException is wrapped into NxException.
	 */
	private boolean insertOverride(byte[] term, int toff, int termlen,
			byte[] data, int doff, int dlen, int level) throws NxException {
		try {
			if (dlen > this.dataSizeLimit) {
				throw new IOException(
						new StringBuilder()
								.append(
										"Cannot insert data. Input data exceed data size limit : ")
								.append(dlen).append(", limit : ").append(
										this.dataSizeLimit).toString());
			}
			if (termlen > this.dataSizeLimit) {
				throw new IOException(
						new StringBuilder()
								.append(
										"Cannot insert data. Input key exceed data size limit : ")
								.append(termlen).append(", limit : ").append(
										this.dataSizeLimit).toString());
			}
		} catch (IOException e) {
			throw new NxException("BTreeRepository",
					"[ERROR] insert data",
					"Cannot insert data.", e);
		}

		// findLeftMostPage fills this stack with the page numbers passed on the way down, so
		// stack.current() is the parent that split and balance work on.
		BTreePageStack stack = new BTreePageStack();
		lock();
		try {
			BTreeBucket curr = findLeftMostPage(term, toff, termlen, level,
					stack);

			// Only leaf-level inserts of a new key count toward nVocabulary; separator inserts and
			// replacements do not.
			if (level == 0 && curr.binsearch(term, toff, termlen) < 0) {
				nVocabulary++;
			}

			// Short-circuit order: split runs only if the plain insert did not fit, and balance
			// runs only if split also failed. False is returned only when all three fail.
			if (!curr.insertOverride(term, toff, termlen, data, doff, dlen)
					&& !split(curr, term, toff, termlen, data, doff, dlen,
							stack, level)
					&& !balance(curr, term, toff, termlen, data, doff, dlen,
							stack, level)) {
				return false;
			}
		} finally {
			cache.done();
			unlock();
		}

		return true;
	}

	private boolean insertUpdate(byte[] term, int toff, int termlen,
			byte[] data, int doff, int dlen, int level) throws NxException {
		try {
			if (dlen > this.dataSizeLimit) {
				throw new IOException(
						new StringBuilder()
								.append(
										"Cannot insert data. Input data exceed data size limit : ")
								.append(dlen).append(", limit : ").append(
										this.dataSizeLimit).toString());
			}
			if (termlen > this.dataSizeLimit) {
				throw new IOException(
						new StringBuilder()
								.append(
										"Cannot insert data. Input key exceed data size limit : ")
								.append(termlen).append(", limit : ").append(
										this.dataSizeLimit).toString());
			}
		} catch (IOException e) {
			throw new NxException("BTreeRepository",
					"[ERROR] insert data",
					"Cannot insert data.", e);
		}

		BTreePageStack stack = new BTreePageStack();
		lock();
		try {
			BTreeBucket curr = findLeftMostPage(term, toff, termlen, level,
					stack);

			// The key must already exist. An absent key returns false without inserting, and
			// nVocabulary is not changed because the key is removed and put back.
			if (curr.delete(term, toff, termlen) == false) {
				return false;
			} else {
				if (!curr.insertOverride(term, toff, termlen, data, doff, dlen)
						&& !split(curr, term, toff, termlen, data, doff, dlen,
								stack, level)
						&& !balance(curr, term, toff, termlen, data, doff,
								dlen, stack, level)) {
					return false;
				}
			}
		} finally {
			cache.done();
			unlock();
		}

		return true;
	}
	
	private boolean insertIfAbsent(byte[] term, int toff, int termlen,
			byte[] data, int doff, int dlen, int level) throws NxException {
		try {
			if (dlen > this.dataSizeLimit) {
				throw new IOException(
						new StringBuilder()
								.append(
										"Cannot insert data. Input data exceed data size limit : ")
								.append(dlen).append(", limit : ").append(
										this.dataSizeLimit).toString());
			}
			if (termlen > this.dataSizeLimit) {
				throw new IOException(
						new StringBuilder()
								.append(
										"Cannot insert data. Input key exceed data size limit : ")
								.append(termlen).append(", limit : ").append(
										this.dataSizeLimit).toString());
			}
		} catch (IOException e) {
			throw new NxException("BTreeRepository",
					"[ERROR] insert data",
					"Cannot insert data.", e);
		}

		BTreePageStack stack = new BTreePageStack();
		lock();
		try {
			BTreeBucket curr = findLeftMostPage(term, toff, termlen, level,
					stack);

			// An existing key is left untouched and reported as false. Only a new leaf-level key
			// is counted.
			if (curr.binsearch(term, toff, termlen) >= 0) {
				return false;
			} else {
				if (level == 0) {
					nVocabulary++;
				}

				if (!curr.insertOverride(term, toff, termlen, data, doff, dlen)
						&& !split(curr, term, toff, termlen, data, doff,
								dlen, stack, level)
						&& !balance(curr, term, toff, termlen, data, doff,
								dlen, stack, level)) {
					return false;
				}
			}
		} finally {
			cache.done();
			unlock();
		}

		return true;
	}

	/**
	 * Moves entries between the full page and a neighbor, or a new empty page, then adds the right
	 * page's separator to the parent and inserts the entry. It returns false when either half is
	 * still too tight, leaving the stack's neighbor set for balance.
	 */
	private boolean split(BTreeBucket current, byte[] term, int toff,
			int termlen, byte[] data, int doff, int dlen,
			BTreePageStack stack, int level) throws NxException {
		// findNeighbor reports the neighbor's side: RIGHT (1), LEFT (-1), or EMPTY (0) when the
		// parent has no sibling to use.
		int whichNeighbor = 0;
		final int RIGHT = 1;
		final int LEFT = -1;
		final int EMPTY = 0;

		// find parent
		BTreeBucket parent = load(stack.current());
		// With no parent the page being split is the root. A new internal root is created that
		// points to it under its first key, and the tree grows by one level.
		if (parent == null) { // root splitting
			parent = createPage(getFreePage(), false);

			setFirstKey(current);
			byte[] currPagenum = getPagenumBytes(current);

			boolean isRootInserted = parent.insertOverride(
					current.getFirstKey().vector, current.getFirstKey().start,
					current.getFirstKey().length, currPagenum, 0, 4);
			assert isRootInserted : "fail";

			this.rootNum = parent.getPagenum();
			this.btreeLevel++;
		}

		// 오른쪽 or 왼쪽 neighbor 생성
		ByteVector neighborPage = new ByteVector();
		ByteVector neighborPageFirstKey = new ByteVector();
		ByteVector currentFirstKey = current.getFirstKey();

		// Fills neighborPage with the sibling's page number and neighborPageFirstKey with its
		// separator, which is then stored on the loaded neighbor.
		whichNeighbor = parent.findNeighbor(currentFirstKey.vector,
				currentFirstKey.start, currentFirstKey.length, neighborPage,
				neighborPageFirstKey);

		BTreeBucket neighbor;
		if (whichNeighbor != EMPTY) {
			neighbor = load(VectorUtil.readInt(neighborPage.vector,
					neighborPage.start));
			neighbor.setFirstKey(neighborPageFirstKey);
		} else {
			neighbor = createPage(getFreePage(), (level == 0));
		}

		// Remembered so balance can load the same neighbor if this split fails.
		stack.setNeighbor(neighbor.getPagenum());

		boolean isSplitted;
		// For RIGHT and EMPTY the current page is the left half, and for LEFT the neighbor is.
		// left always precedes right in key order.
		BTreeBucket right = (whichNeighbor >= 0 ? neighbor : current);
		BTreeBucket left = (whichNeighbor >= 0 ? current : neighbor);

		if (whichNeighbor != EMPTY) {
			// split
			isSplitted = left.split(right);
		} else {
			// empty split
			isSplitted = left.splitEmpty(right, true);
		}

		// Both halves need more than termlen + 4 + dlen unused bytes. Example: a 10-byte key and
		// 20-byte data require over 34 free bytes on each side, otherwise balance is tried.
		if (!isSplitted || left.unused() <= termlen + 4 + dlen
				|| right.unused() <= termlen + 4 + dlen) {
			return false;
		}

		// parent에 오른쪽 page 삽입
		if (whichNeighbor != EMPTY) {
			// This runs before setFirstKey(right), so it removes the parent's old separator for
			// right before the recomputed one is added.
			boolean isUpdated = parent.delete(right.getFirstKey().vector,
					right.getFirstKey().start, right.getFirstKey().length);
			assert isUpdated : "delete fail";
		}

		setFirstKey(right);
		byte[] pagenum = getPagenumBytes(right);
		boolean isUpdated = parent.insertOverride(right.getFirstKey().vector,
				right.getFirstKey().start, right.getFirstKey().length, pagenum,
				0, 4);
		// The parent has no room, so the separator goes in through a full insert one level up,
		// which can itself split or balance the parent and possibly the root.
		if (!isUpdated) {
			isUpdated = insertOverride(right.getFirstKey().vector, right
					.getFirstKey().start, right.getFirstKey().length, pagenum,
					0, 4, level + 1);
		}
		assert isUpdated : "insert fail";

		// insert
		isUpdated = selectInsert(left, right, term, toff, termlen, data, doff,
				dlen);
		// The result is that of inserting the entry itself. Separator failures are checked only by
		// assertions.
		return isUpdated;
	}

	/**
	 * Recomputes both first keys from the pages' current contents. The entry goes right when it
	 * sorts after right's first key, otherwise left. Example: right starting at "m" takes "q", and
	 * left takes "c".
	 */
	private boolean selectInsert(BTreeBucket left, BTreeBucket right,
			byte[] term, int toff, int termlen, byte[] data, int doff, int dlen)
			throws NxException {
		boolean isInserted = false;

		setFirstKey(right);
		setFirstKey(left);

		if (right.getFirstKey().compareTo(new ByteVector(term, toff, termlen)) < 0) {
			isInserted = right.insertOverride(term, toff, termlen, data, doff,
					dlen);
		} else {
			isInserted = left.insertOverride(term, toff, termlen, data, doff,
					dlen);
		}

		return isInserted;
	}

	/**
	 * Used after split fails. It orders the current page and the neighbor chosen by split, fills a
	 * third page through newPage.balance, inserts the entry where it sorts, then re-adds
	 * separators for newPage and right through full upper-level inserts. It returns whether the
	 * last separator insert succeeded.
	 */
	private boolean balance(BTreeBucket current, byte[] term, int toff,
			int termlen, byte[] data, int doff, int dlen,
			BTreePageStack stack, int level) throws NxException {
		boolean isBalanced = false;
		// A page at level 0 or below is a leaf, so the new page matches the pages it sits between.
		boolean isLeaf = (level <= 0);
		BTreeBucket parent = load(stack.current());

		// The neighbor page number was stored on the stack by the split attempt that just failed.
		BTreeBucket neighbor = load(stack.getNeighbor());

		BTreeBucket newPage = createPage(getFreePage(), isLeaf);

		BTreeBucket left, right;
		if (neighbor.getFirstKey().compareTo(current.getFirstKey()) > 0) {
			left = current;
			right = neighbor;
		} else {
			left = neighbor;
			right = current;
		}

		// parent 2번째 삭제
		boolean isUpdated = parent.delete(right.getFirstKey().vector, right
				.getFirstKey().start, right.getFirstKey().length);
		// The right page's separator is dropped now and re-added after balancing, once its first
		// key may have changed.
		assert isUpdated : "delete Fail";

		// balance
		isBalanced = newPage.balance(left, right);
		assert isBalanced : "balance fail";

		// insert
		boolean isInserted = false;
		setFirstKey(right);
		setFirstKey(newPage);
		ByteVector termVector = new ByteVector(term, toff, termlen);
		// Pages are checked right to left, so the entry lands in the page whose first key it
		// follows: left < newPage < right by first key.
		if (right.getFirstKey().compareTo(termVector) < 0) {
			isInserted = right.insertOverride(term, toff, termlen, data, doff,
					dlen);
		} else if (newPage.getFirstKey().compareTo(termVector) < 0) {
			isInserted = newPage.insertOverride(term, toff, termlen, data,
					doff, dlen);
		} else {
			isInserted = left.insertOverride(term, toff, termlen, data, doff,
					dlen);
		}

		// parent에 새로운 페이지 삽입
		setFirstKey(newPage);
		byte[] pagenum = getPagenumBytes(newPage);
		// Each separator goes in at level + 1 through a full insert, because the parent can fill
		// up here too.
		isUpdated = insertOverride(newPage.getFirstKey().vector, newPage
				.getFirstKey().start, newPage.getFirstKey().length, pagenum, 0,
				4, level + 1);
		assert isUpdated : "새로운 page 삽입 실패";
		// The parent is fetched again from the cache by page number after each upper-level insert,
		// since that insert can split or rebalance it.
		parent = load(parent.getPagenum());

		// parent에 right neighbor page 삽입
		setFirstKey(right);
		pagenum = getPagenumBytes(right);
		isUpdated = insertOverride(right.getFirstKey().vector, right
				.getFirstKey().start, right.getFirstKey().length, pagenum, 0,
				4, level + 1);
		assert isUpdated : "right neighbor page 삽입 실패";
		parent = load(parent.getPagenum());

		// If the chosen page is still too full, the whole insert is retried from the root at the
		// same level, once the parent leads to newPage and right again. The retry counts the
		// entry a second time.
		if (!isInserted) {
			if (level == 0) {
				nVocabulary--;
			}
			isInserted = insertOverride(term, toff, termlen, data, doff, dlen,
					level);
		}
		assert isInserted : "insert fail";

		return isUpdated;
	}

	/**
	 * Descends until reaching a leaf or btreeLevel - level steps, whichever comes first, and
	 * returns the page found at the requested level. Example: with btreeLevel 2 and level 1, one
	 * step is taken and the root is the only stack entry. When level equals btreeLevel nothing is
	 * pushed, which is the case split handles as a root split.
	 */
	private BTreeBucket findLeftMostPage(byte[] term, int toff, int termlen,
			int level, BTreePageStack stack) throws NxException {
		ByteVector result = new ByteVector();
		ByteVector key = new ByteVector();

		int currentLevel = 0;

		BTreeBucket curr = load(rootNum);

		while (!curr.getLeaf() && currentLevel < (btreeLevel - level)) {
			if (!curr.findLeftMost(term, toff, termlen, result, key)) {
				throw new RuntimeException(
						"Illegal BTreeRepository status. Cannot find left most page.");
			}

			int pagenum = VectorUtil.readInt(result.vector, result.start);

			stack.push(curr.getPagenum());
			curr = load(pagenum);
			// Each child on the path gets the separator that led to it as its first key. Split and
			// balance compare and delete by that key.
			curr.setFirstKey(key);

			++currentLevel;
		}

		return curr;
	}

	/**
	 * Encodes a page number as the 4-byte child pointer stored as data in internal pages.
	 */
	private byte[] getPagenumBytes(BTreeBucket page) {
		byte[] pagenumBytes = new byte[4];

		VectorUtil.writeInt(pagenumBytes, 0, page.getPagenum());

		return pagenumBytes;
	}

	public boolean delete(byte[] term) throws NxException {
		return delete(term, 0, term.length);
	}

	public boolean delete(byte[] term, int termlen) throws NxException {
		return delete(term, 0, termlen);
	}

	public boolean delete(byte[] term, int toff, int termlen)
			throws NxException {
		ByteVector result = new ByteVector();

		lock();
		try {
			BTreeBucket curr = load(rootNum);
			while (!curr.getLeaf()) {
				if (!curr.findLeftMost(term, toff, termlen, result)) {
					throw new RuntimeException(
							"Illegal BTreeRepository status. Cannot find left most page.");
				}

				int pagenum = VectorUtil.readInt(result.vector, result.start);
				curr = load(pagenum);
			}

			if (!curr.delete(term, toff, termlen)) {
				return false;
			}
			// The count drops only when the leaf really held the key. Pages are not merged here.
			nVocabulary--;
			return true;
		} finally {
			cache.done();
			unlock();
		}
	}

	/**
	 * Copies the key into a fresh array, so later reuse of the source ByteVector cannot change the
	 * page's stored key.
	 */
	private void setFirstKey(BTreeBucket page, ByteVector firstKey) {
		byte[] newKey = new byte[firstKey.length];
		System.arraycopy(firstKey.vector, firstKey.start, newKey, 0,
				firstKey.length);

		page.setFirstKey(new ByteVector(newKey, 0, newKey.length));
	}

	/**
	 * Recomputes a page's first key from its first entry. An empty page gets leftFirstKey. The
	 * bytes are copied for the same reason as above.
	 */
	private void setFirstKey(BTreeBucket page) {
		ByteVector firstKey = new ByteVector();

		if (page.entries > 0) {
			page.findFirstKey(firstKey);
		} else {
			firstKey.init(leftFirstKey, 0, 1);
		}

		byte[] newKey = new byte[firstKey.length];
		System.arraycopy(firstKey.vector, firstKey.start, newKey, 0,
				firstKey.length);

		page.setFirstKey(new ByteVector(newKey, 0, newKey.length));
	}

	/**
	 * @return Returns the btreeLevel.
	 */
	public int getBtreeLevel() throws NxException {
		// getLevel counts pages from the root to a leaf, inclusive. Root plus leaf gives 2, so
		// this returns 1, matching the constructor's starting btreeLevel.
		return getLevel() - 1;
	}

	/**
	 * This is nVocabulary, kept up to date by inserts of new leaf keys and by successful deletes.
	 */
	public long getEntrySize() {
		return nVocabulary;
	}
	
	/**
	 * Sums the unused bytes of every page reachable from the root.
	 */
	public long unused() throws NxException {
		return totalUnused(load(rootNum));
	}
	
	public double fillRate() throws NxException {
		// Example: 10 pages of 4096 bytes with 10240 bytes unused gives (40960 - 10240) / 40960 =
		// 0.75. With no pages the double division yields NaN.
		double totalSize = this.getPageCount() * this.getPageSize();

		return (totalSize - this.unused()) / totalSize;
	}

	/**
	 * Every internal entry's data is a 4-byte child page number, so the recursion visits each page
	 * once through its parent.
	 */
	private long totalUnused(BTreeBucket page) throws NxException {
		long unused = 0;
		ByteVector key = new ByteVector();
		ByteVector data = new ByteVector();

		unused += page.unused();

		if (page.getLeaf()) {
			return unused;
		} else {
			for (int i = 0; i < page.entries; ++i) {
				page.readEntry(i, key, data);

				BTreeBucket currentPage = load(VectorUtil.readInt(data.vector,
						data.start));

				unused += totalUnused(currentPage);
			}
		}

		return unused;
	}

	public long getPageCount() throws NxException {
		return (long) nPage;
	}
	
	/**
	 * Counts pages below the given page, not the page itself. Each internal page adds its number
	 * of children, and leaves add 0. Example: a root with 2 internal children of 3 leaves each
	 * gives 2 + 3 + 3 = 8.
	 */
	public long getPageCount(BTreeBucket page) throws NxException {
		long pageCount = 0;
		ByteVector key = new ByteVector();
		ByteVector data = new ByteVector();

		if (page.getLeaf()) {
			return 0;
		}

		pageCount += page.entries;
		
		for (int i = 0; i < page.entries; ++i) {
			page.readEntry(i, key, data);

			BTreeBucket currentPage = load(VectorUtil.readInt(data.vector,
					data.start));

			pageCount += getPageCount(currentPage);
		}

		return pageCount;
	}

	public int getPageSize() {
		return pagesize;
	}

	/**
	 * Prints the subtree depth-first in pre-order, with a header line per child (entry index, page
	 * number, separator key decoded with the platform charset, unused bytes, leaf flag) followed
	 * by its entries.
	 */
	public void printAll(BTreeBucket page) throws NxException {
		ByteVector key = new ByteVector();
		ByteVector data = new ByteVector();

		if (page.getLeaf()) {
			return;
		} else {
			for (int i = 0; i < page.entries; ++i) {
				page.readEntry(i, key, data);

				BTreeBucket currentPage = load(VectorUtil.readInt(data.vector,
						data.start));

				System.out.println("\n *************************** ("
						+ (i) + ")("
						+ currentPage.getPagenum() + ") "
						+ new String(key.vector, key.start, key.length) + "["
						+ currentPage.unused() + "] [" + currentPage.getLeaf() + "]"
						+ "***************************");
				currentPage.printEntryList();

				printAll(currentPage);
			}
		}

	}

	/**
	 * Adds the root's entries, then those of every page below it, into the given map, and returns
	 * the same map.
	 */
	public CharToIntMap getDfMap(CharToIntMap dfMap, int limit)
			throws NxException {

		load(rootNum).addDfEntryList(dfMap);
		addDfEntries(load(rootNum), dfMap);
		return dfMap;
	}

	public CharToIntMap getDfMap(String prefix, int limit) throws NxException {
		// Same traversal, into a new CharToIntMap created for a file at prefix with the given
		// limit.
		CharToIntMap dfMap = new CharToIntMap(new File(prefix), true, limit);
		load(rootNum).addDfEntryList(dfMap);
		addDfEntries(load(rootNum), dfMap);
		return dfMap;
	}

	/**
	 * Pre-order walk: each child's entries are added before its own subtree.
	 */
	private void addDfEntries(BTreeBucket page, CharToIntMap dfMap)
			throws NxException {
		ByteVector key = new ByteVector();
		ByteVector data = new ByteVector();

		if (page.getLeaf()) {
			return;
		} else {
			for (int i = 0; i < page.entries; ++i) {
				page.readEntry(i, key, data);

				BTreeBucket currentPage = load(VectorUtil.readInt(data.vector,
						data.start));

				currentPage.addDfEntryList(dfMap);

				addDfEntries(currentPage, dfMap);
			}
		}
	}

	/**
	 * Prints the root's entries first, because printAll(page) prints only the children of the page
	 * it is given.
	 */
	public void printAll() throws NxException {
		System.out.println("\n *************************** ROOT (" + "root"
				+ ") [" + load(rootNum).getPagenum() + "]" + "***************************");
		load(rootNum).printEntryList();
		printAll(load(rootNum));
	}

	/**
	 * Writes the root's entries first, then every other page in the pre-order of writePage.
	 */
	public void writeAll(BufferedWriter writer) throws IOException,
			NxException {
		load(rootNum).writeEntryList(writer);
		writePage(load(rootNum), writer);
	}

	public void writePage(BTreeBucket page, BufferedWriter writer)
			throws NxException, IOException {
		ByteVector key = new ByteVector();
		ByteVector data = new ByteVector();

		if (page.getLeaf()) {
			return;
		} else {
			for (int i = 0; i < page.entries; ++i) {
				page.readEntry(i, key, data);

				BTreeBucket currentPage = load(VectorUtil.readInt(data.vector,
						data.start));

				currentPage.writeEntryList(writer);

				writePage(currentPage, writer);
			}
		}

	}
	
	/**
	 * Adds the number of leaf entries into totalElementSize; read the result with
	 * getTotalElementSize.
	 */
	public void countKeys() throws NxException {
		countLeafEntries(load(rootNum));
	}
	
	public void countLeafEntries(BTreeBucket page) throws NxException {
		ByteVector key = new ByteVector();
		ByteVector data = new ByteVector();

		if (page.getLeaf()) {
			// Only leaves add to the total, so separator entries in internal pages are never
			// counted.
			totalElementSize += page.getEntries();
			return;
		} else {
			for (int i = 0; i < page.getEntries(); ++i) {
				page.readEntry(i, key, data);

				BTreeBucket currentPage = load(VectorUtil.readInt(data.vector,
						data.start));

				countLeafEntries(currentPage);
			}
		}
	}

	/**
	 * Counts the levels from the given page down to a leaf.
	 */
	private int getLevel(BTreeBucket page) throws NxException {
		int level = 1;
		ByteVector key = new ByteVector();
		ByteVector data = new ByteVector();

		if (page.getLeaf()) {
			return 1;
		}

		// Only entry 0 is followed, so the count assumes every leaf sits at the same depth.
		page.readEntry(0, key, data);

		BTreeBucket currentPage = load(VectorUtil.readInt(data.vector,
				data.start));

		level += getLevel(currentPage);

		return level;
	}

	private int getLevel() throws NxException {
		return getLevel(load(rootNum));
	}

	public MemoryCache getCache() {
		return cache;
	}
	
	public int getTotalElementSize() {
		return totalElementSize;
	}
	
	/**
	 * Opens each argument as an existing repository prefix and prints its leaf entry count. The
	 * counter is per instance, so each repository's figure is printed on its own.
	 */
	public static void main(String[] args) throws NxException {
		for(int i=0; i<args.length; i++) {	
			BTreeRepository repository = new BTreeRepository(args[i], false);
			
			repository.countKeys();
			System.out.println(repository.getTotalElementSize());
		}
		
	}
}
