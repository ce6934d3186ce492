/*
 * Builds and owns one collection's on-disk resources: the dictionary managers under
 * baseDirectory/dic, a repository (left out when this server is a mirror configured without one),
 * and an inverted index. The repository and index are opened at the status read from
 * CollectionSequence. With clean set, the constructor rebuilds the index from the repository,
 * flushes both, may create empty collect scripts and releases the collection lock. change
 * validates the alternate status, swaps in new managers, flips the sequence and, after a wait,
 * closes the old ones, restoring the previous fields if the swap fails. Callers reach the managers
 * through the getters, and close releases the index and repository.
 */
package m2.core.service;

import aiur.forge.util.M2SEnv;
import aiur.nexus.common.NxException;
import aiur.nexus.common.msg.AlertingReqMsg;
import aiur.nexus.service.dispatcher.Dispatcher;
import aiur.nexus.setting.client.SettingManagerClient;

import java.io.File;
import java.io.IOException;

import m2.context.database.entity.CollectionStatus;
import m2.context.setting.collection.CollectionSetting;
import m2.context.setting.collection.Mirror;
import m2.core.service.bannedword.BannedWordManager;
import m2.core.service.index.IndexManager;
import m2.core.service.index.LocalIndexSynchronizer;
import m2.core.service.keywordshop.KeywordShopManager;
import m2.core.service.recommend.RecommendManager;
import m2.core.service.redirect.RedirectManager;
import m2.core.service.repository.RepositoryManager;
import m2.core.service.stopword.FieldStopwordManager;
import m2.core.service.stopword.StopwordManager;
import m2.core.service.synonym.SynonymManager;

/**
 * Collectionサービス
 *
 *
 */
public class CollectionService {
	/** 設定項目 */
	private CollectionSetting setting;
	
	/** スクリプトファイル */
	private final String[] scriptSet = {
		"update_collect", "full_collect", "inc_collect", "docadd_collect",
		"post_update",  "post_full", "post_inc", "post_docadd", "post_docdel",
		"full_cancel"
	};
	
	/** コレクションディレクトリ */
	private String baseDirectory;
	
	/** 辞書ディレクトリ */
	private String dicDirectory;
	
	/** 同義語マネージャ */
	private SynonymManager synonym;
	
	/** ストップワードマネージャ */
	private StopwordManager stopword;
	
	/** 項目別ストップワードマネージャ */
	private FieldStopwordManager fieldStopword;
	
	/** リダイレクトマネージャ */
	private RedirectManager redirect;
	
	/** 推薦マネージャ */
	private RecommendManager recommend;
	
	/** キーワードショップマネージャ */
	private KeywordShopManager keywordshop;
	
	/** 禁止ワードマネージャ */
	private BannedWordManager bannedWord;
	
	/** リポジトリ */
	private RepositoryManager repository;
	
	/** 転置インデクス */
	private IndexManager index;
	
	/** バッファサイズ */
	private final long bufferSize;
	
	/** ミラー */
	private Mirror mirror;
	
	/** サーバ名 */
	private String serverName;
	
	/** リポジトリを持っているか否か　 */
	private boolean hasRepository = true;
	
