package m2.core.structure;

import aiur.nexus.common.NxException;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 이 클래스는 싱글톤 패턴으로 작성됨
 */
public class MemoryCacheManager extends ReentrantLock {
	private static final long serialVersionUID = 4000300692354318617L;

	private static MemoryCacheManager instance = null;
	
	private ConcurrentHashMap<ReducibleMemoryCache, Boolean> cacheList = new ConcurrentHashMap<ReducibleMemoryCache, Boolean>();
	
	private MemoryCacheManager() {
	}
	
	/**
	 * 이 클래스의 유일 접근 메서드
	 * @return 이 클래스 인스턴스
	 */
	public static synchronized MemoryCacheManager getInstance() {
		if(instance == null) {
			instance = new MemoryCacheManager();
		}
		return instance;
	}
	
	/**
	 * 페이지 캐쉬를 등록한다.
	 * @param manager 페이지 매니저
	 */
	public void regist(ReducibleMemoryCache manager) {
		cacheList.put(manager, true);
	}
	
	/**
	 * 페이지 캐쉬를 삭제한다.
	 * @param manager 페이지 매니저
	 */
	public void remove(ReducibleMemoryCache manager) {
		cacheList.remove(manager);
	}
	
	/**
	 * 삭제 가능한 메모리를 확보할 수 있도록 메모리 회수 작업을 한다.
	 * @throws NxException 처리 오류 발생 경우
	 */
	public void done() throws NxException {
		// If another thread is already reducing, this returns at once instead of waiting.
		if(!tryLock()) {
			return;
		}
		
		try {
			// Each registered cache drops about a tenth of its entries. An exception from one
			// reduce stops the rest, but the lock is still released.
			Iterator<ReducibleMemoryCache> iter = cacheList.keySet().iterator();
			while(iter.hasNext()) {
				iter.next().reduce();
			}
		} finally {
			unlock();
		}
	}
}
