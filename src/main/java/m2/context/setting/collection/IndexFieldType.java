package m2.context.setting.collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A field (or, in a keyword info setting, an index) named by id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexFieldType {
	private String id;

	public String getId() {
		return id;
	}
}
