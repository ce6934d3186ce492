/*
 * Stand-in for the compound noun dictionary compiler of the Korean morphological analyzer of
 * com.diquest.jiana (outside code that cannot be had). The compiled files are word lists in the
 * form Lucene Nori's user dictionary reads; morph.JianaCotton loads them.
 */
package com.diquest.jiana.hdic;

import java.io.IOException;
import java.io.Reader;

/**
 * Source format as DQUniUserDic: "compound part ..." lines give how a compound noun divides (they
 * go to the first file), a line with the word alone keeps that compound whole (the last file).
 */
public class DQUniCnDic {

	public DQUniCnDic() {
	}

	public static void compileDic(Reader source, String fcnDcdPath, String lcnDcdPath, String home) throws IOException {
		StringBuilder divided = new StringBuilder();
		StringBuilder whole = new StringBuilder();
		for (String[] entry : DicSource.read(source)) {
			(entry.length > 1 ? divided : whole).append(String.join(" ", entry)).append('\n');
		}
		DicSource.write(fcnDcdPath, divided.toString());
		DicSource.write(lcnDcdPath, whole.toString());
	}
}
