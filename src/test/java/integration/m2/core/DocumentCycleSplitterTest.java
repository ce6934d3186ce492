/*
 * Runs DocumentCycleSplitter.main on a three-document file with a part count of 2, then reads the
 * parts written beside the input as <input>_0 and <input>_1.
 */
package integration.m2.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documents are dealt round-robin, each with its own closing marker.
 */
public class DocumentCycleSplitterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachDocumentKeepsItsEndMarker() throws Exception {
		File input = tmp.newFile("input");
		Files.write(input.toPath(), "(DQ_DOC\na\n)DQ_DOC\n(DQ_DOC\nb\n)DQ_DOC\n(DQ_DOC\nc\n)DQ_DOC\n"
				.getBytes(StandardCharsets.UTF_8));

		// With two parts, documents a, b and c go to _0, _1 and _0, so _0 holds a then c and _1
		// holds only b.
		DocumentCycleSplitter.main(new String[] { input.getPath(), "2" });

		assertEquals("(DQ_DOC\na\n)DQ_DOC\n(DQ_DOC\nc\n)DQ_DOC\n", read(input.getPath() + "_0"));
		assertEquals("(DQ_DOC\nb\n)DQ_DOC\n", read(input.getPath() + "_1"));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
