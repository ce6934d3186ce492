package m2.core.dbwatcher.info;

import aiur.nexus.common.NxException;

import java.util.List;

import m2.context.setting.dbwatcher.MappingType;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;

/**
 * Dataclass only. (컬럼/필드의 매핑 정보 클래스)
 */
public class FieldMappingInfo {
    /** 저장 문서 필드명 */
    public String fieldName;
    /** 매핑하는 DB 소스 컬럼명 */
    public String dbColumn;
    /** 전개 해야하는(file field Type)인지 구분 */
    public boolean useExtension;

    /**
     * Html 태그를 제거해야하는 필드(field)인지 구분<br>
     * (Default action : do not remove)
     */
    public boolean removeTag;
    /**
     * 첨부파일 필터링을 해야하는 필드(field)인지 구분<br>
     * (Default action : do not filter)
     */
    public boolean fileFiltering;
    /** 필드에 매핑된 스키마 필드 인덱스 */
    public int fieldIndex;

    /** ID 인지 여부 */
    public boolean isId;
    /** Conditional indexing 지원 메타를 위한 필드명 지원 여부 */
    public boolean useFilterMetaField;
    /** 색인된 문서의 conditional indexing 지원 메타 필드명 */
    public String filterMetaField;
    /**
     * The field will filed bytes into attached file META field if it is true.<br>
     * It can be worked if the specified by field mapping in the dbwatcher setting is
     * a type of attached file and the field is indexed.
     */
    public boolean isFileMetaField;

    /**
     * Constructor
     */
    public FieldMappingInfo(String fieldName, int fieldIndex, String dbColumn, boolean useExtension, boolean removeTag, boolean fileFiltering, boolean isId, boolean bConditionalId, String szFilterMetaField) {
	// Same as the full constructor with isFileMetaField set to false.
	this(fieldName, fieldIndex, dbColumn, useExtension, removeTag, fileFiltering, isId, bConditionalId, szFilterMetaField, false);
    }

    /**
     * Field name and DB column are stored upper-cased, so lookups match whatever case the setting
     * used. fieldName must not be null; a null dbColumn stays null.
     */
    public FieldMappingInfo(String fieldName, int fieldIndex, String dbColumn, boolean useExtension, boolean removeTag, boolean fileFiltering, boolean isId, boolean bConditionalId, String szFilterMetaField, boolean isFileMetaField) {
	this.fieldName = fieldName.toUpperCase();
	this.fieldIndex = fieldIndex;
	if (dbColumn == null) {
	    this.dbColumn = null;
	} else {
	    this.dbColumn = dbColumn.toUpperCase();
	}
	this.useExtension = useExtension;
	this.removeTag = removeTag;
	this.fileFiltering = fileFiltering;
	this.isId = isId;
	this.useFilterMetaField = bConditionalId;
	this.filterMetaField = szFilterMetaField;
	this.isFileMetaField = isFileMetaField;
    }

    /**
     * Builds one mapping per entry. With isFieldUpdate only entries marked useFieldUpdate are
     * kept, so the array can be shorter than mappingList. An empty list gives an empty array.
     */
    public final static FieldMappingInfo[] createFieldMappingInfo(DocumentSchema schema, List<MappingType> mappingList, boolean isFieldUpdate) throws NxException {
	FieldMappingInfo[] mappings = null;

	// This pass only sizes the array. Both passes must apply the same useFieldUpdate filter or the
	// array is over- or under-filled.
	int totalLen = 0;
	if (isFieldUpdate) {
	    // count field-update mappings
	    for (int i = 0; i < mappingList.size(); i++) {
		MappingType mapping = mappingList.get(i);
		schema.get(mapping.getSchemaID());

		if (mapping.useFieldUpdate()) {
		    totalLen += 1;
		}
	    }
	} else {
	    totalLen = mappingList.size();
	}
	mappings = new FieldMappingInfo[totalLen];

	// create mappings
	int c = 0;
	for (int i = 0; i < mappingList.size(); i++) {
	    MappingType mapping = mappingList.get(i);
	    // Every entry, kept or not, must name a schema field; one unknown ID aborts the whole
	    // build.
	    FieldSetting fs = schema.get(mapping.getSchemaID());
	    if (fs == null) {
		throw new NxException(FieldMappingInfo.class.getSimpleName(),
			"[ERROR] create field mapping infomation",
			"Specified field is not defined in schema setting : " + mapping.getSchemaID());
	    }

	    if (isFieldUpdate) {
		if (mapping.useFieldUpdate()) {
		    // fieldIndex is i, the position in the full mappingList, not in the result. If entries
		    // 0 and 2 are kept, they land in slots 0 and 1 with indexes 0 and 2.
		    mappings[c++] = new FieldMappingInfo(mapping.getSchemaID(), i, mapping.getDbField(), mapping.useExtension()
			    , mapping.isRemoveHtmlTag(), mapping.useAttachFileFilter(),
			    fs.isID()
			    ,mapping.useFilterMetaField(), mapping.getFilterMetaField()
			    ,mapping.isFileMetaField());
		}
	    } else {
		mappings[c++] = new FieldMappingInfo(mapping.getSchemaID(), i, mapping.getDbField(), mapping.useExtension()
			, mapping.isRemoveHtmlTag(), mapping.useAttachFileFilter(),
			fs.isID()
			,mapping.useFilterMetaField(), mapping.getFilterMetaField()
			,mapping.isFileMetaField());
	    }
	}

	return mappings;
    }
}
