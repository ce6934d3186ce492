package integration.m2.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import m2.core.dbwatcher.HtmlTagRemover;

public class DocumentSpliter {
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.out.println("usage : DocumentSpliter [inputDocument] [documentSize] [toDocument]");
			System.exit(1);
		}

		BufferedReader fr = new BufferedReader(new FileReader(new File(args[0])));
		BufferedWriter fw;
		HtmlTagRemover remover = new HtmlTagRemover();
		StringBuffer buf = new StringBuffer();
		int untilDoc = Integer.parseInt(args[1]);
		int toDoc = Integer.parseInt(args[2]);
		int docCount = 0;
		int docNumberCnt = 0;
		int fileCount = 0;
		String line = fr.readLine();
		File desFile;

		System.out.println(line);
		while (line != null) {
			desFile  = new File(args[0] + "." + fileCount);
			fw = new BufferedWriter(new FileWriter(desFile), 1024 * 1024);
			System.out.println("[Writing File : " + desFile.getAbsolutePath() + "]");
			while (line != null) {
				if (line.equals(")DQ_DOC")) {
					docCount++;
					docNumberCnt++;
					if (docCount % 10000 == 0) {
						System.out.println(docCount);
					}
				}
				fw.write(line);
				buf = new StringBuffer();
				// Stops on the marker that completes the chunk, so that marker is written without
				// a trailing newline.
				if (docCount == untilDoc) {
					break;
				}
				line = fr.readLine();
				fw.append('\n');
			}			
			docCount = 0;
			fw.close();
			fileCount++;
			// Reads past the marker just written so the next chunk starts on a fresh line.
			line = fr.readLine();
			if (fileCount == toDoc) {
				break;
			}
		}
		fr.close();
		System.out.println("Documents : " + docNumberCnt);
	}
}
