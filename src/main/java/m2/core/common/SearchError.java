package m2.core.common;

/**
 * 검색 에러 타입and 플래그 매핑 테이블
 * 에러 번호 생성 법칙은 다음과 같음
 * 0. 첫 비트가 벌어지면 에러가 아닌 그 보다 낮은 수준의 경고임.
 * 1. 상위 네자리가 에러 부류, 하위 네자리가 구체 발생원임.
 * 2. 첫 네자리가 같고 둘 이상 에러가 병합될 때는 OR 연산을 적용.
 */
public class SearchError {
	// ERROR
	public static final int UNKNOWN_ERROR = 0x01;
	public static final int ILLEGAL_QUERY_LOGIC = 0x10;
	public static final int ILLEGAL_QUERY_ARGUMENT = 0x20;
	public static final int REMOTE_EXCEPTION = 0x30;
	public static final int ILLEGAL_FIELD_CONVERSION = 0x40;
	
	// FILTERED AS STANDARD
	public static final int NRW_UNKNOWN = 0x80;
	
	// FILTERED AS NORMAL WORDS
	public static final int NRW_BY_ZERO_COLLECTION = 0x81;
	/**
	 * Each filtered-word code adds one low bit to 0x80, so several can be OR-merged into one
	 * value.
	 */
	public static final int NRW_BY_ZERO_SEARCH_TERM = 0x82;
	public static final int NRW_BY_BANNED_WORD = 0x84;
	
	// 다음은 서브타입 에러 코드를 지정하기 위한 플래그
	public static class Flag {
		/**
		 * These are small integers, not single bits, so OR-ing two can give another flag, e.g. 1 |
		 * 2 = 3 (FROM).
		 */
		public static final int SELECT_SET = 1;
		public static final int WHERE_SET = 2;
		public static final int FROM = 3;
		public static final int FILTER_SET = 4;
		public static final int ORDERBY_SET = 5;
		public static final int GROUPBY_SET = 6;
		public static final int QUERY_MODIFIER = 7;
		public static final int RESULT_MODIFIER = 8;
		
		public static final int ETC = 15;
	}
	
	// WHERE_SET 에러 에 대해서 인자에 대한 FIELD,FIELD_COL_TYPE을 연계한 요약정보
	public static class FieldFlag {
		public static final int INTEGER = 1;
		public static final int LONG = 2;
		public static final int DATE = 3;
		public static final int CHAR = 4;
		public static final int VARCHAR = 5;

		public static final int MULTI_VALUE = 8;
	}
	
	/**
	 * Codes from 0x80 up count as warnings; OR-merging NRW_BY_ZERO_SEARCH_TERM and
	 * NRW_BY_BANNED_WORD gives 0x86, which is still a warning.
	 */
	public static final boolean isWarning(int errorCode) {
		return errorCode >= 0x80;
	}
}
