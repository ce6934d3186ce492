/*
 * Binds the root collectionList element to an ordered list of entries, each naming a collection by
 * id; the list keeps document order and is empty when none are listed.
 */
package m2.context.setting.collectionlist;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The collections of this site, in order (setting/collectionList.xml).
 */
@XmlRootElement(name = "collectionList")
@XmlAccessorType(XmlAccessType.FIELD)
public class CollectionList {
	private List<Element> element = new ArrayList<Element>();

	public List<Element> getElement() {
		return element;
	}
}
