/*
 * Binds the repository's compression type as a plain string, null when the element is absent.
 */
package m2.context.setting.collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Document repository settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RepositorySettingType {
	private String compressType;

	public String getCompressType() {
		return compressType;
	}
}
