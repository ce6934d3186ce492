/*
 * Combines error-code access with warning chaining: a next link, appending at the end, the last
 * element and a chain-wide error code.
 */
package m2.core.common;

import aiur.nexus.common.NxWarningType;

public interface SearchWarningType extends SearchExceptionType,NxWarningType {
	public int getErrorCode(boolean or);
	public SearchWarningType getNextWarning();
	public void setNextWarning(SearchWarningType warning);
	public void relayWarning(SearchWarningType warning);
	public SearchWarningType getLast();
}
