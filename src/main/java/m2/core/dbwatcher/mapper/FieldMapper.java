package m2.core.dbwatcher.mapper;

import java.sql.SQLException;

import m2.core.dbwatcher.dbcolumn.DbColumnValue;

/**
 * 필드 매핑 처리 클래스(abstract)
 */
public abstract class FieldMapper {
    /** 색인 문서 필드명 */
    public final String fieldName;

    public final char[] openTag;
    public final char[] closeTag;

    public FieldMapper(String fieldName) {
	this.fieldName = fieldName.toUpperCase();
	// Tags use fieldName as given, not the upper-cased copy: "title" gives "(title\n" and
	// ")title\n".
	this.openTag = new String("(" + fieldName + "\n").toCharArray();
	this.closeTag = new String(")" + fieldName + "\n").toCharArray();
    }

    /**
     * 지정된 DB컬럼에서 추출된 데이터로 문서 필드 값 생성(Mapping)
     * @param columns 행 데이터
     * @throws java.sql.SQLException
     */
    public abstract String mapping(DbColumnValue[] columns) throws SQLException;
}
