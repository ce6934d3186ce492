/*
 * Keeps the warning in a plain field, null until set; setting it replaces the earlier one.
 */
package m2.core.common;

public class SearchWarnableImpl implements SearchWarnable {
	SearchWarningType warning = null;
	
	@Override
	public SearchWarningType getWarning() {
		return warning;
	}

	@Override
	public void setWarning(SearchWarningType warning) {
		this.warning = warning;
	}

}
