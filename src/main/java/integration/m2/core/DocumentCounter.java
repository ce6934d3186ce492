/*
 * Counts documents, marked by ")DQ_DOC" lines, in every file under a directory tree except ".bak"
 * files. When the "insert" subdirectory holds fewer documents than a given minimum, main empties
 * and recreates five working subdirectories and runs an alert script. createFileList gathers the
 * files, countDocuments reads each one line by line, and main applies the threshold.
 */
package integration.m2.core;

import aiur.forge.util.FileUtil;
import aiur.forge.util.M2SEnv;
import aiur.forge.util.process.RuntimeExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DocumentCounter {
	private static List<File> createFileList(File file) {
		List<File> fileList = new ArrayList<File>();
		createFileList0(fileList, file);
		return fileList;
	}

	/**
	 * Walks the tree depth first in listFiles order, so the counting order follows the file
	 * system; an entry that is neither directory nor regular file is skipped.
	 */
	private static void createFileList0(List<File> fileList, File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				createFileList0(fileList, files[i]);
			}
		} else if (file.isFile()) {
			// The path is lowercased first, so "X.BAK" is excluded as well as "x.bak".
			if (file.getPath().toLowerCase().endsWith(".bak")) {
				return;
			}
			fileList.add(file);
		}
	}

	public static int countDocuments(String dir) throws IOException {
		List<File> fileListInserted = createFileList(new File(dir));
		System.out.println("Check Directory : " + dir);
		String line = null;
		int count = 0;

		for ( int i = 0 ; i < fileListInserted.size() ; i++) {
			BufferedReader fr = new BufferedReader(new FileReader(fileListInserted.get(i)));
			line = fr.readLine();
			while (line != null) {
				// Skips every line up to the next marker; text between markers is ignored.
				while (line != null && !line.equals(")DQ_DOC")) {
					line = fr.readLine();
				}
				// Each consecutive marker line counts separately, so two adjacent ")DQ_DOC" lines
				// add two.
				while (line != null && line.equals(")DQ_DOC")) {
					count++;
					if (count % 10000 == 0) {
						System.out.println(count);
					}
					line = fr.readLine();
				}
			}
			fr.close();
		}

		return count;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length != 2) {
			System.out.println("usage : DocumentCounter [inputDirectory] [minDocCount]");
			System.exit(1);
		}

		String dir = args[0].trim();
		int minDocCount = Integer.parseInt(args[1].trim());

		int docCount = countDocuments(dir + "/insert");

		// All five directories are emptied and removed, then recreated together by mkdirs.
		if (docCount < minDocCount) {
			File[] dirs = {
				new File(dir + "/insert/"),
				new File(dir + "/update/"),
				new File(dir + "/delete/"),
				new File(dir + "/filter/"),
				new File(dir + "/manual/")
			};

			for ( int i = 0 ; i < dirs.length ; i++ ) {
				boolean success =  FileUtil.deleteFiles(dirs[i]);
				// The printed flag is the deleteDir result, since the deleteFiles result is
				// overwritten.
				success =  FileUtil.deleteDir(dirs[i]);
				System.out.println("[" + dirs[i].getAbsolutePath() + "] : " + success);
			}
			FileUtil.mkdirs(dirs);
			System.out.println("Not enough documents (" + docCount + ")Delete directory (" + dir + ").");


			String reportScript = M2SEnv.getHome() + "/script/alert_report.sh";
			
			String reportString = "";
			int s = 0;
			int e = 0;

			// Takes the path segment after "collections/" up to "/data" as the collection name:
			// ".../collections/news/data" gives " \"Full collect failed. : news\"".
			s = dir.indexOf("collections/");
			e = dir.indexOf("/data", s + "collections/".length());
			
			if (s >= 0 && e >= 0) {
				String collection = dir.substring(s + "collections/".length() , e);
				reportString = " \"Full collect failed. : " + collection + "\"";
			} else {
				reportString = " \"Full collect failed.\"";
			}
			
			// The script path is quoted and the message is appended as a quoted shell argument.
			RuntimeExecutor.execute("sh \"" + reportScript + "\"" + reportString);
		} else {
			System.out.println("Documents : " + docCount);
		}
	}
}
