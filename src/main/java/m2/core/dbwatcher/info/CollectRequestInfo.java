package m2.core.dbwatcher.info;

import java.util.List;

import m2.context.setting.affilter.DbWatcherFilterSetting;

/**
 * Dataclass only.
 */
public class CollectRequestInfo {
    /**
     * Values allowed in collectType, numbered 1 to 4.
     */
    public final static int FULL_COLLECT = 1;
    public final static int AUTO_INCREMENTAL_COLLECT = 2;
    public final static int MANUAL_INCREMENTAL_COLLECT = 3;
    public final static int FIELD_UPDATE_COLLECT = 4;

    /** Watcher ID */
    public final String watcherId;
    /** 컬렉션 ID */
    public String collectionID;

    /** 실행 유형 */
    public int collectType;

    /** 컬렉션 설정 디렉터리 */
    public String collectionHomeDirectory;
    /** 인코딩 */
    public String encoding;
    /** 페치 사이즈 */
    public int fetchSize;
    /** 대량처리 팩터 */
    public int bulkFactor;

    /** 실행 사전 쿼리 */
    public List<String> preSqlQuery;
    /** incremental 컬렉션 시 incremental key set을 받아오기 위한 쿼리 */
    public String getUpdatedIdQuery;
    /** 실행 쿼리 */
    public String mainSqlQuery;
    /** 실행 사후 쿼리 */
    public List<String> postSqlQuery;

    /** 컬렉션 대상 ID 목록 */
    public String[] updatedIdList;

    /** DB DATASOURCE 설정 */
    public DataSourceInfo dataSource;
    /** 컬럼/스키마 필드 매핑 설정 */
    public FieldMappingInfo[] mapping;
    /** 필터 필드 설정 목록 */
    public DbWatcherFilterSetting filterSetting;

    /** 첨부 파일 추출 확장 클래스명 */
    public String extensionClass;

    /** 수집 시 추가될 파일명 */
    public String insertFilename;
    /** 수집 시 삭제될 파일명 */
    public String deleteFilename;


    /**
     * Only watcherId is fixed at construction. Every other field is public and mutable, and stays
     * null, 0 or false until set.
     */
    public CollectRequestInfo(String watcherId) {
	this.watcherId = watcherId;
    }
}
