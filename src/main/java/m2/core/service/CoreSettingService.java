/*
 * Reads configuration objects from the shared SettingManagerClient and compares a collection's
 * previous and current settings. Each getter builds a SettingKey, or passes a collection name and
 * setting name, and casts what the client returns to the expected type. The attachment filter
 * lookups first load the whole filter list and wrap it in an AttachFileFilterSettingManager. The
 * two change checks fetch the old and new CollectionSetting for the same collection and return
 * true at the first difference found, so callers learn only whether something changed, not what
 * changed. All access goes through one lazily created instance.
 */
package m2.core.service;

import aiur.nexus.common.NxException;
import aiur.nexus.setting.arbitor.SettingKey;
import aiur.nexus.setting.client.SettingManagerClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import m2.context.setting.affilter.DbWatcherFilterSetting;
import m2.context.setting.affilter.DbWatcherFilterSettingList;
import m2.context.setting.affilter.Extension;
import m2.context.setting.collection.CollectionSetting;
import m2.context.setting.collection.FilterField;
import m2.context.setting.collection.FilterSetting;
import m2.context.setting.collection.GroupField;
import m2.context.setting.collection.GroupSetting;
import m2.context.setting.collection.IndexField;
import m2.context.setting.collection.IndexSetting;
import m2.context.setting.collection.Mirror;
import m2.context.setting.collection.MirrorSettingType;
import m2.context.setting.collection.SchemaSetting;
import m2.context.setting.collection.SortField;
import m2.context.setting.collection.SortSetting;
import m2.context.setting.collectionlist.CollectionList;
import m2.context.setting.collectionlist.Element;
import m2.context.setting.datasource.DataSourceSetting;
import m2.context.setting.datasource.DataSourceSettingList;
import m2.context.setting.dbwatcher.DbWatcherSetting;
import m2.context.setting.dbwatcherlist.DbWatcherList;
import m2.context.setting.manager.AttachFileFilterSettingManager;

/**
 * SettingManager를 통해 각종 설정을 얻어오는 작업을 담당한다.
 */
public class CoreSettingService {
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static CoreSettingService instance;
	private SettingManagerClient settingManager =SettingManagerClient.getInstance();
	
	private CoreSettingService() {
		
	}
	
	/**
	 * Synchronized so that two threads making the first call at once cannot each create an
	 * instance.
	 */
	public static synchronized CoreSettingService getInstance(){
		if (instance == null)
			instance = new CoreSettingService();
		return instance;
	}
	
	public CollectionSetting getCollectionSetting(String collectionName) throws NxException{		
		return (CollectionSetting)settingManager.getSetting(SettingKey.createCollectionKey(collectionName));	
	}
	
	public boolean isUpdated(String collectionName) throws NxException{		
		return settingManager.isUpdated(SettingKey.createCollectionKey(collectionName));	
	}
	public boolean isUpdated(String collectionName,String dbWatcherID) throws NxException{		
		return settingManager.isUpdated(collectionName+"/dbwatcher",dbWatcherID);	
	}
		
	public DbWatcherSetting getDBWatcherSetting(String collectionName , String dbWatcherID) throws NxException{
		return (DbWatcherSetting)settingManager.getSetting(new SettingKey(collectionName + "/dbwatcher/", dbWatcherID));
	}
	
	public List<String> getCollectionList() throws NxException{
		
		// The collection list is not scoped to a collection, so the first key part is null.
		CollectionList setting =(CollectionList)settingManager.getSetting(null,"collectionList");
		List<Element> list = setting.getElement();
		// Keeps the list's order, turning each entry into its id string.
		List<String> collectionIdList = new ArrayList();
		for(int i = 0; i<list.size();i++)
			collectionIdList.add(list.get(i).getId());
		
		return collectionIdList;
	}
	
	public List<DbWatcherSetting> getDbWatcherSettingList(String collectionID) throws NxException{
		List<DbWatcherSetting> result = new ArrayList<DbWatcherSetting>();
		
		SettingKey listKey = SettingKey.createDBWatcherListKey(collectionID);
		DbWatcherList dwls = (DbWatcherList)settingManager.getSetting(listKey);		
		// One extra lookup per listed watcher id, so the result has the same size and order as the
		// list setting.
		for(int i=0; i < dwls.getElement().size(); i++){
			// Written out in full because Element in this file already refers to the collection
			// list's entry type.
			String dwid = ((m2.context.setting.dbwatcherlist.Element) dwls.getElement().get(i)).getId();
			SettingKey dwsk = SettingKey.createDBWatcherKey(collectionID, dwid);
			result.add((DbWatcherSetting) settingManager.getSetting(dwsk));
		}
		return result;
	}
	
