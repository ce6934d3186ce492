/*
 * Stand-in for the user dictionary compiler of the Japanese morphological analyzer of
 * com.diquest.jpiana (outside code that cannot be had). The compiled file is in Lucene Kuromoji's
 * user dictionary format (surface,segmentation,readings,part of speech), which analyze.Jpiana
 * loads.
 */
package com.diquest.jpiana.dic;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * Source format: one word a line, optionally followed by the parts it divides into (white space
 * separated, joining back to the word). A word is a proper noun (名詞-固有名詞-一般); the parts serve
 * as their own readings.
 */
public class UserDic {

	public static void compileDic(Reader source, String dcdPath, String home) throws IOException {
		StringBuilder out = new StringBuilder();
		for (String[] entry : DicSource.read(source)) {
			String parts = entry.length > 1 ? String.join(" ", Arrays.copyOfRange(entry, 1, entry.length)) : entry[0];
			out.append(entry[0]).append(',').append(parts).append(',').append(parts).append(",名詞-固有名詞-一般\n");
		}
		DicSource.write(dcdPath, out.toString());
	}
}