	/** シーケンス */
	private final CollectionSequence sequence;
	
/**
 * The order of steps matters: the sequence status is read first so that the repository and index
 * open the same side, and the dictionary managers are built before the index because it receives
 * them.
 */
public CollectionService(CollectionSetting setting, String serverName, long indexBufferSize, boolean clean)
								throws NxException, InterruptedException {
		
		this.setting = setting;
		// Everything below, including the dic subdirectory and the scripts, is placed relative to
		// this directory, so callers must set it before constructing.
		baseDirectory = setting.getBaseDirectory(); // createで絶対パスになっている
		dicDirectory = baseDirectory + "/dic";
		bufferSize = indexBufferSize;
		sequence = new CollectionSequence(baseDirectory, clean);
		int currentSequence = sequence.getStatus();
		this.serverName = serverName;
		
		// コレクション辞書保存先のディレクトリが存在しない場合、ディレクトリを作成する
		new File(baseDirectory).mkdirs();
		new File(dicDirectory).mkdirs();
		
		// シノニム辞書
		synonym = new SynonymManager(
				new File(dicDirectory, "synonym.dic"),
				new File(dicDirectory, "userSynonym.dic"),
				false);
		
		// ストップワード辞書
		stopword = new StopwordManager(new File(dicDirectory, "stopword.dic"), false);
		
		// 項目別ストップワード辞書
		fieldStopword = new FieldStopwordManager(new File(dicDirectory, "fieldstopword.dic"), false);
		
		// リダイレクト辞書
		redirect = new RedirectManager(new File(dicDirectory, "redirect.dic"), false);
		
		// 推薦辞書
		recommend = new RecommendManager(
				new File(dicDirectory, "recommend.dic"),
				new File(dicDirectory, "userRecommend.dic"),
				false);
		
		// キーワードショップ辞書
		keywordshop = new KeywordShopManager(new File(dicDirectory, "keywordshop.dic"), false);
		
		// 禁止ワード辞書
		bannedWord = new BannedWordManager(new File(dicDirectory, "bannedword.dic"), false);

		// リポジトリ
		mirror = CollectionDestination.getMirror(setting, serverName);
		// A null mirror means this server is not a mirror for the collection, so it always gets a
		// repository and hasRepository keeps its initial true; only a mirror declared without a
		// repository leaves the field null.
		if (mirror != null) {
			if (mirror.isHasRepository()) {
				repository = new RepositoryManager(setting, clean, indexBufferSize, currentSequence);
				hasRepository = true;
			}
			else {
				repository = null;
				hasRepository = false;
			}
		}
		else {
			repository = new RepositoryManager(setting, clean, indexBufferSize, currentSequence);
		}
		
		// 転置インデクス
		index = new IndexManager(
				setting, serverName, clean, indexBufferSize, synonym, stopword, fieldStopword, bannedWord, currentSequence);
		
		// During a clean start, a repository-less mirror briefly opens a repository with clean
		// true, only to feed LocalIndexSynchronizer. The finally block closes it and sets it back
		// to null even if synchronization throws, so the repository-less state is restored.
		if (clean) {
			if (mirror != null && !mirror.isHasRepository()) {
				repository = new RepositoryManager(setting, true, indexBufferSize, currentSequence);
			}
			
			try {
				LocalIndexSynchronizer synchronizer = new LocalIndexSynchronizer(repository, index);
				// Synchronization runs against a fresh CollectionStatus for this collection id,
				// then the repository is flushed before the finally block may close it.
				synchronizer.synchronize(new CollectionStatus(setting.getId()));
				repository.flush();
			} finally {
				if (mirror != null && !mirror.isHasRepository()) {
					repository.close();
					repository = null;
				}
			}
			// The index is flushed only after synchronization has finished filling it.
			index.flush();
			
			// ミラーでなく、DBWatcherを使用しない場合はシェルを生成
			if (mirror == null && !setting.isUseDBWatcher()) {
				// シェルを全て生成する
				for (int i = 0; i < scriptSet.length; i++) {
					// Each base name gets a platform suffix, for example full_collect becomes
					// full_collect.bat on Windows and full_collect.sh elsewhere. createNewFile
					// leaves an existing file untouched, and a failure raises an alert while the
					// loop goes on with the remaining names.
					String cmd = scriptSet[i];
					if (M2SEnv.IS_WINDOWS) {
						cmd += ".bat";
					}
					else {
						cmd += ".sh";
					}
					try {
						new File(baseDirectory, cmd).createNewFile();
					} catch (IOException e) {
						Dispatcher.putMessageIfAvailable(
								AlertingReqMsg.create(
										new NxException(
												"CollectionService",
												"[ERROR] create collect script",
												"Cannot create external document collection script.",
												e
								)));
					}
				}
			}
			
			// The lock is released only on the clean path, and an IOException from unlock is
			// ignored so that construction still completes.
			CollectionLock lock = new CollectionLock(setting.getBaseDirectory());
			try {
				lock.unlock();
			} catch (IOException e) { }
		}
	}
	
