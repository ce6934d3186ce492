/*
 * Binds the root collectionMappingSetting element: a flag that switches mapping on, and the source
 * collections, each with its own destinations.
 */
package m2.context.setting.collectionmapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Maps source collections to destination collections (setting/collectionMappingSetting.xml).
 */
@XmlRootElement(name = "collectionMappingSetting")
@XmlAccessorType(XmlAccessType.FIELD)
public class CollectionMappingSetting {
	private boolean useMapping;
	private List<SrcCollection> srcCollection = new ArrayList<SrcCollection>();

	/**
	 * Read through useMapping rather than an is-prefixed getter; false when the element is absent.
	 */
	public boolean useMapping() {
		return useMapping;
	}

	public List<SrcCollection> getSrcCollection() {
		return srcCollection;
	}
}
