package m2.core.service;

import aiur.nexus.common.NxException;
import aiur.nexus.msg.GlobalIdentifier;
import aiur.nexus.setting.client.SettingManagerClient;

import java.util.Iterator;
import java.util.List;

import m2.context.setting.collection.CollectionSetting;
import m2.context.setting.collection.Mirror;
import m2.context.setting.collection.MirrorSettingType;
import m2.context.setting.serverlist.Group;
import m2.context.setting.serverlist.Server;

public class CollectionDestination {

    /**
     * 컬렉션 사전이 있는 서버의 글로벌 아이디로 변환한다.
     *
     * @param setting 컬렉션 설정
     *
     * @return 컬렉션 사전이 있는 서버의 글로벌 아이디
     */
    static GlobalIdentifier getCollectionGid(CollectionSetting setting) {
        return getServerGid(setting.getServer());
    }

    /**
     * 컬렉션이 위치한 서버들의 글로벌 아이디로 변환한다.
     *
     * @param setting 컬렉션 설정
     *
     * @return 컬렉션 사전이 위치한 서버들의 글로벌 아이디
     */
    static GlobalIdentifier[] getCollectionResidence(CollectionSetting setting) {
        // Index 0 always holds the main server, and mirrors follow from index 1. For example, with
        // useMirror on and two mirrors the array is [main, mirror0, mirror1].
        GlobalIdentifier[] residence = null;
        int residenceSize = 1, residencePos = 1;
        MirrorSettingType mirrorSetting = setting.getMirrorSetting();
        if (mirrorSetting != null) {
            List<Mirror> mirrors = mirrorSetting.getMirror();
            // With a mirror setting but useMirror off, the size stays 1 and the loop below adds
            // nothing.
            if (mirrorSetting.isUseMirror())
                residenceSize += mirrors.size();

            residence = new GlobalIdentifier[residenceSize];
            for (int i = 0; i < residenceSize - 1; i++)
                residence[residencePos++] = getServerGid(mirrors.get(i).getName());
        } else
            residence = new GlobalIdentifier[1];

        residence[0] = getServerGid(setting.getServer());

        // Checks that every slot after index 0 was filled; it runs only when assertions are
        // enabled.
        assert residencePos == residenceSize :
                new StringBuilder()
                        .append("[residencePos = ")
                        .append(residencePos)
                        .append("][residenceSize = ")
                        .append(residenceSize)
                        .append("]");

        return residence;
    }

    /**
     * Mirror 세팅을 참고하여 질의를 수행할 수 있는 서버의 글로벌 아이디로 변환한다.
     *
     * @param setting      컬렉션 설정
     * @param myServerName 현재 서버 이름
     *
     * @return 질의 수행이 가능한 서버의 글로벌 아이디
     */
    static GlobalIdentifier getSearchCollectionGid(CollectionSetting setting, String myServerName) {
        String serverName = setting.getServer();
        MirrorSettingType mirrorSetting = setting.getMirrorSetting();

        // useMirror is not consulted here. If this server is listed as a mirror under any letter
        // case, it searches locally; otherwise the main server is used.
        if (mirrorSetting != null) {
            if (mirrorSetting.getMirror() != null) {
                List<Mirror> mirrorList = mirrorSetting.getMirror();
                for (Mirror mirror : mirrorList) {
                    // 현재 사전이 위치한 곳이 미러러서버이고, 자신이면 자신의 서버 글로벌 아이디로 변환한다.
                    if (mirror.getName().equalsIgnoreCase(myServerName)) {
                        return getServerGid(myServerName);
                    }
                }
            }
        }

        return getServerGid(serverName);
    }

    /**
     * 서버 이름으로 글로벌 아이디를 가져온다.
     *
     * @param serverName 서버 이름
     *
     * @return 글로벌 아이디
     */
    private static GlobalIdentifier getServerGid(String serverName) {
        // The first case-insensitive name match across all groups wins; null means no server has
        // that name.
        for (Group group : SettingManagerClient.getInstance().getServerList().getGroup())
            for (Server server : group.getServer())
                if (server.getName().equalsIgnoreCase(serverName))
                    return new GlobalIdentifier(group.getId(), server.getId());

        return null;
    }

    /**
     * Mirror 세팅을 참고하여 인덱스를 저장하지 않는 서버인지 검사한다.
     *
     * @param setting      컬렉션 설정
     * @param myServerName 현재 서버 이름
     *
     * @return Mirror 설정이 존재하고, 인덱스를 저장하지 않는 서버라면 true
     */
    static boolean isNoRepositoryMirror(CollectionSetting setting, String myServerName) {
        return isNoRepository(myServerName, setting);
    }

    /**
     * 인덱스를 저장하는 서버인지 검사한다.
     *
     * @param myServerName 서버 이름
     * @param setting 컬렉션 설정
     * @return 미러러 설정이 존재하고 인덱스를 저장하지 않는 서버라면 true
     *         아닐 경우 false
     */
    static Boolean isNoRepository(String myServerName, CollectionSetting setting) {
        MirrorSettingType mirrorSetting = setting.getMirrorSetting();
        // This is true only when this server is a listed mirror whose isHasRepository is false,
        // regardless of useMirror. The main server and unlisted servers give false.
        if (mirrorSetting != null)
            if (mirrorSetting.getMirror() != null) {
                for (Mirror mirror : mirrorSetting.getMirror())
                    if (mirror.getName().equalsIgnoreCase(myServerName))
                        return !mirror.isHasRepository();
            }

        return false;
    }

    public static Mirror getMirror(CollectionSetting setting, String serverName) throws NxException {
        // Returns the first mirror whose name matches case-insensitively, or null when there is no
        // mirror setting or no match.
        MirrorSettingType mirrorSetting = setting.getMirrorSetting();
        if (mirrorSetting != null) {
            if (mirrorSetting.getMirror() != null) {
                List<Mirror> mirrorList = mirrorSetting.getMirror();
                for (Mirror mirror : mirrorList) {
                    if (mirror.getName().equalsIgnoreCase(serverName)) {
                        return mirror;
                    }
                }
            }
        }

        return null;
    }
}
