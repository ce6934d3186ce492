/*
 * Checks HtmlTagRemover in two ways: main is run on an ISO-8859-1 HTML file with System.out
 * captured, and removeTag is called directly on self-closing block tags.
 */
package m2.core.dbwatcher;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlTagRemoverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainPrintsTheTextOfAnHtmlFile() throws Exception {
		File f = tmp.newFile("s.html");
		Files.write(f.toPath(), ("<html><head><title>T</title><style>p { color: red }</style></head>\n"
			+ "<body><b>a</b> <b>b</b><p>x &lt; y < z <i>i</i></p><script>var s = '<p>';</script>\n"
			+ "<!-- comment <p> --><% code %><br>end</body></html>\n").getBytes("ISO-8859-1"));
		// The buffer replaces System.out only for the call; the finally block restores it even
		// when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			HtmlTagRemover.main(new String[] {f.getPath()});
		} finally {
			System.setOut(out);
		}
		// a blank between two tags is one space; block tags start a new line
		assertEquals("T\na b\nx &lt; y < z i\nend\n" + System.lineSeparator(), buffer.toString());
	}

	@Test
	public void selfClosingBlockTagsStartANewLine() {
		StringBuilder sb = new StringBuilder();
		new HtmlTagRemover().removeTag(sb, "a<br/>b<p/>c");
		assertEquals("a\nb\nc", sb.toString());
	}
}