	/**
	 * コレクションを閉じる<br>
	 * Hold中のリソースを解放する
	 * @throws NxException Nexusの例外
	 */
	public void close() throws NxException {
		// The index is closed before the repository, and both are null-checked because a
		// repository-less mirror holds no repository.
		if (index != null) {
			index.close();
		}
		if (repository != null) {
			repository.close();
		}
	}
	
	public long getBufferSize() {
		return bufferSize;
	}
	
	/**
	 * 設定項目を取得する
	 * @return 設定項目
	 */
	public CollectionSetting getSetting() {
		return setting;
	}
	
	/**
	 * Collectionディレクトリを取得する
	 * @return Collectionディレクトリ
	 */
	public String getBaseDirectory() {
		return baseDirectory;
	}
	
	/**
	 * 同義語マネージャを取得する
	 * @return 同義語マネージャ
	 */
	public SynonymManager getSynonym() {
		return synonym;
	}
	
	/**
	 * ストップワードマネージャを取得する
	 * @return ストップワードマネージャ
	 */
	public StopwordManager getStopword() {
		return stopword;
	}
	
	/**
	 * 禁止ワードマネージャを取得する
	 * @return 禁止ワードマネージャ
	 */
	public BannedWordManager getBannedWord() {
		return bannedWord;
	}
	
	/**
	 * リダイレクトマネージャを取得する
	 * @return リダイレクトマネージャ
	 */
	public RedirectManager getRedirect() {
		return redirect;
	}
	/**
	 * 推薦マネージャを取得する。
	 * @return 推薦マネージャ
	 */
	public RecommendManager getRecommend() {
		return recommend;
	}
	
	/**
	 * キーワードショップマネージャを取得する
	 * @return キーワードショップマネージャ
	 */
	public KeywordShopManager getKeywordshop() {
		return keywordshop;
	}
	
	/**
	 * リポジトリを取得する
	 * @return リポジトリ
	 */
	public RepositoryManager getRepository() {
		return repository;
	}
	
	/**
	 * インデクスマネージャを取得する
	 * @return インデクスマネージャ
	 */
	public IndexManager getIndex() {
		return index;
	}
	
	/**
	 * 項目別ストップワードマネージャを取得する
	 * @return 項目別ストップワードマネージャ
	 */
	public FieldStopwordManager getFieldStopword() {
		return fieldStopword;
	}
	
	/**
	 * コレクションに存在するトータルドキュメント数を取得する
	 * @return トータルドキュメント数
	 */
	public int getTotalDocuments() {
		// Requires a repository, so it is meaningful only when hasRepository() is true.
		return repository.getNumDocuments();
	}
	
	/**
	 * 削除待ちドキュメント数を取得する
	 * @return 削除待ちドキュメント数
	 */
	public int getDeletedDocuments() {
		return repository.getDeletedList().nEntry();
	}
	
	/**
	 * 実際に格納されているドキュメント数を取得する
	 * @return 実際に格納されているドキュメント数
	 */
	public int getActualDocuments() {
		// The live count is the total minus the pending deletions, for example 100 total with 5
		// awaiting deletion gives 95.
		return getTotalDocuments() - getDeletedDocuments();
	}
	
