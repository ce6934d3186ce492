package m2.context.setting.collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One schema field. Type is CHAR, VARCHAR, INTEGER (INT), LONG or DATE; the default value and the
 * value delimiter of a multi-value field are empty when not given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaSetting {
	private String id;
	private String type;
	private String defaultValue = "";
	private int precision;
	private boolean idField;
	private boolean mutable;
	private boolean allowNull;
	private boolean strictCheck;
	private boolean hidden;
	private boolean multiple;
	private String deliminator = "";
	private int multipleValueSize;

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public int getPrecision() {
		return precision;
	}

	public boolean isIdField() {
		return idField;
	}

	public boolean isMutable() {
		return mutable;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	public boolean isStrictCheck() {
		return strictCheck;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public String getDeliminator() {
		return deliminator;
	}

	public int getMultipleValueSize() {
		return multipleValueSize;
	}
}
