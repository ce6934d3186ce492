/*
 * Splits one document file into splitSize files named input_0 to input_{n-1}, dealing whole
 * documents out in rotation and passing each line through HtmlTagRemover before writing. All
 * writers are opened before reading starts and stay open until the input ends.
 */
package integration.m2.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import m2.core.dbwatcher.HtmlTagRemover;

public class DocumentCycleSplitter {
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.out.println("usage : DocumentSpliter [inputDocument] [splitSize]");
			System.exit(1);
		}

		BufferedReader fr = new BufferedReader(new FileReader(new File(args[0])));
		HtmlTagRemover remover = new HtmlTagRemover();
		StringBuffer buf = new StringBuffer();
		int splitSize = Integer.parseInt(args[1]);
		int docCount = 0;
		int docNumberCnt = 0;
		String line = fr.readLine();
		File desFile;

		// splitSize must be positive: with 0 no writer exists and the first modulo throws
		// ArithmeticException.
		BufferedWriter writers[] = new BufferedWriter[splitSize];
		for ( int i = 0 ; i < splitSize ; i++ ) {
			desFile  = new File(args[0] + "_" + i);
			System.out.println("[destFile]" + desFile.getAbsolutePath());
			writers[i] = new BufferedWriter(new FileWriter(desFile), 1024 * 1024);
		}
		// The inner loop runs to end of input, so this outer loop body runs once.
		while (line != null) { 
			while (line != null) {
				// The target file changes after each ")DQ_DOC" line, so a document and its closing
				// marker go to file docCount % splitSize, counting the documents before it. With
				// splitSize 3, documents 1 to 4 go to _0, _1, _2, _0.
				int spPos = docCount % splitSize;
				if (line.equals(")DQ_DOC")) {
					docCount++;
					docNumberCnt++;
					if (docCount % 10000 == 0) {
						System.out.println(docCount);
					}
				}
				// removeTag fills buf from the line; buf is replaced after each write, so only
				// this line's result is written.
				remover.removeTag(buf, line);
				writers[spPos].write(buf.toString());
				buf = new StringBuffer();
				line = fr.readLine();
				// A newline follows every line, the last included.
				writers[spPos].append('\n');
			}			
			docCount = 0;
		}
		fr.close();

		for ( int i = 0 ; i < splitSize ; i++ ) {
			writers[i].close();
		}
		// docNumberCnt is reported because docCount is only used for rotation.
		System.out.println("Documents : " + docNumberCnt);
	}
}
