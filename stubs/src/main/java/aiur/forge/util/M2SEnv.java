/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): the install home and
 * the platform.
 */
package aiur.forge.util;

public class M2SEnv {

	public static final boolean IS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

	/** System property m2s.home, else environment variable M2S_HOME; null when neither is set. */
	public static String getHome() {
		String home = System.getProperty("m2s.home");
		return home != null ? home : System.getenv("M2S_HOME");
	}
}
