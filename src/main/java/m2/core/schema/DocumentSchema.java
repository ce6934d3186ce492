package m2.core.schema;

import aiur.nexus.common.NxException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.SchemaSetting;
import m2.core.schema.field.CharField;
import m2.core.schema.field.DateField;
import m2.core.schema.field.IntegerField;
import m2.core.schema.field.LongField;
import m2.core.schema.field.VarcharField;

/**
 * The document schema
 * 
 * 
 */

public class DocumentSchema implements Serializable {

	private static final long serialVersionUID = 3435191075400440351L;

	// fields
	private final List<FieldSetting> fields = new ArrayList<FieldSetting>();

	// index of id field
	private int idIndex;

	/**
	 * constructor
	 */
	public DocumentSchema() {

	}

	/**
	 * constructor with setting
	 * 
	 * @param cSetting
	 * @throws NxException
	 */
	public DocumentSchema(CollectionSettingType cSetting) throws NxException {
		this();

		List<SchemaSetting> sSetting = cSetting.getSchemaSetting();

		// Names are compared upper-cased, so "Title" and "TITLE" count as duplicates. This matches
		// the case-insensitive lookup in indexOf.
		HashSet<String> idMap = new HashSet<String>();
		FieldSetting f;
		SchemaSetting s;
		int idCount = 0;
		// This local shadows the field. It is copied to this.idIndex only after the checks confirm
		// exactly one id field.
		int idIndex = -1;
		try {
			for (int i = 0; i < sSetting.size(); i++) {
				s = sSetting.get(i);
				if (!idMap.add(s.getId().toUpperCase())) {
					throw new NxException("DocumentSchema", "[ERROR] initialize DocumentSchema", "Schema already exists : " + s.getId());
				}

				f = createField(s.getId(), s.getType(), s.getDefaultValue(), s.getPrecision());
				// These flags go on the base field. The MultiValueField built below gets only the
				// separator, the multiple flag, the precision and the hidden flag.
				f.setMutable(s.isMutable());
				f.setAllowNull(s.isAllowNull());
				f.setStrictCheck(s.isStrictCheck());
				f.setMultiple(s.isMultiple());
				f.setID(s.isIdField());
				// Set again because VARCHAR and MultiValueField constructors take no precision, so
				// every field reports the configured precision.
				f.setPrecition(s.getPrecision());
				f.setHidden(s.isHidden());
				f.setNValue(1);

				if (f.isMultiple()) {
					// A multiple field without a delimiter is downgraded to a single-value field
					// rather than rejected.
					if (s.getDeliminator() == null || s.getDeliminator().length() == 0) { // multiple field with no  value delimiter
						f.setMultiple(false);
						f.setNValue(1);
					} else {  // multiple field with value delimiter
						if (s.getMultipleValueSize() < 1) {
							throw new NxException("DocumentSchema", "[ERROR] initialize DocumentSchema", "MultiValueSize cannot be smaller than 1 : " + s.getId() + " " + s.getMultipleValueSize());
						}
						// The wrapper requires a fixed-size base field and at most 65535 values,
						// and throws otherwise.
						f = new MultiValueField(f.name, s.getMultipleValueSize(), f);
						f.setValueSeperator(s.getDeliminator());
						f.setMultiple(s.isMultiple());
						f.setPrecition(s.getPrecision());
						f.setHidden(s.isHidden());
					}
				}
				
				// check id field
				if (f.isMultiple() && s.isIdField()) {
					throw new NxException("DocumentSchema", "[ERROR] initialize DocumentSchema", "Cannot set ID field with MultipleValue : " + s.getId());
				}
				
				if (s.isIdField()) {
					idCount++;
					// i equals the position in fields because each setting adds exactly one field.
					idIndex = i;
				}
				
				fields.add(f);
			}
		} catch (NxException e) {
			throw new NxException("DocumentSchema", "[ERROR] initialize DocumentSchema", "Cannot create DocumentSchema instance.", e);
		}
		
		// An empty setting list also ends here.
		if(idCount == 0){
			throw new NxException("DocumentSchema", "[ERROR] initialize DocumentSchema", "ID field does not exist.");
		}

		if(idCount > 1){
			throw new NxException("DocumentSchema", "[ERROR] initialize DocumentSchema", "ID field must be unique : " + idCount);
		}
		this.idIndex = idIndex;
	}

