package m2.core.structure;

import aiur.nexus.common.NxException;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import m2.core.structure.paged.PagedFileManager;
import m2.core.structure.paged.PagedObject;

/**
 * 이 클래스는 메모리 DB의 페이지 캐쉬의 구현이다.
 * 메모리 상에 사용할 수 있는 공간이 제한된 상태에서 PagedObject 를 적재한다.
 * 읽기 연산 수행 시 리스트를 업데이트 해야 하므로 내부적으로 락을 수행한다.
 */
public class MemoryCache implements ReducibleMemoryCache {
	/**
	 * Shared by every MemoryCache and MemoryCacheLongKey. It is the total byte size of cached
	 * pages across all instances and is compared with maxCacheSize in done.
	 */
	static AtomicLong cacheSize = new AtomicLong(0);
	/**
	 * The default limit is 16 * 1024 * 1024 = 16777216 bytes.
	 */
	static long maxCacheSize = 16L * 1024 * 1024;	
	
	public static void setMaxCacheSize(long size) {
		maxCacheSize = size;
	}
	
	public static long getMaxCacheSize() {
		return maxCacheSize;
	}
	
	public static long getCurrentCacheSize() {
		return cacheSize.get();
	}
	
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
	
	private final PagedFileManager manager;
	private final float loadFactor;
	private int threshold;
	private transient Entry header;
	private transient Entry[] table;
	private transient int mask;
	private transient int size;
	private final transient int initialCapacity;
	private ReentrantLock lock;
	
	public MemoryCache(PagedFileManager manager, int initialCapacity,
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
	
	public MemoryCache(PagedFileManager manager, int initialCapacity) {
		this(manager, initialCapacity, DEFAULT_LOAD_FACTOR);
	}
	
	public MemoryCache(PagedFileManager manager) {
		this(manager, DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
	}
	
	public void lock() {
		lock.lock();
	}

	/**
	 * Does nothing when no thread holds the lock.
	 */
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
		return cacheSize.get();
	}
	
	/**
	 * capacity is always a power of two here, so page & mask picks a bucket. Example: capacity 256
	 * gives mask 255 and threshold 192.
	 */
	private void setTable(int capacity) {
		table = new Entry[capacity];
		mask = capacity - 1;
		threshold = (int) (capacity * loadFactor);
	}

	private void init() {
		// Rounds up to a power of two, so 300 becomes 512. A value of 0 gives capacity 1 and
		// threshold 0, so the first put grows the table to 2.
		int capacity = 1;
		while (capacity < initialCapacity) {
			capacity <<= 1;
		}

		setTable(capacity);
		// Sentinel of the circular access list: header.after is the least recently used entry and
		// header.before the most recent.
		header = new Entry(-1, null, null);
		header.before = header.after = header;
	}
	
	/**
	 * 모든 메모리 캐쉬용 메모리 버퍼 초기화
	 * 이 호출이 발생하면 비 저장 데이터가 모두 초기화됨
	 */
	public synchronized void clear() throws NxException {		
		// Unlike close, this drops pages without releasePage and only lowers the shared byte
		// count.
		if(header != null) {
			for (Entry e = header.after; e != header; e = e.after) {
				cacheSize.addAndGet(-e.value.size());
			}
		}
		init();
		size = 0;
	}
	
	/**
	 * 이 메모리 매니저에 대해 자원 반환 수행
	 */
	public synchronized void close() throws NxException {
		MemoryCacheManager.getInstance().remove(this);
		
		// A second close returns here.
		if(header == null) { return; }
		
		for (Entry e = header.after; e != header; e = e.after) {
			manager.releasePage(e.page, e.value);
			cacheSize.addAndGet(-e.value.size());
		}
		
		header = null;
		table = null;
	}
	
	/**
	 * 페이지를 반환한다.
	 * @param page 불러올 페이지 번호
	 * @return 불러와지는 개체
	 */
	public synchronized PagedObject getPage(int page) throws NxException {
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
	public synchronized PagedObject put(int page, PagedObject value) throws NxException {
		int bucket = page & mask;

		for (Entry e = table[bucket]; e != null; e = e.next) {
			// A duplicate page number throws. Otherwise put always returns null.
			if (e.page == page) { throw new NxException(
					"MemoryCache",
					"[ERROR] put page",
					"Page already exists : manager = " + manager.getName() + ", page = " + page); }
		}

		Entry e = new Entry(page, value, table[bucket]);
		table[bucket] = e;
		e.addBefore(header);
		size++;
				
		cacheSize.addAndGet(value.size());
		if (size >= threshold) {
			rehash(2 * table.length);
		}
		return null;
	}
	
	public synchronized void done() throws NxException {
		// 사용된 메모리 버퍼가 정해진 크기를 넘어가면 캐쉬를 감소시키는 콜백이 호출된다.
		if (cacheSize.get() > maxCacheSize) {
			MemoryCacheManager.getInstance().done();
		}
	}

	/**
	 * 이 클래스의 감축 콜백 메서드
	 * 현재 사용 공간을 90%로 감소시킨다.
	 */
	public synchronized void reduce() throws NxException {
		// Evicts from the least recently used end. Example: size 100 gives target 90 and removes
		// 10 entries; size 1 evicts its only entry; size 0 removes nothing.
		int targetSize = (int) (size * 0.9);
		while (header != null && targetSize < size) {
			Entry eldest = header.after;
			Entry removed = removeEntryForKey(eldest.page);
			removed = null;
		}
	}
	
	private PagedObject get(int page) {
		Entry e;
		for (e = table[page & mask]; e != null && e.page != page; e = e.next) {
		}
		if (e == null) { return null; }
		// Moving a hit to the most recent end keeps the list in access order.
		e.remove();
		e.addBefore(header);
		return e.value;
	}
	
	private void rehash(int newCapacity) {
		int oldCapacity = table.length;
		// At maximum capacity the table stops growing, and threshold is raised so rehash is not
		// tried again.
		if (oldCapacity == MAXIMUM_CAPACITY) {
			threshold = Integer.MAX_VALUE;
			return;
		}

		setTable(newCapacity);
		// The access list holds every entry, so walking it rebuilds all bucket chains.
		for (Entry e = header.after; e != header; e = e.after) {
			int index = e.page & mask;
			e.next = table[index];
			table[index] = e;
		}
	}
	
	private Entry removeEntryForKey(int page) throws NxException {
		int i = page & mask;
		Entry prev = table[i];
		Entry e = prev;
		Entry next;

		while (e != null) {
			next = e.next;
			if (e.page == page) {
				// The page is released first. If release throws, the entry stays cached and the
				// counters are unchanged.
				manager.releasePage(page, e.value);
				cacheSize.addAndGet(-e.value.size());
				
				size--;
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
		final int page;
		final PagedObject value;
		Entry next;
		Entry before;
		Entry after;

		private Entry(int page, PagedObject value, Entry next) {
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
