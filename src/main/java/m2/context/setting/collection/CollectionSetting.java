package m2.context.setting.collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A collection's settings with the server that holds it, its mirrors and whether a DB watcher feeds it.
 */
@XmlRootElement(name = "collectionSetting")
@XmlAccessorType(XmlAccessType.FIELD)
public class CollectionSetting extends CollectionSettingType {
	private String server;
	private MirrorSettingType mirrorSetting;
	private boolean useDBWatcher;

	public String getServer() {
		return server;
	}

	public MirrorSettingType getMirrorSetting() {
		return mirrorSetting;
	}

	public void setMirrorSetting(MirrorSettingType mirrorSetting) {
		this.mirrorSetting = mirrorSetting;
	}

	public boolean isUseDBWatcher() {
		return useDBWatcher;
	}
}
