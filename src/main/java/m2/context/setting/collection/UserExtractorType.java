package m2.context.setting.collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The term extractor classes of a USEREXTRACTOR index: one for indexing, one for searching.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserExtractorType {
	private String indexClass;
	private String searchClass;

	public String getIndexClass() {
		return indexClass;
	}

	public String getSearchClass() {
		return searchClass;
	}
}
