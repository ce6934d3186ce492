package m2.core.common;

/**
 * 쿼리 파서에서 발생한 에러를 정의한다.
 * 정의된 에러는 플래그화 되어 하위 비트를 마스킹 하므로서 다중 에러를 하나로 통합 표현한다.
 * 
 *  errorCode <- {0}
 *  errorCode |= {1}
 *  (errorCode & {2}) == 0 ? 
 */
public interface SearchExceptionType {
	/**
	 * Errors are merged by OR so that several share one code.
	 */
	public int getErrorCode();
	public void setErrorCode(int errorCode);
}
