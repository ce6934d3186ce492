package m2.context.setting.collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A field of a filter index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FilterFieldType {
	private String id;

	public String getId() {
		return id;
	}
}
