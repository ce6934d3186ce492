package m2.context.setting.affilter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A file extension known to the attachment filter, and how its files are read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Extension {
	private String name;
	private String encoding;
	private boolean autoDetect;
	private boolean removeHtmlTag;
	private boolean useFileFilter;

	public String getName() {
		return name;
	}

	public String getEncoding() {
		return encoding;
	}

	public boolean isAutoDetect() {
		return autoDetect;
	}

	public boolean isRemoveHtmlTag() {
		return removeHtmlTag;
	}

	public boolean useFileFilter() {
		return useFileFilter;
	}
}
