/*
 * Binds the root dbWatcherList element to the collection's DB watcher entries in document order;
 * this Element is the dbwatcherlist package's own, not the collection list one.
 */
package m2.context.setting.dbwatcherlist;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The DB watchers of a collection, in order (setting/<collection>/dbWatcherList.xml).
 */
@XmlRootElement(name = "dbWatcherList")
@XmlAccessorType(XmlAccessType.FIELD)
public class DbWatcherList {
	private List<Element> element = new ArrayList<Element>();

	public List<Element> getElement() {
		return element;
	}
}
