package m2.context.setting.collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A field of a sort index with its order (ASC or DESC).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SortFieldType {
	private String id;
	private String order;

	public String getId() {
		return id;
	}

	public String getOrder() {
		return order;
	}
}
