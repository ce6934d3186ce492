/*
 * Stand-in for the host server's server address (aiur.nexus, not to be had): a server by its group
 * id and its id in the group, as the server list gives them. Two identifiers are equal when both
 * ids are.
 */
package aiur.nexus.msg;

public class GlobalIdentifier {
	private final String groupID;
	private final String serverID;

	public GlobalIdentifier(String groupID, String serverID) {
		this.groupID = groupID;
		this.serverID = serverID;
	}

	public boolean equals(Object o) {
		if (!(o instanceof GlobalIdentifier))
			return false;
		GlobalIdentifier g = (GlobalIdentifier) o;
		return String.valueOf(groupID).equals(String.valueOf(g.groupID))
				&& String.valueOf(serverID).equals(String.valueOf(g.serverID));
	}

	public int hashCode() {
		return String.valueOf(groupID).hashCode() * 31 + String.valueOf(serverID).hashCode();
	}

	public String toString() {
		return groupID + ":" + serverID;
	}
}
