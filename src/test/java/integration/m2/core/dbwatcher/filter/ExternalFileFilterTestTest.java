/*
 * Runs ExternalFileFilterTest.main with a work folder, a request file and a dump path, then checks
 * the dump it writes. The request names one PDF made by DbWatcherRunnerTest.writePdf and one path
 * that does not exist. The class-level hooks borrow DbWatcherRunnerTest's setting of the m2s.home
 * property and restore the earlier value afterwards.
 */
package integration.m2.core.dbwatcher.filter;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.core.dbwatcher.DbWatcherRunnerTest;

public class ExternalFileFilterTestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void home() {
		DbWatcherRunnerTest.home();
	}

	@AfterClass
	public static void restoreHome() {
		DbWatcherRunnerTest.restoreHome();
	}

	@Test
	public void mainDumpsWhatTheFilterProgramExtracted() throws Exception {
		File work = tmp.newFolder("work");
		File pdf = new File(tmp.getRoot(), "c.pdf");
		DbWatcherRunnerTest.writePdf(pdf, "Hello attachment world");
		File missing = new File(tmp.getRoot(), "missing.doc");
		File request = new File(work, "workingFile.txt");
		// One path per line, the PDF before the missing file, so the PDF's record comes first in
		// the dump.
		Files.write(request.toPath(), (pdf + "\n" + missing + "\n").getBytes(StandardCharsets.UTF_8));
		File dump = new File(tmp.getRoot(), "dump.txt");

		ExternalFileFilterTest.main(new String[] {work.getPath(), request.getPath(), dump.getPath()});

		String text = new String(Files.readAllBytes(dump.toPath()));
		// Each value sits between [(name] and [)name] lines, after a [size = n] line that counts
		// characters, e.g. 12 for "Sample title" and 22 for "Hello attachment world"; code 0 marks
		// the readable file.
		assertTrue(text, text.startsWith("=========================================================\n"
			+ "[(code]\n0\n[)code]\n[(path]\n[size = " + pdf.getPath().length() + "]\n" + pdf + "\n[)path]\n"
			+ "[(title]\n[size = 12]\nSample title\n[)title]\n"));
		assertTrue(text, text.contains("[(appname]\n[size = 10]\nWriter app\n[)appname]\n"
			+ "[(body]\n[size = 22]\nHello attachment world\n[)body]\n"));
		// a file that cannot be read gives a record with empty values
		assertTrue(text, text.contains("[(code]\n1\n[)code]\n[(path]\n[size = " + missing.getPath().length() + "]\n" + missing
			+ "\n[)path]\n[(title]\n\n[)title]\n") && text.endsWith("[(body]\n\n[)body]\n"));
	}
}
