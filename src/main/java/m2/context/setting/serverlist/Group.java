/*
 * Binds a server group's id and its servers in document order; the server list is empty, not null,
 * when the group lists none.
 */
package m2.context.setting.serverlist;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A group of servers.
 */
@XmlType(name = "serverGroup")
@XmlAccessorType(XmlAccessType.FIELD)
public class Group {
	private String id;
	private List<Server> server = new ArrayList<Server>();

	public String getId() {
		return id;
	}

	public List<Server> getServer() {
		return server;
	}
}
