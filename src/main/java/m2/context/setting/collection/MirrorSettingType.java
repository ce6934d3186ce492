/*
 * Binds whether mirroring is on and the list of mirror servers; the list is empty, not null, when
 * no mirror element is given.
 */
package m2.context.setting.collection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The servers that mirror a collection.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MirrorSettingType {
	private boolean useMirror;
	private List<Mirror> mirror = new ArrayList<Mirror>();

	public boolean isUseMirror() {
		return useMirror;
	}

	public List<Mirror> getMirror() {
		return mirror;
	}
}