	/**
	 * コレクションを切り替える。
	 * @param sleep 旧リソースを閉じるまでの待機時間(ミリ秒)
	 * @param updateSetting 設定も更新する場合true
	 * @throws NxException Nexus例外
	 * @throws InterruptedException システムエラー。発生しないはずである。
	 */
	public void change(long sleep, boolean updateSetting) throws NxException, InterruptedException {
		// Switches the collection to its alternate sequence side. The new side is validated first,
		// then the managers are reloaded. The sequence is flipped only after that succeeds, and
		// the previous managers are closed after the given sleep.
		CollectionSetting newCollectionSetting = null;
		boolean newHasRepository = false;
		if (updateSetting) {
			// The reloaded setting gets the same base directory layout that CoreService assigns,
			// and the repository flag is recomputed for the new setting.
			newCollectionSetting = CoreSettingService.getInstance().getCollectionSetting(setting.getId());
			String serverDirectory = SettingManagerClient.getInstance().getAbsolutePrefix();
			newCollectionSetting.setBaseDirectory(
					serverDirectory + "/collections/" + newCollectionSetting.getId());
			newHasRepository = !CollectionDestinationFactory.isNoRepositoryMirror(
					newCollectionSetting.getId(), serverName);
		}

		// 本変更前の状態
		int previousStatus = sequence.getStatus();
		// 本変更後の状態
		int status = previousStatus == 0 ? 1 : 0;
		
		// The target status toggles: a previous status of 0 gives 1, and any other value gives 0.
		// Validation opens throwaway managers at that status without clean, so a dirty side aborts
		// the change before any field is touched.
		System.out.println("[Validation Check Start]");
		// リポジトリの有効チェック
		long currentTime = System.currentTimeMillis();
		// The repository check runs only when the target configuration has a repository. It stamps
		// currentTime as the update date and always closes the checker.
		if (updateSetting ? newHasRepository : hasRepository) {
			RepositoryManager check_repository = new RepositoryManager(
					updateSetting ? newCollectionSetting : setting, false, bufferSize, status);
			try {
				if (check_repository.isDirty()) {
					throw new NxException(
							"CollectionService",
							"[ERROR] change collection",
							"Repository is not completed. Validation check ERROR.");
				}
				check_repository.initializeUpdateDate(currentTime);
			} finally {
				check_repository.close();
			}
		}
		
		// インデクスの有効チェック
		IndexManager check_index = new IndexManager(
				updateSetting ? newCollectionSetting : setting, serverName,
				false, bufferSize, null, null, null, null, status);
		try {
			if (check_index.isDirty()) {
				throw new NxException(
						"CollectionService",
						"[ERROR] change collection",
						"Index is not completed. Validation check ERROR.");
			}
			// The index checker is opened with null dictionaries because it is used only for this
			// check. Its last sync time is set one millisecond after the repository's update date
			// stamp.
			check_index.setLastSyncTime(currentTime + 1);
		} finally {
			check_index.close();
		}
		System.out.println("[Validation Check End]");
		

		// 有効なcollectionコレクションが準備出来た(おそらく)ので、切り替える
		
		RepositoryManager previousRepository = repository;
		// The previous managers, mirror and flag are kept for two reasons: to roll back if
		// reloading fails, and to close the old resources once the switch has succeeded.
		IndexManager previousIndex = index;
		Mirror previousMirror = mirror;
		boolean previousHasRepository = hasRepository;
		
		System.out.println("[Reload Start]");
		boolean wellDone = false;
		try {
			if (updateSetting) {
				// The mirror must be updated before reloadRepository, because that method consults
				// the mirror to decide whether to open a repository.
				mirror = CollectionDestination.getMirror(newCollectionSetting, serverName);
			}
			// リポジトリマネージャの切り替え
			if (updateSetting ? newHasRepository : hasRepository) {
				reloadRepository(status, updateSetting ? newCollectionSetting : setting);
			} else {
				repository = null;
			}
			
			if (updateSetting) {
				hasRepository = newHasRepository;
			}
			// インデクスマネージャの切り替え
			reloadIndex(status, updateSetting ? newCollectionSetting : setting);
			
			wellDone = true;
		} finally {
			// On failure all fields are restored and the exception propagates. A repository opened
			// during this attempt is closed only if it differs from the previous one, and the
			// sequence is left unchanged.
			if (wellDone) {
				System.out.println("[Reload End]");
			} else {
				System.out.println("[Reload End Abnormally]");
				RepositoryManager newRepository = repository;
				mirror = previousMirror;
				repository = previousRepository;
				hasRepository = previousHasRepository;
				index = previousIndex;
				if (newRepository != null && newRepository != previousRepository) {
					newRepository.close();
				}
			}
		}
		
		// 状態を切り替える
		sequence.change();
		
		// Reaching this point means the reload succeeded, so the sequence has been flipped and the
		// new setting is now adopted.
		if (updateSetting) {
			setting = newCollectionSetting;
		}
		
		// 進行中のサーチが終わるのを待つ
		Thread.sleep(sleep);
		
		// The sleep gives searches still using the old managers time to finish. previousRepository
		// is null when the collection had no repository.
		System.out.println("[Close Previous Start]");
		if (previousRepository != null) {
			previousRepository.close();
		}
		previousIndex.close();
		System.out.println("[Close Previous End]");

		System.out.println("[Change Completed : previous = " + previousStatus + " current = " + status + "]");
	}
	
