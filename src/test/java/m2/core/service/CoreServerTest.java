/*
 * Drives CoreServer end to end by feeding newline-separated commands to its standard input and
 * checking the text it prints. Each test first calls home(), which copies the sample settings,
 * points the one data source at a named in-memory H2 database and fills sample_doc with three
 * rows. run() then swaps System.in and System.out around CoreServer.main and restores them. Later
 * run() calls in one test see what earlier ones built, because the H2 database and the home folder
 * stay between them.
 */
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
import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.core.search.symbolmap.SymbolMapHome;

/**
 * The start: a few commands piped into CoreServer on a copy of the sample home whose data source
 * is an H2 database in memory, and its answers.
 */
public class CoreServerTest {
	/**
	 * Gives each test its own home folder, so settings edited by one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A copy of the sample home whose data source is the H2 database db in memory, with three rows. */
	File home(String db) throws Exception {
		File home = TestHome.open(tmp);
		SymbolMapHome.install(home);
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection below closes,
		// so the server's own connections to the same url still find the table and its rows.
		String url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
		// Replaces the whole data source list with a single entry, id pg, using the H2 driver and
		// url with user sa and an empty password.
		Files.write(new File(home, "setting/dataSourceSettingList.xml").toPath(), ("<dataSourceSettingList>"
			+ "<dataSourceSetting><id>pg</id><driver>org.h2.Driver</driver>"
			+ "<url>" + url + "</url><userid>sa</userid><password></password>"
			+ "</dataSourceSetting></dataSourceSettingList>").getBytes(StandardCharsets.UTF_8));
		// The user and empty password match the ones just written to the data source list.
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE sample_doc(id VARCHAR(20), title VARCHAR(200), category VARCHAR(10), body VARCHAR(2000),"
				+ " price INT, views BIGINT, regdate TIMESTAMP, tags VARCHAR(100))");
			// a1 and a2 mention apple, while a1 and a3 mention red. Their prices are 1000, 3000
			// and 8000, which the search tests below depend on.
			st.execute("INSERT INTO sample_doc VALUES ('a1', 'Red apple', 'FOOD', '<p>A <b>red</b> apple</p>', 1000, 5,"
				+ " TIMESTAMP '2024-01-01 10:00:00', 'fruit'), ('a2', 'Apple juice', 'DRINK', 'Fresh apple juice', 3000, 7,"
				+ " TIMESTAMP '2024-01-02 10:00:00', 'fruit,cold'), ('a3', 'Car wax', 'AUTO', 'Wax for a red car', 8000, 9,"
				+ " TIMESTAMP '2024-01-03 10:00:00', 'motor')");
		}
		return home;
	}

	@Test
	public void collectsUpdatesSearchesAndStops() throws Exception {
		home("coreserver");
		// Trace of the search: TEXT:any:apple,red matches all three rows. PRICE range 0,5000 drops
		// a3 at 8000, and CATEGORY groups are counted in ascending name order (DRINK=1 FOOD=1).
		// PRICE desc puts a2 at 3000 before a1 at 1000, and TITLE:hl wraps matched words in double
		// angle brackets. The two bad searches print errors and the server carries on, while stop
		// ends the reading so status never runs.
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

	@Test
	public void editedSettingIsKeptOutUntilRebuildAppliesIt() throws Exception {
		File home = home("rebuild");
		// The first run builds and stores the index, so the second run starts from the stored
		// collection rather than a fresh one.
		run("collect sample full\nupdate sample\nstop\n");
		File setting = new File(home, "setting/sample/collectionSetting.xml");
		String xml = new String(Files.readAllBytes(setting.toPath()), StandardCharsets.UTF_8);
		// Adds an index BI, a bigram index on TITLE, before keywordInfoSetting, so the file on
		// disk now differs from the applied setting.
		Files.write(setting.toPath(), xml.replace("<keywordInfoSetting>", "<indexSetting><id>BI</id><extractor>BIGRAM"
			+ "</extractor><useEngMap>true</useEngMap><weight>1</weight><maxDFRate>100</maxDFRate><indexField><id>TITLE"
			+ "</id></indexField></indexSetting><keywordInfoSetting>").getBytes(StandardCharsets.UTF_8));

		// The restart opens the collection with the applied setting: its documents stay, BI is not there yet.
		String answers = run("search sample where TEXT:any:apple\nsearch sample where BI:all:wax\nrebuild sample\n"
			+ "search sample where BI:all:wax\nstop\n");
		assertTrue(answers, answers.contains("clean = false"));
		// The old TEXT index still answers, with a2 ranked before a1.
		assertTrue(answers, answers.contains("hits 2 exact\ndoc ID=a2\ndoc ID=a1\n"));
		assertTrue(answers, answers.contains("error: m2.core.common.SearchException"));
		// Rebuild reindexes the three documents into slot 1, after which BI:all:wax finds only a3,
		// Car wax.
		assertTrue(answers, answers.contains("rebuilt 3 documents into slot 1\nhits 1 exact\ndoc ID=a3\n"));
		// rebuild recorded the new setting as applied
		answers = run("search sample where BI:all:wax\nstop\n");
		// A third start without a rebuild still finds a3 through BI, so both the rebuilt slot and
		// the applied setting survived the restart.
		assertTrue(answers, answers.contains("clean = false") && answers.contains("hits 1 exact\ndoc ID=a3\n"));
	}

	@Test
	public void synonymHighlightAndLookups() throws Exception {
		File home = home("lookup");
		// The wax redirect's range is built from the current year, so it covers today whenever the
		// test runs. The old entry's range is fixed in the past and must answer not found.
		int year = LocalDate.now().getYear();
		// With the synonym motor to car, TEXT:any+syn:motor matches a3 through car in its body.
		// BODY:syn marks the synonym hit as highlighted. Redirect lines hold a keyword, a tab, two
		// eight-digit days and a target. bread is absent from the keywordshop file, and the
		// unknown kind other is rejected with an error.
		String answers = run("collect sample full\nupdate sample\n" + dic(home, "synonym", "motor\tcar")
			+ "search sample select BODY:syn where TEXT:any+syn:motor\n"
			+ dic(home, "redirect", "wax\t" + year + "0101" + year + "1231http://example.org/wax\n"
				+ "old\t2001010120011231http://example.org/old")
			+ dic(home, "recommend", "apple\tpear,plum") + dic(home, "keywordshop", "juice\tshop-42")
			+ "lookup sample redirect wax\nlookup sample redirect old\nlookup sample recommend apple\n"
			+ "lookup sample keywordshop juice\nlookup sample keywordshop bread\nlookup sample other wax\nstop\n");

		assertTrue(answers, answers.contains("hits 1 exact\ndoc BODY=Wax for a red <<car>>\n"));
		assertTrue(answers, answers.contains("found http://example.org/wax\nnot found\nfound pear,plum\n"
			+ "found shop-42\nnot found\nerror: java.lang.IllegalArgumentException: lookup takes"));
	}

	/** The dic command for a dictionary file of the given lines. */
	String dic(File home, String kind, String lines) throws Exception {
		// The file is written at once, before run() starts, and its path goes into the command so
		// the server reads it from there.
		File f = new File(home, kind + ".txt");
		Files.write(f.toPath(), lines.getBytes(StandardCharsets.UTF_8));
		return "dic sample " + kind + " " + f.getPath() + "\n";
	}

	/**
	 * System.in and System.out are global, so they are restored in finally. A failing server call
	 * therefore never leaves them swapped for other tests.
	 */
	static String run(String commands) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream answers = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)));
			// Autoflush makes every println reach the buffer before main returns.
			System.setOut(new PrintStream(answers, true, "UTF-8"));
			CoreServer.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return answers.toString("UTF-8");
	}
}
