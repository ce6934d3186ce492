/*
 * Pools idle analyzers in a static map keyed first by class name and then by Properties. acquire
 * hands out an idle instance, or creates one through MorphAnalyzerFactory and opens it. release
 * files an instance back under its runtime class name. clear empties every list and closes the
 * drained instances. A caller must release with Properties equal to those it acquired with, or the
 * instance lands in another list.
 */
package m2.core.index.morpher;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class MorphAnalyzerPool {
	/**
	 * Properties is a Hashtable, so the inner key matches by content; changing a Properties object
	 * after it is used as a key strands its list.
	 */
	static Map<String, Map<Properties, List<MorphAnalyzer>>> pool = new HashMap<String, Map<Properties,List<MorphAnalyzer>>>();
	
	public static MorphAnalyzer acquire(String clazz) {
		return acquire(clazz, new Properties());
	}
	
	public static MorphAnalyzer acquire(String clazz, Properties prop) {
		synchronized (MorphAnalyzerPool.class) {
			List<MorphAnalyzer> list = getList(clazz, prop);
			if (list.isEmpty()) {
				MorphAnalyzer instance = null;
				instance = MorphAnalyzerFactory.getInstance(clazz, prop);
				// A null from the factory is passed straight to the caller, which must check it.
				if (instance == null) {
					return null;
				}
				instance.open();
				list.add(instance);
			}
			// A freshly created instance is added and then removed at once, so the new and the
			// idle cases return through one path.
			return list.remove(0);
		}
	}
	
	private static List<MorphAnalyzer> getList(String clazz, Properties prop) {
		Map<Properties, List<MorphAnalyzer>> map = pool.get(clazz);
		if (map == null) {
			map = new HashMap<Properties, List<MorphAnalyzer>>();
			pool.put(clazz, map);
		}
		List<MorphAnalyzer> list = map.get(prop);
		if (list == null) {
			list = new LinkedList<MorphAnalyzer>();
			map.put(prop, list);
		}
		return list;
	}
	
	public static void release(MorphAnalyzer analyzer) {
		release(analyzer, new Properties());
	}
	
	public static synchronized void release(MorphAnalyzer analyzer, Properties prop) {
		synchronized (MorphAnalyzerPool.class) {
			// Reuse only happens if the name given to acquire equals getClass().getName();
			// otherwise released instances collect in a list that acquire never reads.
			String clazz = analyzer.getClass().getName();
			List<MorphAnalyzer> list = getList(clazz, prop);
			list.add(analyzer);
		}
	}

	public static synchronized void clear() {
		// Instances are gathered first and closed in finally, so the maps are emptied before any
		// close can throw.
		List<MorphAnalyzer> toClose = new LinkedList<MorphAnalyzer>();
		try {
			for (Map<Properties, List<MorphAnalyzer>> map : pool.values()) {
				for (List<MorphAnalyzer> list : map.values()) {
					toClose.addAll(list);
					list.clear();
				}
				map.clear();
			}
			pool.clear();
		} finally{
			closeAll(toClose);
		}
	}

	protected void finalze() throws Throwable {
		clear();
		super.finalize();
	}
	
	private static void closeAll(List<MorphAnalyzer> toClose) {
		if (toClose.isEmpty()) {
			return;
		}
		try {
			while (!toClose.isEmpty()) {
				MorphAnalyzer analyzer = toClose.get(0);
				// Each head is removed even if its close throws, and the outer finally recurses on
				// what remains, so close is still attempted on every instance.
				try {
					analyzer.close();
				} finally {
					toClose.remove(0);
				}
			}
		} finally{
			closeAll(toClose);
		}
	}
	
	public static void main(String[] args) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		// Demonstrates the cycle: acquire by class name, analyze a string, print each term's span
		// with its English tag name, then release and clear.
		MorphAnalyzer instance = acquire("m2.core.index.morpher.korean.JianaCottonMorpher");
		String string = "\ubc30\uac00 \uace0\ud504\ub2e4fbalkwhfda;wd; qasjkas dkljawka \u3141\ub2c8\uc5b4;\ub9c8\u3163 daskjdlk\ubbf8\uc790\uc5b4\ubbfclka. \ubc25\uc744 \uba39\uc5b4 \ubcf4\uc790.";
		MorphResult result = instance.analyze(string.toCharArray(), 0, string.length());
		while (result.next()) {
			System.out.println(string.substring(result.getLeft(), result.getRight()) + ": " + result.getLocalTagName(result.getMajorTag(), Locale.ENGLISH)); 
		}
		release(instance);
		clear();
	}
	
}
