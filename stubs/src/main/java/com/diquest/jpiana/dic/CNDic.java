/*
 * Stand-in for the compound noun dictionary compiler of the "Jpiana" Japanese morphological
 * analyzer (outside code that cannot be had). The compiled file is the cleaned list that
 * analyze.Jpiana loads.
 */
package com.diquest.jpiana.dic;

import java.io.IOException;
import java.io.Reader;

/**
 * Source format: one compound noun a line, optionally followed by the parts it divides into (white
 * space separated, joining back to it).
 */
public class CNDic {

	public static void compileDic2(Reader source, String dcdPath, String home) throws IOException {
		StringBuilder out = new StringBuilder();
		for (String[] entry : DicSource.read(source)) {
			out.append(String.join(" ", entry)).append('\n');
		}
		DicSource.write(dcdPath, out.toString());
	}
}
