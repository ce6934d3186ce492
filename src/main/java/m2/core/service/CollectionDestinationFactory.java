/*
 * Resolves, by collection ID, the server that holds a collection, all servers it resides on, the
 * server to search on, and whether this server keeps no index. Each answer is computed by
 * CollectionDestination from the CoreSettingService setting and memoized in one of four static
 * concurrent maps. A value is cached only after it has been computed without error, so a missing
 * collection or server is looked up again on the next call. reload() empties all four maps, so the
 * next call of each method rereads the settings.
 */
package m2.core.service;

import aiur.nexus.common.NxException;
import aiur.nexus.msg.GlobalIdentifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import m2.context.setting.collection.CollectionSetting;
import m2.core.common.SearchException;

public class CollectionDestinationFactory {

    private static final Map<String, GlobalIdentifier> SERVER = new ConcurrentHashMap<String, GlobalIdentifier>();
    /**
     * SEARCHABLE and NO_REPOSITORY are keyed by collection ID alone, although their values also
     * depend on myServerName, so after the first call a different server name gets the cached
     * answer until reload.
     */
    private static final Map<String, GlobalIdentifier> SEARCHABLE = new ConcurrentHashMap<String, GlobalIdentifier>();
    private static final Map<String, Boolean> NO_REPOSITORY = new ConcurrentHashMap<String, Boolean>();
    private static final Map<String, GlobalIdentifier[]> RESIDENCES = new ConcurrentHashMap<String, GlobalIdentifier[]>();

    /**
     * The get, compute and put steps are not one atomic action; two threads that miss at the same
     * time may both compute, and the later put replaces the earlier one.
     */
    public static GlobalIdentifier getCollectionGid(String collectionID) throws NxException {
        GlobalIdentifier gid = SERVER.get(collectionID);
        if (gid == null) {
            CollectionSetting setting = getSetting(collectionID);
            if (setting == null) {
                throw new NxException(
                        "CollectionDestinationFactory",
                        "[ERROR] get collection destination",
                        new StringBuilder()
                                .append("Collection does not exist : ")
                                .append(collectionID)
                                .toString());
            }

            gid = CollectionDestination.getCollectionGid(setting);
            // A null gid means the collection's server name matched no server in the server list,
            // which is reported apart from a missing collection.
            if (gid == null)
                throw new NxException(
                        "CollectionDestinationFactory",
                        "[ERROR] get collection destination",
                        new StringBuilder()
                                .append("Server(")
                                .append(setting.getServer())
                                .append(") does not exist : ")
                                .append(collectionID)
                                .toString());
            SERVER.put(collectionID, gid);
            return gid;
        }

        return gid;
    }

    public static GlobalIdentifier[] getCollectionResidence(String collectionID) throws NxException {
        GlobalIdentifier[] residence = RESIDENCES.get(collectionID);
        if (residence == null) {
            CollectionSetting setting = getSetting(collectionID);
            if (setting == null) {
                throw new NxException(
                        "CollectionDestinationFactory",
                        "[ERROR] get collection residence",
                        new StringBuilder()
                                .append("Collection does not exist : ")
                                .append(collectionID)
                                .toString());
            }

            // The cached array is the one handed to every caller. Element 0 is the collection's
            // own server, and the rest are its mirrors when mirroring is on. An element is null if
            // its server name is not in the server list.
            residence = CollectionDestination.getCollectionResidence(setting);
            RESIDENCES.put(collectionID, residence);
        }

        return residence;
    }

    public static GlobalIdentifier getSearchCollectionGid(String collectionID, String myServerName) throws NxException {
        GlobalIdentifier gid = SEARCHABLE.get(collectionID);
        if (gid == null) {
            CollectionSetting setting = getSetting(collectionID);

            // A missing setting and an unresolved server both end in the same SearchException,
            // with code 35 and a "Collection does not exist" message.
            gid = setting == null ? null : CollectionDestination.getSearchCollectionGid(setting, myServerName);
            if (gid == null)
                throw new SearchException(
                        "CollectionDestinationFactory",
                        "[ERROR] get collection search destination",
                        new StringBuilder()
                                .append("Collection does not exist : ")
                                .append(collectionID)
                                .toString(),
                        35
                );
            SEARCHABLE.put(collectionID, gid);
        }

        return gid;
    }

    public static boolean isNoRepositoryMirror(String collectionID, String myServerName) throws NxException {
        Boolean noRepository = NO_REPOSITORY.get(collectionID);
        if (noRepository == null) {
            CollectionSetting setting = getSetting(collectionID);
            if (setting == null) {
                throw new SearchException(
                        "CollectionDestinationFactory",
                        "[ERROR] get collection repository existence",
                        new StringBuilder()
                                .append("Collection does not exist : ")
                                .append(collectionID)
                                .toString(),
                        35
                );
            }

            // The assignment inside put also stores the computed Boolean in noRepository, and the
            // return unboxes it to boolean.
            NO_REPOSITORY.put(collectionID, noRepository = CollectionDestination.isNoRepositoryMirror(setting, myServerName));
        }

        return noRepository;
    }

    public static void reload() {
        SERVER.clear();
        SEARCHABLE.clear();
        NO_REPOSITORY.clear();
        RESIDENCES.clear();
    }

    private static CollectionSetting getSetting(String collectionID) throws NxException {
        return CoreSettingService.getInstance().getCollectionSetting(collectionID);
    }
}
