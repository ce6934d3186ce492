/*
 * Process-wide singleton that keeps one CollectionService per hosted collection in a concurrent
 * map keyed by collection id. A collection is hosted when this server holds its GID or serves as
 * an active mirror. startComponent reads the buffer and cache sizes, sets the MemoryCache limit
 * and builds a service for each listed collection, deciding per collection whether to start clean.
 * reloadSettings compares the new collection list with the loaded services and adds or removes
 * services. stopComponent closes every service and drops the singleton, and the remaining methods
 * look up, add, remove or report on the map's entries.
 */
package m2.core.service;

import aiur.forge.util.UnitUtil;
import aiur.nexus.common.NxException;
import aiur.nexus.common.NxManagerable;
import aiur.nexus.common.msg.AlertingReqMsg;
import aiur.nexus.msg.GlobalIdentifier;
import aiur.nexus.network.NetworkManager;
import aiur.nexus.observer.IBusiness;
import aiur.nexus.service.dispatcher.Dispatcher;
import aiur.nexus.setting.arbitor.SettingKey;
import aiur.nexus.setting.client.SettingManagerClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import m2.context.setting.collection.CollectionSetting;
import m2.context.setting.collection.Mirror;
import m2.context.setting.collection.MirrorSettingType;
import m2.context.setting.collectionlist.CollectionList;
import m2.context.setting.collectionlist.Element;
import m2.context.setting.nexussetting.NexusSettingType;
import m2.core.service.repository.RepositoryManager;
import m2.core.structure.MemoryCache;

/**
 * Coreサービス
 *
 */
public class CoreService implements NxManagerable, IBusiness {
	
	private static CoreService instance = null;
	
	/** インデクスサーバを作成する際のバッファサイズ */
	private long indexBufferSize;
	
	/** キャッシュサイズ */
	private long cacheSize;
	
	/** マネージャの動作状態を表すフラグ */
	private boolean isRun;
	
	/** 自サーバで管理しているCollection */
	private ConcurrentMap<String, CollectionService> collectionService;
	
	/** サーバディレクトリ */
	private String serverDirectory = SettingManagerClient.getInstance().getAbsolutePrefix();
	
	/** 自GID */
	private GlobalIdentifier myGid = NetworkManager.getInstance().getMyGid();
	
	/** サーバ名 */
	private String serverName = NetworkManager.getInstance().getMyServerName();
	
	/**
	 * The instance is created lazily under the class lock. Because stopComponent resets it to
	 * null, the next call builds a fresh instance.
	 */
	public static synchronized CoreService getInstance() {
		if (instance == null) {
			instance = new CoreService();
		}
		return instance;
	}
	
	private CoreService() {
		isRun = false;
		collectionService = new ConcurrentHashMap<String, CollectionService>();
	}
	
	public long getCacheSize() {
		return cacheSize;
	}

	public long getIndexBufferSize() {
		return indexBufferSize;
	}


	/**
	 * コレクションマネージャのスタート
	 *
	 * @throws NxException Nexusの例外
	 * @throws InterruptedException システムエラー
	 **/
	public void startComponent() throws NxException, InterruptedException {
		// A repeated start is a no-op while the flag is set.
		if (isRun) { return; }
		isRun = true;
		
		NexusSettingType.BusinessSettingType business = SettingManagerClient.getInstance().getNexusSetting().getBusinessSetting();
		
		indexBufferSize = UnitUtil.toLong(business.getBusinessBufferSize());
		cacheSize = UnitUtil.toLong(business.getWorkCacheSize());
		
		// キャッシュサイズを設定
		MemoryCache.setMaxCacheSize(cacheSize);
		
		CoreSettingService settingService = CoreSettingService.getInstance();
		// コレクションマネージャ作成
		List<String> collectionList = settingService.getCollectionList();
		for (int i = 0; i < collectionList.size(); i++) {
			String collectionID = collectionList.get(i);
			try {
				CollectionSetting cst = settingService.getCollectionSetting(collectionID);
				
				// An updated collection starts clean unless an old setting exists. In that case
				// the old setting is reused with only the new mirror setting grafted on, and clean
				// is true only when the new setting makes this server a mirror and the old one did
				// not. For example, no mirror before and a mirror for this server now gives clean
				// true.
				boolean clean = settingService.isUpdated(collectionID);
				if (clean) {
					CollectionSetting oldCS = (CollectionSetting) SettingManagerClient.getInstance().getOldSetting(
							SettingKey.createCollectionKey(collectionID));
					if (oldCS != null) {
						// 旧設定を使い、ミラー設定のみ新設定を引き継ぐ
						MirrorSettingType mst = cst.getMirrorSetting();
						Mirror newMirror = CollectionDestination.getMirror(cst, serverName);
						Mirror oldMirror = CollectionDestination.getMirror(oldCS, serverName);
						
						// 条件[newがミラー扱いでoldがその設定がされていない]を満たすときのみクリーンする
						clean = false;
						if (newMirror != null && oldMirror == null) {
							clean = true; 
						}
						
						cst = oldCS;
						cst.setMirrorSetting(mst);
					}
					else {
						// 旧設定がない場合はコレクション設定を移行する
						SettingManagerClient.getInstance().migrateCollectionSetting(collectionID);
					}
				}
				
				boolean mirrorexist = false;
				MirrorSettingType ms = cst.getMirrorSetting();
				if ((ms != null) && ms.isUseMirror()) {
					mirrorexist = true;
				}
				// Counts as a mirror only if mirroring is enabled and a mirror entry resolves for
				// this server name.
				boolean mirror = (mirrorexist && CollectionDestination.getMirror(cst, serverName) != null);
				
				// The base directory must be set before construction, because CollectionService
				// derives all of its paths from it.
				if (CollectionDestinationFactory.getCollectionGid(cst.getId()).equals(myGid) || mirror) {
					cst.setBaseDirectory(serverDirectory + "/collections/" + cst.getId());
					CollectionService cs = new CollectionService(cst, serverName, indexBufferSize, clean);
					collectionService.put(cst.getId(), cs);

					System.out.println("[CoreService] Collection : " + cst.getId() +
							" path = " + serverDirectory + "/collections/" + cst.getId() +
							" clean = " + clean + " mirror = " + mirror);
				}
			} catch (NxException e) {
				// A failure for one collection only raises an alert, and the loop continues with
				// the rest.
				Dispatcher.putMessageIfAvailable(AlertingReqMsg.create(e));			}
		}
	}
	