	/**
	 * create field setting instance
	 * 
	 * @param name
	 *            field name
	 * @param type
	 *            text value of type information
	 * @param defaultValue
	 *            text value of default
	 * @return field setting instance
	 * @throws NxException
	 *             if the field cannot be created
	 */
	private FieldSetting createField(String name, String type, String defaultValue, int precision) throws NxException {
		FieldSetting f;

		try {
			// Type names match case-insensitively, and INT is accepted as an alias of INTEGER.
			if ("CHAR".equalsIgnoreCase(type)) {
				f = new CharField(name, precision, defaultValue);
			} else if ("VARCHAR".equalsIgnoreCase(type)) {
				f = new VarcharField(name, defaultValue);
			} else if ("INTEGER".equalsIgnoreCase(type) || "INT".equalsIgnoreCase(type)) {
				// A blank default creates the field without a default. A default such as "12a"
				// fails to parse and is reported as NxException.
				if (defaultValue == null || defaultValue.trim().equals("")) {
					f = new IntegerField(name, precision);
				} else {
					try {
						int intValue = Integer.parseInt(defaultValue);
						f = new IntegerField(name, precision, intValue);
					} catch (NumberFormatException e) {
						throw new NxException("DocumentSchema", "[ERROR] create field", "Cannot convert to Integer : " + defaultValue, e);
					}
				}
			} else if ("LONG".equalsIgnoreCase(type)) {
				if (defaultValue == null || defaultValue.trim().equals("")) {
					f = new LongField(name, precision);
				} else {
					try {
						long longValue = Long.parseLong(defaultValue);
						f = new LongField(name, precision, longValue);
					} catch (NumberFormatException e) {
						throw new NxException("DocumentSchema", "[ERROR] create field", "Cannot convert to Long : " + defaultValue, e);
					}
				}
			} else if ("DATE".equalsIgnoreCase(type)) {
				f = new DateField(name, precision, defaultValue);
			} else {
				throw new NxException("DocumentSchema", "[ERROR] create field", "Unknown type of field : " + type);
			}

			return f;
		} catch (NxException e) {
			throw new NxException("DocumentSchema", "[ERROR] create field", "Cannot create field : ID=" + name + ", TYPE=" + type + ", DEFAULT=" + defaultValue + ", PRECISION=" + precision, e);
		}
	}

	/**
	 * get the index of id field
	 * 
	 * @return index
	 */
	public int getIdIndex() {
		return idIndex;
	}

	/**
	 * get number of fields
	 * 
	 * @return number of fields
	 */
	public final int nField() {
		return fields.size();
	}

	/**
	 * get index of field with the name
	 * 
	 * @param fieldName
	 *            field name
	 * @return field schema index or -1 if not exists
	 */
	public final int indexOf(String fieldName) {
		// A null name never matches any field.
		if (fieldName == null) {
			return -1;
		}
		for (int i = 0; i < fields.size(); i++) {
			// Stored names are already lower case (see FieldSetting), and the comparison also
			// ignores case.
			if (fieldName.equalsIgnoreCase(fields.get(i).getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * get field schema instance by index
	 * 
	 * @param index
	 *            field schema index
	 * @return field setting instance
	 */
	public final FieldSetting getField(int index) {
		return fields.get(index);
	}

	/**
	 * get fields
	 * 
	 * @return all fields
	 */
	public final FieldSetting[] getFields() {
		// The result is a new array, so callers cannot reorder or resize the schema list. The
		// field objects themselves are shared.
		Object[] obj = fields.toArray();
		FieldSetting[] fs = new FieldSetting[obj.length];
		System.arraycopy(obj, 0, fs, 0, obj.length);
		return fs;
	}

	/**
	 * get field schema instance by name
	 * 
	 * @param fieldName
	 *            field name
	 * @return field setting instance
	 */
	public final FieldSetting get(String fieldName) {
		int index = indexOf(fieldName);
		if (index == -1) {
			return null;
		}
		return fields.get(index);
	}

	/**
	 * add a field to the end of schema
	 * 
	 * @param fs
	 *            field setting instance with same to-be-added field name
	 * @throws NxException
	 *             if field already exists
	 * 
	 */
	public final void addField(FieldSetting fs) throws NxException {
		if (indexOf(fs.getName()) != -1) {
			throw new NxException("DocumentSchema", "[ERROR] add field", "Field already exists : " + fs.getName());
		}
		fields.add(fs);
	}

	/**
	 * update field schema from the matching name field
	 * 
	 * @param fs
	 *            field setting instance with same to-be-updated field name
	 * @throws NxException
	 *             if field does not exist
	 */
	public final void updateField(FieldSetting fs) throws NxException {
		int index = indexOf(fs.getName());
		if (index == -1) {
			throw new NxException("DocumentSchema", "[ERROR] update field", "Field does not exist : " + fs.getName());
		}
		// The field is replaced in place, so its position and getIdIndex stay as before.
		fields.set(index, fs);
	}

}
