/*
 * Binds a group index's id, five map flags and its field list through JAXB; each flag is false
 * when its element is missing, and the field list is empty rather than null.
 */
package m2.context.setting.collection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A group index over the listed fields (items are GroupField).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupSettingType {
	private String id;
	private boolean useEngMap;
	private boolean useHanjaMap;
	private boolean useSpCharMap;
	private boolean useChinaMap;
	private boolean useJapaneseMap;
	/**
	 * Items are built as GroupField because of the type attribute; casting them to GroupFieldType
	 * also works, since GroupField extends it.
	 */
	@XmlElement(type = GroupField.class)
	private List groupField = new ArrayList();

	public String getId() {
		return id;
	}

	public boolean isUseEngMap() {
		return useEngMap;
	}

	public boolean isUseHanjaMap() {
		return useHanjaMap;
	}

	public boolean isUseSpCharMap() {
		return useSpCharMap;
	}

	public boolean isUseChinaMap() {
		return useChinaMap;
	}

	public boolean isUseJapaneseMap() {
		return useJapaneseMap;
	}

	public List getGroupField() {
		return groupField;
	}
}
