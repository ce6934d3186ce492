/*
 * Stand-in for the user dictionary compiler of the Korean morphological analyzer of
 * com.diquest.jiana (outside code that cannot be had). The compiled file is the word list in the
 * form Lucene Nori's user dictionary reads; morph.JianaCotton loads it.
 */
package com.diquest.jiana.hdic;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * Source format, one entry a line: a word, optionally followed by the parts it divides into
 * (white space separated, joining back to the word), e.g. "세종시" or "정보검색 정보 검색". Empty
 * lines and lines starting with '#' are skipped, and so is an entry whose parts do not join to the
 * word.
 */
public class DQUniUserDic {

	public static void compileDic(Reader source, String dcdPath, String home) {
		try {
			StringBuilder out = new StringBuilder();
			for (String[] entry : DicSource.read(source)) {
				out.append(String.join(" ", entry)).append('\n');
			}
			DicSource.write(dcdPath, out.toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
