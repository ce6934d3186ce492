package m2.context.setting.dbwatcherlist;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A DB watcher of the list, by id.
 */
@XmlType(name = "dbWatcherListElement")
@XmlAccessorType(XmlAccessType.FIELD)
public class Element {
	private String id;

	public String getId() {
		return id;
	}
}
