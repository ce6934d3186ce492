/*
 * Keeps loaded PagedObject pages in memory, keyed by a long page number, and evicts the least
 * recently used ones when cache memory grows too large. A chained hash table with a power-of-two
 * size finds entries. A circular doubly linked list through header orders them from eldest
 * (header.after) to newest, and each lookup moves its entry to the newest end. Memory is counted
 * in MemoryCache's static cacheSize, which all caches share. The cache registers with
 * MemoryCacheManager, so that done can ask it to make registered caches reduce themselves.
 */
package m2.core.structure;

import aiur.nexus.common.NxException;

import java.util.concurrent.locks.ReentrantLock;

import m2.core.structure.paged.PagedFileManagerLongKey;
import m2.core.structure.paged.PagedObject;

public class MemoryCacheLongKey implements ReducibleMemoryCache {
	
	/**
	 * 초기 메모리 적재 사이즈는 256 개 페이지
	 */
	final static int DEFAULT_INITIAL_CAPACITY = 256;
	
	/**
	 * 최대 적재 사이즈
	 */
	final static int MAXIMUM_CAPACITY = 1 << 30;
	
	/**
	 * 캐쉬가 적재되는 비율로 Capacity 가 이 비율을 넘어서면 2배의 크기로 확장됨
	 */
	final static float DEFAULT_LOAD_FACTOR = 0.75f;
	
	private final PagedFileManagerLongKey manager;
	private final float loadFactor;
	private int threshold;
	private transient Entry header;
	private transient Entry[] table;
	private transient int mask;
	private transient int size;
	private final transient int initialCapacity;
	/**
	 * This lock is separate from the object monitor that the synchronized methods use, so holding
	 * it does not block them.
	 */
	private ReentrantLock lock;
	
	public MemoryCacheLongKey(PagedFileManagerLongKey manager, int initialCapacity,
			float loadFactor) {
		if (initialCapacity < 0) { throw new IllegalArgumentException(
				"Illegal initial capacity: " + initialCapacity); }

		if (initialCapacity > MAXIMUM_CAPACITY) {
			initialCapacity = MAXIMUM_CAPACITY;
		}

		if (loadFactor <= 0 || Float.isNaN(loadFactor)) { throw new IllegalArgumentException(
				"Illegal load factor: " + loadFactor); }

		this.initialCapacity = initialCapacity;
		this.manager = manager;
		this.loadFactor = loadFactor;

		lock = new ReentrantLock();
		init();
		MemoryCacheManager.getInstance().regist(this);
	}
	
	public MemoryCacheLongKey(PagedFileManagerLongKey manager, int initialCapacity) {
		this(manager, initialCapacity, DEFAULT_LOAD_FACTOR);
	}
	
