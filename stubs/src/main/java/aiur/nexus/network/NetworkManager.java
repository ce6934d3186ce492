/*
 * Stand-in for the host server's network manager (aiur.nexus, not to be had): only this server's
 * identity. Its name is the system property m2s.server, else the server name in
 * setting/nexusSetting.xml; its address is the first server of that name (case ignored) in
 * setting/serverList.xml, null when the list has none.
 */
package aiur.nexus.network;

import m2.context.setting.nexussetting.NexusSettingType;
import m2.context.setting.serverlist.Group;
import m2.context.setting.serverlist.Server;
import m2.context.setting.serverlist.ServerList;
import aiur.nexus.msg.GlobalIdentifier;
import aiur.nexus.setting.client.SettingManagerClient;

public class NetworkManager {
	private static final NetworkManager instance = new NetworkManager();

	private NetworkManager() {
	}

	public static NetworkManager getInstance() {
		return instance;
	}

	public String getMyServerName() {
		String name = System.getProperty("m2s.server");
		if (name != null && !name.isEmpty())
			return name;
		NexusSettingType nexus = SettingManagerClient.getInstance().getNexusSetting();
		return nexus == null ? null : nexus.getServerName();
	}

	public GlobalIdentifier getMyGid() {
		String name = getMyServerName();
		ServerList list = SettingManagerClient.getInstance().getServerList();
		if (name == null || list == null)
			return null;
		for (Group group : list.getGroup())
			for (Server server : group.getServer())
				if (name.equalsIgnoreCase(server.getName()))
					return new GlobalIdentifier(group.getId(), server.getId());
		return null;
	}
}
