package m2.context.setting.dbwatcher;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The column to field mappings of a DB watcher, and the class name of its extension (if any).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MappingListType {
	private List<MappingType> mapping = new ArrayList<MappingType>();
	private String extensionLabel;

	public List<MappingType> getMapping() {
		return mapping;
	}

	public String getExtensionLabel() {
		return extensionLabel;
	}
}
