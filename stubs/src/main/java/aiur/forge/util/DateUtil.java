/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): dates as text.
 */
package aiur.forge.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** The current time in the SimpleDateFormat pattern. */
	public static String getFormatString(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
