package m2.context.setting.collectionlist;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A collection of the collection list, by id.
 */
@XmlType(name = "collectionListElement")
@XmlAccessorType(XmlAccessType.FIELD)
public class Element {
	private String id;

	public String getId() {
		return id;
	}
}