	public CollectionService getCollectionService(String collection) {
		return collectionService.get(collection);
	}
	
	/**
	 * コレクションサービスを削除し、リソースを閉じる
	 * @param collection コレクションID
	 * @throws NxException Nexus例外
	 */
	public void removeCollectionService(String collection) throws NxException {
		// The entry is removed from the map before its resources are closed. The repository is
		// null-checked because repository-less mirrors have none.
		CollectionService cs = collectionService.remove(collection);
		if (cs != null) {
			RepositoryManager repository = cs.getRepository(); 
			if (repository != null) {
				repository.close();
			}
			cs.getIndex().close();
			System.out.println("[CoreService] Collection Removed : " + collection);
		}
	}
	
	/**
	 * コレクションサービスを追加する
	 * @param collection コレクションID
	 */
	public void addCollectionService(String collection) throws NxException, InterruptedException {
		// Adding an id that is already loaded does nothing.
		if (collectionService.containsKey(collection)) {
			return ;
		}
		CollectionSetting collectionSetting = CoreSettingService.getInstance().getCollectionSetting(collection);
		// The ids are compared case-insensitively, but the map key is the setting's own id, which
		// may differ in case from the argument.
		if (!collection.equalsIgnoreCase(collectionSetting.getId())) {
			throw new NxException(
					"CoreService",
					"[ERROR] cannot add Collection Service",
					"Collection ID does not match [" + collection + " : " + collectionSetting.getId() +"]");
		}
		
		boolean mirrorexist = false;
		MirrorSettingType ms = collectionSetting.getMirrorSetting();
		if ((ms != null) && ms.isUseMirror()) {
			mirrorexist = true;
		}
		boolean mirror = (mirrorexist && CollectionDestination.getMirror(collectionSetting, serverName) != null);
		
		if (CollectionDestinationFactory.getCollectionGid(collectionSetting.getId()).equals(myGid) || mirror) {
			collectionSetting.setBaseDirectory(serverDirectory + "/collections/" + collectionSetting.getId());
			// A newly added collection is always built with clean true.
			CollectionService cs = new CollectionService(collectionSetting, serverName, indexBufferSize, true);
			collectionService.put(collectionSetting.getId(), cs);

			System.out.println("[CoreService] Collection Added : " + collection);
		}
	}
	
	// コンポーネントの終了
	public void stopComponent() throws NxException, InterruptedException {
		// Each loaded service is closed, then the singleton reference is cleared so that a later
		// getInstance starts over.
		if (isRun) {
			// すべてのコレクションを閉じる
			Iterator<String> iter = collectionService.keySet().iterator();
			while (iter.hasNext()) {
				String collectionID = iter.next();
				CollectionService collection = collectionService.get(collectionID);
				collection.close();
			}
			instance = null;
			isRun = false;
		} else {
			return;
		}
	}
	
	/** マネージャの動作状態を取得する */
	public boolean isRunning() {
		return isRun;
	}

