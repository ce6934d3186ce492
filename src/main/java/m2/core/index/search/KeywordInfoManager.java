/*
 * Keeps one DFInfoManager slot for each keyword-info setting of a collection, looked up by setting
 * id. The constructor rejects duplicate ids and maps each id to its list position. open then fills
 * the slots through KeywordInfoMakerFactory, so getManager fails until open has run. clear empties
 * every opened manager, and slots for settings whose option is not DF stay null.
 */
package m2.core.index.search;

import aiur.nexus.common.NxException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.KeywordInfoSettingType;
import m2.core.repository.FieldNameTrieIndex;

/**
 * <p>
 * KeywordInfoManager 하나는 주어진 collection에 있는 모든 df가 다 담겨있다.
 *   </p>
 * 
 */
public class KeywordInfoManager {


    /**
     * configuration
     * 
     */
    private final CollectionSettingType collectionSetting;
    /**
     * Settings in configuration order; a setting's position here is also its slot in service and
     * its value in nameIndex.
     */
    private final List<KeywordInfoSettingType> setting;

    private final FieldNameTrieIndex nameIndex;

    /** base directory of keyword info files */
    private String baseDir;

    /**
     *   service object list of all KeywordInfo at collection
     */
    private final DFInfoManager[] service;

    public KeywordInfoManager(CollectionSettingType cs, String serverName, String baseDir) throws NxException {
        this.collectionSetting = cs;
        setting = new ArrayList<KeywordInfoSettingType>();
        this.baseDir = baseDir;
        List<KeywordInfoSettingType> fullSet = cs.getKeywordInfoSetting();

        HashSet<String> idMap = new HashSet<String>();

        for (int i = 0; i < fullSet.size(); i++) {
            // Ids are compared upper-cased, so configuring "kw" and "KW" together fails with an
            // already-exists error.
            if (!idMap.add(fullSet.get(i).getId().toUpperCase()))
                throw new NxException("KeywordInfoManager", "[ERROR] initialize KeywordInfoManager", "KeywordInfoManager already exists : ["
                        + fullSet.get(i).getId() + "]");
            setting.add(fullSet.get(i));
        }

        nameIndex = new FieldNameTrieIndex();

        for (int i = 0; i < setting.size(); i++) {
            nameIndex.put(setting.get(i).getId(), i);
        }

        service = new DFInfoManager[setting.size()];
    }

    /**
     * retrieve DFInfoManager object
     * 
     * @param indexId
     * @return DFInfoManager
     * @throws NxException
     */
    public DFInfoManager getManager(char[] indexId) throws NxException {
        // An unknown id (-1) and a slot left null, by a non-DF setting or an unopened manager,
        // raise the same does-not-exist error.
        int index = nameIndex.get(indexId, 0, indexId.length);
        if (index == -1 || service[index] == null)
            throw new NxException("KeywordInfoManager", "[ERROR] get DFInfoManager", "DFInfoManager [" + new String(indexId)
                    + "] does not exist.");
        return service[index];
    }

    public void open(boolean create) throws NxException {
        try {


            int n = setting.size();
            // Each call overwrites every slot, passing the create flag to each DF manager.
            for (int i = 0; i < n; i++) {
                KeywordInfoSettingType s = setting.get(i);
                service[i] = KeywordInfoMakerFactory.getKeywordInfoManager(collectionSetting, s, baseDir, create);
            }


        } catch (NxException e) {
            // A factory failure is rethrown wrapped with the original as its cause, and slots
            // filled before it keep their managers.
            throw new NxException("KeywordInfoManager", "[ERROR] open KeywordInfoManager", "Cannot open KeywordInfoManager.", e);
        }
    }

    public void clear() throws NxException {
        int n = setting.size();
        for (int i = 0; i < n; i++)
            // entries stay null for non-DF settings or before open
            if (service[i] != null)
                service[i].clear();
    }

}