	public DbWatcherList getDbWatcherListSetting(String collectionID) throws NxException{
		List<DbWatcherSetting> result = new ArrayList<DbWatcherSetting>();		
		SettingKey listKey = SettingKey.createDBWatcherListKey(collectionID);
		return (DbWatcherList)settingManager.getSetting(listKey);
	}
	
	public List<DataSourceSetting> getDataSourceSettingList() throws NxException{
        SettingKey dssk = SettingKey.createDataSourceKey();
        DataSourceSettingList dataSourceSettingList = (DataSourceSettingList) settingManager.getSetting(dssk);
        return dataSourceSettingList.getDataSourceSetting();
	}
	
	public List getFilterSettingList() throws NxException{
		SettingKey fsk = SettingKey.createDBWatcherFilterKey();
		DbWatcherFilterSettingList filterSettingList = (DbWatcherFilterSettingList)settingManager.getSetting(fsk);
		return filterSettingList.getDbWatcherFilterSetting();
	}
	
	public DbWatcherFilterSetting getFilterSetting(String id) throws NxException{
		// The manager is rebuilt from the filter list on each call; see
		// prepareFilterSettingManager.
		AttachFileFilterSettingManager filterSettingManager = prepareFilterSettingManager();
		return filterSettingManager.getFilterSetting(id);
	}
	
	public Extension getExtension(String filterSettingId ,String extensionName) throws NxException{
		AttachFileFilterSettingManager filterSettingManager = prepareFilterSettingManager();
		return filterSettingManager.retrieveExtension(filterSettingId,extensionName);
	}
		
	public List getExtensionList(String filterSettingId) throws NxException{
		AttachFileFilterSettingManager filterSettingManager = prepareFilterSettingManager();
		
		return filterSettingManager.retrieveExtensionList(filterSettingId);
	}
	
	private AttachFileFilterSettingManager prepareFilterSettingManager() throws NxException{
		SettingKey fsk = SettingKey.createDBWatcherFilterKey();
		// Loaded again on every call, so filter lookups work on whatever list the client returns
		// at that moment.
		Object filterSettingList = (DbWatcherFilterSettingList)settingManager.getSetting(fsk);
		return AttachFileFilterSettingManager.readFromObject(filterSettingList);
	}
	
