/*
 * Binds the root serverList element to its server groups in document order; the group list is
 * empty when none are given and is returned live.
 */
package m2.context.setting.serverlist;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The servers of the site, in groups (setting/serverList.xml).
 */
@XmlRootElement(name = "serverList")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerList {
	private List<Group> group = new ArrayList<Group>();

	public List<Group> getGroup() {
		return group;
	}
}
