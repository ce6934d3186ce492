/*
 * Lazily created singleton that maps a source collection ID to the destination collection placed
 * on this node. From collectionMappingSetting it walks each source's destinations and resolves
 * each destination's server through CollectionDestinationFactory. It keeps the pair only when that
 * gid equals NetworkManager's own gid. getDestination returns null when mapping is off or the
 * source has no local destination.
 */
package m2.core.service;

import aiur.nexus.common.NxException;
import aiur.nexus.msg.GlobalIdentifier;
import aiur.nexus.network.NetworkManager;
import aiur.nexus.setting.client.SettingManagerClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import m2.context.setting.collectionmapping.CollectionMappingSetting;
import m2.context.setting.collectionmapping.DestCollection;
import m2.context.setting.collectionmapping.SrcCollection;

public class CollectionMappingFactory {

    private static CollectionMappingFactory instance = null;
    private Map<String, String> map;

    private boolean use;

    private CollectionMappingFactory() throws NxException {
        this.map = new ConcurrentHashMap<String, String>();
        this.use = false;
        initialize();
    }

    private void initialize() throws NxException {
        CollectionMappingSetting setting = (CollectionMappingSetting) SettingManagerClient.getInstance().getSetting("collectionMappingSetting");
        GlobalIdentifier myGid = NetworkManager.getInstance().getMyGid();

        if (setting != null && setting.useMapping()) {
            use = setting.useMapping();
            List<SrcCollection> srcCollectionList = setting.getSrcCollection();
            for (int i = 0; i < srcCollectionList.size(); i++) {
                SrcCollection src = srcCollectionList.get(i);
                String srcCollectionID = src.getId();
                List<DestCollection> dest = src.getDestCollection();
                for (int d = 0; d < dest.size(); d++) {
                    String collectionID = dest.get(d).getId();
                    GlobalIdentifier gid = CollectionDestinationFactory.getCollectionGid(collectionID);
                    // gid cannot be null here, since getCollectionGid throws instead, so an
                    // unknown destination collection aborts the whole initialization.
                    if (gid.equals(myGid)) {
                        // A source may have at most one destination on this node. A second one
                        // throws, but only after put has already replaced the earlier entry in the
                        // map.
                        String tempDest = map.put(srcCollectionID, collectionID);
                        if (tempDest != null) {
                            throw new NxException("CollectionMappingFactory", "[ERROR] initialize CollectionMappingFactory", new StringBuilder().
                                    append("Cannot mapping collections : [").append(dest.get(d).getId()).append("] to [").append(tempDest).append("]").
                                    append("[").append(srcCollectionID).append("]").toString());
                        }
                    }
                }
            }
        }
    }

    public static synchronized CollectionMappingFactory getInstance() throws NxException {
        if (instance == null) {
            // If the constructor throws, instance stays null and the next call tries again.
            instance = new CollectionMappingFactory();
        }
        return instance;
    }

    public String getDestination(String src) {
        if (use) {
            return map.get(src);
        }
        return null;
    }

    public void reload() throws NxException {
        // reload is not synchronized, so between clear and initialize a concurrent getDestination
        // returns null.
        map.clear();
        use = false;
        initialize();
    }
}
