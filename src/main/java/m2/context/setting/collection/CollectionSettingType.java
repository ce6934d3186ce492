/*
 * Holds one collection's settings as JAXB binds them field by field, each child element matching a
 * field name. Strings and repositorySetting are null when their element is absent, and
 * indexBulkFactor is zero. Every list starts as an empty ArrayList, so a missing list element
 * leaves an empty list rather than null and callers can loop without a check. Each getter returns
 * the live object, so changes made through a list alter this setting. Only the base directory has
 * a setter.
 */
package m2.context.setting.collection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A collection's settings: schema, repository and index settings (setting/<id>/collectionSetting.xml).
 * The index, sort, group, filter and category lists are raw, since callers read them both as
 * lists of the XxxSettingType and of the XxxSetting classes; their items are the XxxSetting class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CollectionSettingType {
	private String id;
	private String baseDirectory;
	private int indexBulkFactor;
	private String bTreePageSize;
	private String largeFileChunksize;
	private RepositorySettingType repositorySetting;
	private List<SchemaSetting> schemaSetting = new ArrayList<SchemaSetting>();
	/**
	 * The type attribute makes JAXB build IndexSetting items even though the raw list names no
	 * element type; the four lists below do the same with their own classes.
	 */
	@XmlElement(type = IndexSetting.class)
	private List indexSetting = new ArrayList();
	@XmlElement(type = SortSetting.class)
	private List sortSetting = new ArrayList();
	@XmlElement(type = GroupSetting.class)
	private List groupSetting = new ArrayList();
	@XmlElement(type = FilterSetting.class)
	private List filterSetting = new ArrayList();
	@XmlElement(type = CategorySetting.class)
	private List categorySetting = new ArrayList();
	private List<KeywordInfoSettingType> keywordInfoSetting = new ArrayList<KeywordInfoSettingType>();

	public String getId() {
		return id;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	/**
	 * Zero when the element is absent, since the field is a primitive int.
	 */
	public int getIndexBulkFactor() {
		return indexBulkFactor;
	}

	public String getBTreePageSize() {
		return bTreePageSize;
	}

	public String getLargeFileChunksize() {
		return largeFileChunksize;
	}

	public RepositorySettingType getRepositorySetting() {
		return repositorySetting;
	}

	public List<SchemaSetting> getSchemaSetting() {
		return schemaSetting;
	}

	public List getIndexSetting() {
		return indexSetting;
	}

	public List getSortSetting() {
		return sortSetting;
	}

	public List getGroupSetting() {
		return groupSetting;
	}

	public List getFilterSetting() {
		return filterSetting;
	}

	public List getCategorySetting() {
		return categorySetting;
	}

	public List<KeywordInfoSettingType> getKeywordInfoSetting() {
		return keywordInfoSetting;
	}
}
