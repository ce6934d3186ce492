/*
 * Stand-in for the user dictionary compiler of the English tagger of com.diquest.ejiana (outside
 * code that cannot be had). The compiled file is the cleaned word list that tagger.PosTagger
 * reads.
 */
package com.diquest.ejiana.dic;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Source format: one word or phrase a line (words separated by white space); empty lines and lines
 * starting with '#' are skipped.
 */
public class DQUniUserDic {

	public static void compileDic(Reader source, String dcdPath, String home) {
		try {
			StringBuilder out = new StringBuilder();
			BufferedReader in = new BufferedReader(source);
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				out.append(String.join(" ", line.split("\\s+"))).append('\n');
			}
			File file = new File(dcdPath);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
