package m2.core.index.morpher;

import java.util.Properties;

/**
 * Builds a MorphAnalyzer from its class name through the class's (Properties) constructor.
 */
public class MorphAnalyzerFactory {

	/**
	 * Returns null when the class cannot be found or built as a MorphAnalyzer.
	 */
	public static MorphAnalyzer getInstance(String className, Properties prop) {
		try {
			Class<?> clazz = Class.forName(className);
			if (!MorphAnalyzer.class.isAssignableFrom(clazz)) {
				return null;
			}
			return (MorphAnalyzer) clazz.getConstructor(Properties.class).newInstance(prop);
		} catch (ReflectiveOperationException e) {
			System.err.println("[MorphAnalyzerFactory] cannot build " + className + " : " + e);
			return null;
		}
	}
}
