/*
 * Binds a keyword info setting's id, option and the indexes it covers.
 */
package m2.context.setting.collection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Keyword information (option DF: document frequencies) over the listed search indexes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class KeywordInfoSettingType {
	private String id;
	private String option;
	/**
	 * The type attribute makes JAXB build each item as IndexField, so each entry names an index by
	 * id; the list is empty, not null, when none are given.
	 */
	@XmlElement(type = IndexField.class)
	private List indexField = new ArrayList();

	public String getId() {
		return id;
	}

	public String getOption() {
		return option;
	}

	public List getIndexField() {
		return indexField;
	}
}
