package m2.context.setting.affilter;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * How attached files are read: the default encoding of the internal filter and the known
 * extensions (none given: the filter's built-in table).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DbWatcherFilterSetting {
	private String id;
	private String internalFileFilterDefaultEncoding;
	private List<Extension> extension;

	public String getId() {
		return id;
	}

	public String getInternalFileFilterDefaultEncoding() {
		return internalFileFilterDefaultEncoding;
	}

	public List<Extension> getExtension() {
		return extension;
	}
}
