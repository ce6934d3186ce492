/*
 * Part of the stand-in for the Japanese user dictionary compilers of com.diquest.jpiana (outside
 * code that cannot be had): reads the word list and writes the compiled file.
 */
package com.diquest.jpiana.dic;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class DicSource {

	/**
	 * The entries "word [part ...]": each the word followed by its parts. Empty lines and lines
	 * starting with '#' are skipped, and so is an entry whose parts do not join to the word or that
	 * holds a comma or a double quote.
	 */
	static List<String[]> read(Reader source) throws IOException {
		List<String[]> entries = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(source);
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] entry = line.split("\\s+");
			StringBuilder joined = new StringBuilder();
			for (int i = 1; i < entry.length; i++)
				joined.append(entry[i]);
			if ((entry.length > 1 && !joined.toString().equals(entry[0])) || line.indexOf(',') >= 0
					|| line.indexOf('"') >= 0) {
				System.err.println("[jpiana] dictionary entry skipped: " + line);
				continue;
			}
			entries.add(entry);
		}
		return entries;
	}

	static void write(String path, String text) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
