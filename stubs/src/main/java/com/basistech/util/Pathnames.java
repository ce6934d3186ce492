/*
 * Stand-in for the path settings of the licensed linguistics platform com.basistech.rlp (outside
 * code that cannot be had; see rlp.RLPEnvironment).
 */
package com.basistech.util;

public class Pathnames {

	private static String btRootDirectory;

	public static void setBTRootDirectory(String dir) {
		btRootDirectory = dir;
	}
}