	/**
	 * 스키마가 변경되었는지 확인한다
	 */
	public boolean isSchemaUpdated(String collectionName) {
		// Without an earlier setting there is nothing to compare against, so the schema counts as
		// unchanged.
		CollectionSetting oldSetting = (CollectionSetting)settingManager.getOldSetting(collectionName, "collectionSetting");
		if(oldSetting == null) {
			return false;	
		}
		
		CollectionSetting newSetting = (CollectionSetting)settingManager.getSetting(collectionName, "collectionSetting");
		List<SchemaSetting> oldSchema = oldSetting.getSchemaSetting();
		List<SchemaSetting> newSchema = newSetting.getSchemaSetting();
		// When the sizes match, a removed field must show up as a new id in the loop below: old
		// ids [a, b] and new ids [a, c] have equal sizes, but c is missing from oldMap, so the
		// result is true.
		if (oldSchema.size() != newSchema.size()){
			return true;
		}
		
		// Keyed by id so each new field is matched regardless of its position; reordering fields
		// alone gives false.
		HashMap<String, SchemaSetting> oldMap = new HashMap<String, SchemaSetting>();
		for(int i = 0; i < oldSchema.size(); i++) {
			SchemaSetting ss = oldSchema.get(i);
			String id = ss.getId();
			oldMap.put(id, ss);
		}
		
		for(int i = 0; i < newSchema.size(); i++) {
			SchemaSetting newSs = newSchema.get(i);
			String id = newSs.getId();
			SchemaSetting oldSs = oldMap.get(id);
			if(oldSs == null) {
				//추가된 스키마
				return true;
			}
			
			// Two fields with the same id still differ if any property compared in
			// equalsSchemaSetting differs.
			if(!equalsSchemaSetting(newSs, oldSs)) {
				//스키마 정보가 변한 경우
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Reports whether anything affecting index structures changed between the old and current
	 * collection setting. It checks counts first, then mirrors, then every index, sort, filter and
	 * group entry matched by id. It returns false when there is no earlier setting.
	 */
	public boolean isIndexUpdated(String collectionName) {
		CollectionSetting oldSetting = (CollectionSetting)settingManager.getOldSetting(collectionName, "collectionSetting");
		if(oldSetting == null) {
			return false;	
		}
		
		CollectionSetting newSetting = (CollectionSetting)settingManager.getSetting(collectionName, "collectionSetting");
		List<IndexSetting> oldIndexes = oldSetting.getIndexSetting();
		List<IndexSetting> newIndexes = newSetting.getIndexSetting();
		// The four count checks run before any maps are built, so a size change returns without
		// further work.
		if(oldIndexes.size() != newIndexes.size()) {
			//인덱스 설정 개수가 변화
			return true;
		}

		List<SortSetting> oldSorts = oldSetting.getSortSetting();
		List<SortSetting> newSorts = newSetting.getSortSetting();
		if(oldSorts.size() != newSorts.size()) {
			//정렬 설정 개수가 변화
			return true;
		}

		List<FilterSetting> oldFilters = oldSetting.getFilterSetting();
		List<FilterSetting> newFilters = newSetting.getFilterSetting();
		if(oldFilters.size() != newFilters.size()) {
			//필터 설정 개수가 변화
			return true;
		}

		List<GroupSetting> oldGroups = oldSetting.getGroupSetting();
		List<GroupSetting> newGroups = newSetting.getGroupSetting();
		if(oldGroups.size() != newGroups.size()) {
			//그룹 설정 개수가 변화
			return true;
		}
		
		MirrorSettingType oldMirrorSetting = oldSetting.getMirrorSetting();
		MirrorSettingType newMirrorSetting = newSetting.getMirrorSetting();
		// With no mirror setting before, only a new setting that has mirroring on and at least one
		// mirror counts as a change.
		if(oldMirrorSetting == null && newMirrorSetting != null) {
			if(newMirrorSetting.isUseMirror() && newMirrorSetting.getMirror().size() > 0) { //미러 설정이 추가된 경우
				return true;
			}
		}
		else if(oldMirrorSetting != null && newMirrorSetting != null) {
			// If the new setting has mirroring off, or there is no new mirror setting, the mirror
			// part reports nothing and the entry checks continue.
			if(newMirrorSetting.isUseMirror()) {
				List<Mirror> oldMirrors =  oldSetting.getMirrorSetting().getMirror();
				List<Mirror> newMirrors =  newSetting.getMirrorSetting().getMirror();
				if(oldMirrorSetting.isUseMirror()) {
					// With mirroring on in both, more mirrors than before is a change. Otherwise
					// each new mirror must exist by name in the old list with the same repository
					// flag. For example, old [m1, m2] and new [m1] with an unchanged flag reports
					// nothing, so removing mirrors alone is not reported here.
					if(oldMirrors.size() < newMirrors.size()) {
						return true;
					}
					else {
						HashMap<String, Mirror> mirrorMap = new HashMap<String, Mirror>();
						for(int i = 0; i < oldMirrors.size(); i++) {
							Mirror mirror = oldMirrors.get(i);
							mirrorMap.put(mirror.getName(), mirror);
						}
						
						for(int i = 0; i < newMirrors.size(); i++) {
							Mirror mirror = newMirrors.get(i);
							Mirror oldMirror = mirrorMap.get(mirror.getName());
							if(oldMirror == null) {
								return true;
							}
							else if(mirror.isHasRepository() != oldMirror.isHasRepository()) {
								return true;
							}
						}
					}
				}
				else {
					// Mirroring was off before and is on now, so having any mirror at all is a
					// change.
					if(newMirrors.size() > 0) {
						return true;
					}
				}
			}
		}
		
		// Old entries of each kind are keyed by id so that each new entry is matched with one
		// lookup.
		HashMap<String, IndexSetting> indexMap = new HashMap<String, IndexSetting>();
		for(int i = 0; i < oldIndexes.size(); i++) {
			IndexSetting indexSetting = oldIndexes.get(i);
			indexMap.put(indexSetting.getId(), indexSetting);
		}

		HashMap<String, SortSetting> sortMap = new HashMap<String, SortSetting>();
		for(int i = 0; i < oldSorts.size(); i++) {
			SortSetting sortSetting = oldSorts.get(i);
			sortMap.put(sortSetting.getId(), sortSetting);
		}
		
		HashMap<String, FilterSetting> filterMap = new HashMap<String, FilterSetting>();
		for(int i = 0; i < oldFilters.size(); i++) {
			FilterSetting filterSetting = oldFilters.get(i);
			filterMap.put(filterSetting.getId(), filterSetting);
		}
		
		HashMap<String, GroupSetting> groupMap = new HashMap<String, GroupSetting>();
		for(int i = 0; i < oldGroups.size(); i++) {
			GroupSetting groupSetting = oldGroups.get(i);
			groupMap.put(groupSetting.getId(), groupSetting);
		}		
		
		for(int i = 0; i < newIndexes.size(); i++) {
			IndexSetting indexSetting = newIndexes.get(i);
			IndexSetting oldIndexSetting = indexMap.get(indexSetting.getId());
			if(oldIndexSetting == null) {
				return true; //새로 추가된 색인
			}
			
			if(!indexSetting.getExtractor().equals(oldIndexSetting.getExtractor())) {
				return true; //추출기 변경된 색인
			}
			
			// Together with the next check, the extractor options count as unchanged only when
			// both are null or both are equal.
			if(indexSetting.getExtractorOption()!= null) {
				if(oldIndexSetting.getExtractorOption() == null) {
					return true;
				}
				
				if(!indexSetting.getExtractorOption().equals(oldIndexSetting.getExtractorOption())) {
					return true;
				}
			}
			
			if(indexSetting.getExtractorOption()== null && oldIndexSetting.getExtractorOption() != null) {
				return true;
			}
			
			// Each mapping flag must match; index entries also compare the extractor symbol flag,
			// which sort, filter and group entries do not have.
			if(indexSetting.isUseEngMap() != oldIndexSetting.isUseEngMap()) {
				return true;
			}

			if(indexSetting.isUseHanjaMap() != oldIndexSetting.isUseHanjaMap()) {
				return true;
			}		

			if(indexSetting.isUseSpCharMap() != oldIndexSetting.isUseSpCharMap() ) {
				return true;
			}	
			if(indexSetting.isUseExtractorSymbolMap() != oldIndexSetting.isUseExtractorSymbolMap() ) {
				return true;
			}	

			List<IndexField> indexFields = indexSetting.getIndexField();
			List<IndexField> oldIndexFields = oldIndexSetting.getIndexField();
			if(indexFields.size() != oldIndexFields.size()) {
				return true;
			}
			
			// Index fields are matched by id only, ignoring order: old [title, body] and new
			// [body, title] finds every id and reports no change. Since the sizes are already
			// equal, a dropped field shows up as an id that is not found.
			for(int f = 0; f < indexFields.size(); f++) {
				boolean found = false;
				IndexField curIndexField = indexFields.get(f);
				for(int g = 0; g < oldIndexFields.size(); g++) {
					if(curIndexField.getId().equals(oldIndexFields.get(g).getId())) {
						found = true;
						break;
					}
				}
				
				if(!found) {
					//전에 없었던 필드
					return true;
				}
			}
		}
		
		for(int i = 0; i < newSorts.size(); i++) {
			SortSetting sortSetting = newSorts.get(i);
			SortSetting oldSortSetting = sortMap.get(sortSetting.getId());
			if(oldSortSetting == null) {
				return true; //새로 추가된 정렬 인덱스
			}
			
			if(sortSetting.isUseEngMap() != oldSortSetting.isUseEngMap()) {
				return true;
			}

			if(sortSetting.isUseHanjaMap() != oldSortSetting.isUseHanjaMap()) {
				return true;
			}		

			if(sortSetting.isUseSpCharMap() != oldSortSetting.isUseSpCharMap() ) {
				return true;
			}	
			
			List<SortField> sortFields = sortSetting.getSortField();
			List<SortField> oldSortFields = oldSortSetting.getSortField();
			if(sortFields.size() != oldSortFields.size()) {
				return true;
			}
			
			// Unlike index fields, sort fields are compared position by position on both id and
			// order. Old [a asc, b desc] and new [b desc, a asc] returns true at the first
			// position.
			for(int f = 0; f < sortFields.size(); f++) {
				SortField curSortField = sortFields.get(f);
				SortField oldSortField = oldSortFields.get(f);
				if((!curSortField.getId().equals(oldSortField.getId())) || (!curSortField.getOrder().equals(oldSortField.getOrder()))) {
					return true;
				}
			}
		}
		
		for(int i = 0; i < newFilters.size(); i++) {
			FilterSetting filterSetting = newFilters.get(i);
			FilterSetting oldFilterSetting = filterMap.get(filterSetting.getId());
			if(oldFilterSetting == null) {
				return true; //새로 추가된 필터
			}
		
			if(filterSetting.isUseEngMap() != oldFilterSetting.isUseEngMap()) {
				return true;
			}

			if(filterSetting.isUseHanjaMap() != oldFilterSetting.isUseHanjaMap()) {
				return true;
			}		

			if(filterSetting.isUseSpCharMap() != oldFilterSetting.isUseSpCharMap() ) {
				return true;
			}	
			
			List<FilterField> filterFields = filterSetting.getFilterField();
			List<FilterField> oldFilterFields = oldFilterSetting.getFilterField();
			if(filterFields.size() != oldFilterFields.size()) {
				return true;
			}
			
			// Same order-independent id check as for index fields.
			for(int f = 0; f < filterFields.size(); f++) {
				boolean found = false;
				FilterField curFilterField = filterFields.get(f);
				for(int g = 0; g < oldFilterFields.size(); g++) {
					if(curFilterField.getId().equals(oldFilterFields.get(g).getId())) {
						found = true;
						break;
					}
				}
				
				if(!found) {
					//전에 없었던 필드
					return true;
				}
			}
		}
		
		// Group entries follow the same rules as filter entries: matched by id, same three flags,
		// and fields checked by id regardless of order.
		for(int i = 0; i < newGroups.size(); i++) {
			GroupSetting groupSetting = newGroups.get(i);
			GroupSetting oldGroupSetting = groupMap.get(groupSetting.getId());
			if(oldGroupSetting == null) {
				return true; //새로 추가된 그룹
			}
			
			if(groupSetting.isUseEngMap() != oldGroupSetting.isUseEngMap()) {
				return true;
			}

			if(groupSetting.isUseHanjaMap() != oldGroupSetting.isUseHanjaMap()) {
				return true;
			}		

			if(groupSetting.isUseSpCharMap() != oldGroupSetting.isUseSpCharMap() ) {
				return true;
			}	
			
			List<GroupField> groupFields = groupSetting.getGroupField();
			List<GroupField> oldGroupFields = oldGroupSetting.getGroupField();
			if(groupFields.size() != oldGroupFields.size()) {
				return true;
			}
			
			for(int f = 0; f < groupFields.size(); f++) {
				boolean found = false;
				GroupField curGroupField = groupFields.get(f);
				for(int g = 0; g < oldGroupFields.size(); g++) {
					if(curGroupField.getId().equals(oldGroupFields.get(g).getId())) {
						found = true;
						break;
					}
				}
				
				if(!found) {
					//전에 없었던 필드
					return true;
				}
			}
		}

		// Reached only when every count, the mirror rules and every entry matched.
		return false;
	}
	
	/**
	 * 스키마 정보를 비교한다
	 */
	private boolean equalsSchemaSetting(SchemaSetting s1, SchemaSetting s2) {
		// Any single differing property makes the two settings unequal. Strings are compared with
		// equals, and flags and numbers with !=.
		if(!s1.getId().equals(s2.getId())) return false;
		if(!s1.getType().equals(s2.getType())) return false;
		if(!s1.getDefaultValue().equals(s2.getDefaultValue())) return false;
		if(!s1.getDeliminator().equals(s2.getDeliminator())) return false;
		if(s1.isMultiple() != s2.isMultiple()) return false;
		if(s1.getMultipleValueSize() != s2.getMultipleValueSize()) return false;
		if(s1.getPrecision() != s2.getPrecision()) return false;
		if(s1.isIdField() != s2.isIdField()) return false;
		if(s1.isMutable() != s2.isMutable()) return false;
		if(s1.isStrictCheck() != s2.isStrictCheck()) return false;
		if(s1.isAllowNull() != s2.isAllowNull()) return false;
		
		return true;
	}
	
}
