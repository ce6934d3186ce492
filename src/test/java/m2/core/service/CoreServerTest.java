package m2.core.service;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.core.search.symbolmap.SymbolMapHome;

/**
 * The start: a few commands piped into CoreServer on a copy of the sample home whose data source
 * is an H2 database in memory, and its answers.
 */
public class CoreServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void collectsUpdatesSearchesAndStops() throws Exception {
		File home = TestHome.open(tmp);
		SymbolMapHome.install(home);
		Files.write(new File(home, "setting/dataSourceSettingList.xml").toPath(), ("<dataSourceSettingList>"
			+ "<dataSourceSetting><id>pg</id><driver>org.h2.Driver</driver>"
			+ "<url>jdbc:h2:mem:coreserver;DB_CLOSE_DELAY=-1</url><userid>sa</userid><password></password>"
			+ "</dataSourceSetting></dataSourceSettingList>").getBytes(StandardCharsets.UTF_8));
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:coreserver;DB_CLOSE_DELAY=-1", "sa", "");
				Statement st = c.createStatement()) {
			st.execute("CREATE TABLE sample_doc(id VARCHAR(20), title VARCHAR(200), category VARCHAR(10), body VARCHAR(2000),"
				+ " price INT, views BIGINT, regdate TIMESTAMP, tags VARCHAR(100))");
			st.execute("INSERT INTO sample_doc VALUES ('a1', 'Red apple', 'FOOD', '<p>A <b>red</b> apple</p>', 1000, 5,"
				+ " TIMESTAMP '2024-01-01 10:00:00', 'fruit'), ('a2', 'Apple juice', 'DRINK', 'Fresh apple juice', 3000, 7,"
				+ " TIMESTAMP '2024-01-02 10:00:00', 'fruit,cold'), ('a3', 'Car wax', 'AUTO', 'Wax for a red car', 8000, 9,"
				+ " TIMESTAMP '2024-01-03 10:00:00', 'motor')");

			String answers = run("collect sample full\nupdate sample\n"
				+ "search sample select ID,TITLE:hl where TEXT:any:apple,red filter PRICE range 0,5000"
				+ " group CATEGORY count+byname ASC order PRICE desc c\n"
				+ "search nope\nsearch sample where TEXT\nstop\nstatus\n");

			assertTrue(answers, answers.contains("collected inserted=3 modified=0 deleted=0"));
			assertTrue(answers, answers.contains("documents 3 (total 3, deleted 0)"));
			assertTrue(answers, answers.contains("hits 2 exact\ngroup: DRINK=1 FOOD=1\n"
				+ "doc ID=a2 | TITLE=<<Apple>> juice\ndoc ID=a1 | TITLE=<<Red>> <<apple>>\n"));
			assertTrue(answers, answers.contains("error: java.lang.IllegalArgumentException: No collection nope"));
			assertTrue(answers, answers.contains("error: java.lang.IllegalArgumentException: A where operand"));
			// nothing is read after stop
			assertTrue(answers, !answers.contains("[Cache Information]"));
		}
	}

	static String run(String commands) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream answers = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(answers, true, "UTF-8"));
			CoreServer.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return answers.toString("UTF-8");
	}
}
