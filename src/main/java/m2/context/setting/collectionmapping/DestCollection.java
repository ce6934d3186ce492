/*
 * Binds one destination collection's id; null when the id element is missing.
 */
package m2.context.setting.collectionmapping;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A destination collection, by id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DestCollection {
	private String id;

	public String getId() {
		return id;
	}
}
