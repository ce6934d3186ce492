package m2.context.setting.nexussetting;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The server's own settings (setting/nexusSetting.xml): its name (the system property m2s.server
 * overrides it) and the business settings.
 */
@XmlRootElement(name = "nexusSetting")
@XmlAccessorType(XmlAccessType.FIELD)
public class NexusSettingType {
	private String serverName;
	private BusinessSettingType businessSetting;

	public String getServerName() {
		return serverName;
	}

	public BusinessSettingType getBusinessSetting() {
		return businessSetting;
	}

	/**
	 * Sizes with a unit ("64M"): the index buffer and the work cache; and the Korean analyzer
	 * version.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class BusinessSettingType {
		private String businessBufferSize;
		private String workCacheSize;
		private String jianaVersion;

		public String getBusinessBufferSize() {
			return businessBufferSize;
		}

		public String getWorkCacheSize() {
			return workCacheSize;
		}

		public String getJianaVersion() {
			return jianaVersion;
		}
	}
}
