package integration.m2.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Too few documents collected: the alert script gets the quoted message as one argument
 * (RuntimeExecutor), and has run to its end when main returns.
 */
public class DocumentCounterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearHome() {
		System.clearProperty("m2s.home");
	}

	@Test
	public void alertScriptGetsCollectionName() throws Exception {
		assertEquals("1|Full collect failed. : abc", alert("collections/abc/data"));
	}

	/** A data folder above the collections part is not taken for the collection's own. */
	@Test
	public void alertScriptGetsCollectionNameBelowADataFolder() throws Exception {
		assertEquals("1|Full collect failed. : abc", alert("data/collections/abc/data"));
	}

	private String alert(String dataPath) throws Exception {
		File home = tmp.newFolder("home");
		File script = new File(home, "script/alert_report.sh");
		script.getParentFile().mkdirs();
		File report = new File(home, "report.txt");
		Files.write(script.toPath(), ("sleep 0.3; printf '%s|%s' \"$#\" \"$1\" > '" + report.getPath() + "'\n")
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("m2s.home", home.getPath());

		File data = new File(tmp.getRoot(), dataPath);
		new File(data, "insert").mkdirs();
		Files.write(new File(data, "insert/doc.txt").toPath(), ")DQ_DOC\n".getBytes(StandardCharsets.UTF_8));

		DocumentCounter.main(new String[] { data.getPath(), "2" });
		return new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
	}
}
