/*
 * Binds one column-to-field mapping: the schema field id, the result column name and flags for how
 * the value is handled.
 */
package m2.context.setting.dbwatcher;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Maps a result column (dbField) to a schema field, with what is done to the value on the way.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MappingType {
	private String schemaID;
	private String dbField;
	private boolean useExtension;
	private boolean removeHtmlTag;
	private boolean useAttachFileFilter;
	/**
	 * filterMetaField is bound apart from the useFilterMetaField flag, so the string can be set
	 * while the flag is false.
	 */
	private boolean useFilterMetaField;
	private String filterMetaField;
	private boolean fileMetaField;
	private boolean useFieldUpdate;

	public String getSchemaID() {
		return schemaID;
	}

	public String getDbField() {
		return dbField;
	}

	/**
	 * Several flags here are read through use-prefixed getters rather than is-prefixed ones.
	 */
	public boolean useExtension() {
		return useExtension;
	}

	public boolean isRemoveHtmlTag() {
		return removeHtmlTag;
	}

	public boolean useAttachFileFilter() {
		return useAttachFileFilter;
	}

	public boolean useFilterMetaField() {
		return useFilterMetaField;
	}

	public String getFilterMetaField() {
		return filterMetaField;
	}

	public boolean isFileMetaField() {
		return fileMetaField;
	}

	public boolean useFieldUpdate() {
		return useFieldUpdate;
	}
}