	/**
	 * コレクションを切り替える。
	 * 設定も変更する。
	 * @param sleep 旧リソースを閉じるまでの待機時間(ミリ秒)
	 * @throws NxException Nexus例外
	 * @throws InterruptedException システムエラー。発生しないはずである。
	 */
	public void change(long sleep) throws NxException, InterruptedException {
		// Always reloads the setting as part of the switch.
		change(sleep, true);
	}
	
	
	/**
	 * リポジトリのリロードを行う。
	 * @param sequence コレクションのシーケンス
	 * @param newCollectionSetting コレクション設定
	 * @throws NxException Nexus例外
	 * @throws InterruptedException システムエラー。発生しないはずである。
	 */
	public void reloadRepository(int sequence, CollectionSetting newCollectionSetting)
						throws NxException, InterruptedException {
		// For a mirror without a repository, this returns without touching the field. Otherwise
		// the replaced manager is not closed here, and closing it is left to the caller.
		if (mirror != null && !mirror.isHasRepository()) {
			return;
		}
		repository = new RepositoryManager(newCollectionSetting, false, bufferSize, sequence);
	}
	
	/**
	 * インデクスのリロードを行う。
	 * @param sequence コレクションのシーケンス
	 * @param newCollectionSetting コレクション設定
	 * @throws NxException Nexus例外
	 * @throws InterruptedException システムエラー。発生しないはずである。
	 */
	public void reloadIndex(int sequence, CollectionSetting newCollectionSetting)
						throws NxException, InterruptedException {
		// The new index reuses this service's existing dictionary managers rather than loading new
		// ones.
		index = new IndexManager(
				newCollectionSetting, serverName, false, bufferSize, synonym, stopword, fieldStopword, bannedWord, sequence);
	}
	
	/**
	 * リポジトリを持っているミラーか否かを調べる。
	 * @return リポジトリを持っている場合、本メソッドはtrueを返す
	 */
	public boolean hasRepository() {
		return hasRepository;
	}
	
	/**
	 * 現在の状態を取得する。<br>
	 * 正確には、Indexが保持しているリポジトリの状態<br>
	 * @return 現在の状態
	 */
	public int getSequence() {
		// Reads the sequence's current status each time, so after change it reports the new side.
		return sequence.getStatus();
	}

	/**
	 *  項目別ストップワード辞書の置き換えを行う。
	 *  @throws NxException Nexus例外
	 */
	public void reloadfieldStopwordManager() throws NxException {
		// Hands the current field stopword manager to whichever index is active at the time of the
		// call.
		index.reloadFieldStopword(fieldStopword);
	}
}
