package m2.context.setting.collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A category index, built by the category extension.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CategorySettingType {
	private String id;

	public String getId() {
		return id;
	}
}