	public MemoryCacheLongKey(PagedFileManagerLongKey manager) {
		this(manager, DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
	}
	
	public void lock() {
		lock.lock();
	}

	public void unlock() {
		if (lock.isLocked()) {
			lock.unlock();
		}
	}
	
	/**
	 * 메모리 캐쉬의 상태를 확인
	 * @return 메모리 캐쉬 사용량
	 */
	public long getCacheStat() {
		// Returns the counter shared by all caches, not this cache's own usage.
		return MemoryCache.cacheSize.get();
	}
	
	private void setTable(int capacity) {
		table = new Entry[capacity];
		mask = capacity - 1;
		threshold = (int) (capacity * loadFactor);
	}

	private void init() {
		// Rounds up to a power of two so mask works as a modulo: 0 gives 1, 256 stays 256 and 300
		// becomes 512.
		int capacity = 1;
		while (capacity < initialCapacity) {
			capacity <<= 1;
		}

		setTable(capacity);
		// Sentinel with no value; an empty list is header linked to itself.
		header = new Entry(-1, null, null);
		header.before = header.after = header;
	}
	
	/**
	 * 모든 메모리 캐쉬용 메모리 버퍼 초기화
	 * 이 호출이 발생하면 비 저장 데이터가 모두 초기화됨
	 */
	public synchronized void clear() throws NxException {		
		if(header != null) {
			// Only the shared counter is adjusted; the pages are dropped without
			// manager.releasePage, unlike in close and reduce.
			for (Entry e = header.after; e != header; e = e.after) {
				MemoryCache.cacheSize.addAndGet(-e.value.size());
			}
		}
		init();
		size = 0;
	}
	
	/**
	 * 이 메모리 매니저에 대해 자원 반환 수행
	 */
	public synchronized void close() throws NxException {		
		if(header == null) { return; }
		
		for (Entry e = header.after; e != header; e = e.after) {
			manager.releasePage(e.page, e.value);
			MemoryCache.cacheSize.addAndGet(-e.value.size());
		}
		
		header = null;
		table = null;
		MemoryCacheManager.getInstance().remove(this);
	}
	
	/**
	 * 페이지를 반환한다.
	 * @param page 불러올 페이지 번호
	 * @return 불러와지는 개체
	 */
	public synchronized PagedObject getPage(long page) throws NxException {
		PagedObject obj = get(page);
		if (obj == null) {
			obj = manager.loadPage(page);
			put(page, obj);
		}
		return obj;
	}
	
	/**
	 * 페이지를 적재한다.
	 * @param page 적재할 페이지 번호
	 * @return 적재되는 개체
	 */
	public synchronized PagedObject put(long page, PagedObject value) throws NxException {
		// The cast applies before the mask, so the low bits of the page number pick the bucket;
		// the equality check below still compares the full long.
		int bucket = (int) page & mask;

		for (Entry e = table[bucket]; e != null; e = e.next) {
			if (e.page == page) { throw new NxException(
					"MemoryCacheLongKey",
					"[ERROR] put page",
					"Page already exists : manager = " + manager.getName() + ", page = " + page); }
		}

		Entry e = new Entry(page, value, table[bucket]);
		table[bucket] = e;
		// New entries go just before header, which is the newest end of the list.
		e.addBefore(header);
		size++;
				
		MemoryCache.cacheSize.addAndGet(value.size());
		// With 256 buckets and load factor 0.75, the table doubles to 512 when the 192nd entry
		// arrives.
		if (size >= threshold) {
			rehash(2 * table.length);
		}
		return null;
	}
	
	public synchronized void done() throws NxException {
		// 사용된 메모리 버퍼가 정해진 크기를 넘어가면 캐쉬를 감소시키는 콜백이 호출된다.
		if (MemoryCache.cacheSize.get() > MemoryCache.maxCacheSize) {
			MemoryCacheManager.getInstance().done();
		}
	}

	/**
	 * 이 클래스의 감축 콜백 메서드
	 * 현재 사용 공간을 90%로 감소시킨다.
	 */
	public synchronized void reduce() throws NxException {
		// Evicts from the eldest end until 90% remains, rounding down: 100 entries leave 90, 5
		// leave 4, and 1 leaves 0.
		int targetSize = (int) (size * 0.9);
		while (header != null && targetSize < size) {
			Entry eldest = header.after;
			removeEntryForKey(eldest.page);
		}
	}
	
	private PagedObject get(long page) {
		Entry e;
		for (e = table[(int)page & mask]; e != null && e.page != page; e = e.next) {
		}
		if (e == null) { return null; }
		// A hit moves the entry to the newest end, which is what makes eviction least recently
		// used.
		e.remove();
		e.addBefore(header);
		return e.value;
	}
	
	private void rehash(int newCapacity) {
		int oldCapacity = table.length;
		if (oldCapacity == MAXIMUM_CAPACITY) {
			threshold = Integer.MAX_VALUE;
			return;
		}

		setTable(newCapacity);
		// Rebuilds the chains by walking the list, so every entry is reached without scanning the
		// old table.
		for (Entry e = header.after; e != header; e = e.after) {
			int index = (int) e.page & mask;
			e.next = table[index];
			table[index] = e;
		}
	}
	
	private Entry removeEntryForKey(long page) throws NxException {
		int i = (int) page & mask;
		Entry prev = table[i];
		Entry e = prev;
		Entry next;

		while (e != null) {
			next = e.next;
			if (e.page == page) {
				manager.releasePage(page, e.value);
				MemoryCache.cacheSize.addAndGet(-e.value.size());
				
				size--;
				// The bucket head has no predecessor, so it is unlinked through the table slot.
				if (prev == e) {
					table[i] = next;
				} else {
					prev.next = next;
				}
				e.remove();
				return e;
			}
			prev = e;
			e = next;
		}

		return e;
	}
	
	static final class Entry {
		final long page;
		final PagedObject value;
		Entry next;
		Entry before;
		Entry after;

		private Entry(long page, PagedObject value, Entry next) {
			this.page = page;
			this.value = value;
			this.next = next;
		}

		private void addBefore(Entry existingEntry) {
			after = existingEntry;
			before = existingEntry.before;
			before.after = this;
			after.before = this;
		}

		private void remove() {
			before.after = after;
			after.before = before;
		}
	}
}
