/*
 * Stand-in for the user word compiler of the Chinese tagger of com.diquest.chiana (outside code
 * that cannot be had). The compiled file is the cleaned word list that tagger.ChianaTagger reads.
 */
package com.diquest.chiana.dic;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Source format: one word a line (the first white-space separated field; the rest of the line is
 * ignored); empty lines and lines starting with '#' are skipped.
 */
public class ChianaUserDic {

	public static void compileDic(Reader source, String dcdPath, String home) {
		try {
			StringBuilder out = new StringBuilder();
			BufferedReader in = new BufferedReader(source);
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				out.append(line.split("\\s+")[0]).append('\n');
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
