/*
 * Binds one source collection's id and the ordered destination collections it maps to; the
 * destination list is empty, not null, when none are given.
 */
package m2.context.setting.collectionmapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A source collection and its destination collections.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SrcCollection {
	private String id;
	private List<DestCollection> destCollection = new ArrayList<DestCollection>();

	public String getId() {
		return id;
	}

	public List<DestCollection> getDestCollection() {
		return destCollection;
	}
}
