/*
 * Lets an object hold one search warning, the head of a chain.
 */
package m2.core.common;

public interface SearchWarnable {
	public SearchWarningType getWarning();
	public void setWarning(SearchWarningType warning);
}
