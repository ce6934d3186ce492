/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): files and directories.
 */
package aiur.forge.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtil {

	/** The text after the last '.', upper-cased (the whole name when there is no '.'). */
	public static String getUpperExtension(String name) {
		return name.substring(name.lastIndexOf('.') + 1).toUpperCase();
	}

	public static String getUpperExtension(File f) {
		return getUpperExtension(f.getName());
	}

	/** The text before the first '.', upper-cased; null when there is no '.'. */
	public static String getUpperPrefix(String name) {
		int dot = name.indexOf('.');
		return dot < 0 ? null : name.substring(0, dot).toUpperCase();
	}

	/** A new list, sorted by file name. */
	public static List<File> sortWithName(List<File> files) {
		List<File> sorted = new ArrayList<File>(files);
		Collections.sort(sorted, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
		return sorted;
	}

	/** Whether the file is missing or holds no bytes. */
	public static boolean isEmpty(String path) {
		File f = new File(path);
		return !f.exists() || f.length() == 0;
	}

	public static void mkdirs(String path) {
		new File(path).mkdirs();
	}

	public static void mkdirs(File[] dirs) {
		for (File d : dirs) {
			d.mkdirs();
		}
	}

	/** Deletes everything inside dir, keeping dir; true when all went. */
	public static boolean deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		boolean ok = true;
		for (File f : files) {
			ok &= deleteDir(f);
		}
		return ok;
	}

	/** Deletes dir (or a file) with everything inside it; true when it is gone. */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			deleteFiles(dir);
		}
		return dir.delete();
	}
}
