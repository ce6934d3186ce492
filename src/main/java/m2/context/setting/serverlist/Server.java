package m2.context.setting.serverlist;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A server: its id in the group and its name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Server {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