	/** ステータスの取得 */
	public String getStatus() throws NxException {
		Iterator<String> keySet = collectionService.keySet().iterator();
		List<String> keyList = new ArrayList<String>();
		while (keySet.hasNext()) {
			keyList.add(keySet.next());
		}
		
		StringBuffer buf = new StringBuffer();
		
		// Bytes are converted to whole megabytes by integer division, for example 1,610,612,736
		// bytes gives 1536.
		long maxCacheSize = MemoryCache.getMaxCacheSize() / 1024 / 1024;
		long currentCacheSize = MemoryCache.getCurrentCacheSize() / 1024 / 1024;
		
		buf.append("[Cache Information]<br>");
		buf.append("MAX cache : " + maxCacheSize + "Mbytes<br>");
		buf.append("CURRENT cache : " + currentCacheSize + "Mbytes<br>");
		
		for (int i = 0; i < keyList.size(); i++) {
			buf.append("[collection : <b>");
			buf.append(keyList.get(i));
			buf.append("</b>]<br>");
			// Appends the string form of each collection's index and repository; a missing
			// repository appears as null.
			buf.append(collectionService.get(keyList.get(i)).getIndex());
			buf.append("<br>");
			buf.append(collectionService.get(keyList.get(i)).getRepository());
			buf.append("<br>");
		}

		return buf.toString();
	}
	
	/**
	 * @param cs コレクション設定情報。
	 * @return このサーバが管理しているコレクションの場合true
	 * @throws NxException Nexus例外
	 */
	private boolean hasCollection(CollectionSetting cs) throws NxException {
		// Hosted means either the collection's server name equals this server's name, or mirroring
		// is enabled and resolves a mirror for this server.
		String server = cs.getServer();
		if (!server.equals(serverName)
				&& (cs.getMirrorSetting() == null || !cs.getMirrorSetting().isUseMirror()
						|| CollectionDestination.getMirror(cs, serverName) == null)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Runs in two passes. First, listed collections not yet loaded but hosted here are added.
	 * Second, loaded collections that are no longer listed or no longer hosted are marked for
	 * removal, and they are removed only after the iteration ends.
	 */
	public void reloadSettings() throws NxException, InterruptedException {
		// 設定取得
		SettingManagerClient settingManagerClient = SettingManagerClient.getInstance();
		CollectionList oldCollectionList = (CollectionList) settingManagerClient.getOldSetting(SettingKey.createCollectionListKey());
		CollectionList collectionList = (CollectionList) settingManagerClient.getSetting(SettingKey.createCollectionListKey());
		
		// 旧コレクションリスト
		List<Element> oldList = oldCollectionList.getElement();
		// 新コレクションリスト
		List<Element> newList = collectionList.getElement();
		
		// 削除リスト
		List<String> removedCollections = new ArrayList<String>();
		// 追加リスト
		List<String> addCollections = new ArrayList<String>();
		// 現在の設定リスト
		HashSet<String> newSet = new HashSet<String>();
		
		// エラーリスト
		List<String> errorCollections = new ArrayList<String>();
		
		for (int i = 0; i < newList.size(); i++) {
			String collectionID = newList.get(i).getId();
			
			// Every id in the new list is recorded in newSet, even when adding it failed, so a
			// failed add does not get it removed in the second pass.
			CollectionSetting cs = CoreSettingService.getInstance().getCollectionSetting(collectionID);
			
			// 存在しないかつこのサーバが管理するコレクションならば追加
			// (マスタ変更があったことも含まれる)
			if (getCollectionService(collectionID) == null && hasCollection(cs)) {
				try {
					addCollectionService(collectionID);
				} catch (NxException ne) {
					errorCollections.add(collectionID);
					System.out.println("[" + ne.getService() + "] " + ne.getModule() + " " + ne.getMessage());
				}
			}
			newSet.add(collectionID);
		}
		
		// 削除エントリの追加
		Iterator<String> iter = collectionService.keySet().iterator(); 
		while (iter.hasNext()) {
			String collectionID = iter.next();
			
			// A collection absent from the new list is removed without looking up its setting.
			if (!newSet.contains(collectionID)) {
				// 設定から対象コレクションがなくなった場合
				removedCollections.add(collectionID);
				continue;
			}
			
			CollectionSetting cs = CoreSettingService.getInstance().getCollectionSetting(collectionID);
			
			// 存在するがこのサーバが管理するコレクションでない場合
			// (マスタ変更があったことも含まれる)
			if (!hasCollection(cs)) {
				removedCollections.add(collectionID);
			}
		}

		
		// 削除
		for (int i = 0; i < removedCollections.size(); i++) {
			removeCollectionService(removedCollections.get(i));
		}
		
		// 追加に失敗したコレクションがあれば例外を投げる
		if (errorCollections.size() > 0) {
			// Failed ids are joined with ", ", for example a and b give "a, b". The exception is
			// thrown only after all removals have been done.
			String errorList = "";
			for (int i = 0; i < errorCollections.size(); i++) {
				errorList += errorCollections.get(i);
				if (i < errorCollections.size() - 1) {
					errorList += ", ";
				}
			}
			throw new NxException(
					"CoreService",
					"[ERROR] cannot add Collection Service",
					"Collection ID: [" + errorList + "]");
		}
	}
}
