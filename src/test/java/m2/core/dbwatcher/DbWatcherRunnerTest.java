/*
 * Each test gets a new in-memory H2 database with a three-row doc table, a doc_upd table of
 * candidate ids and a runlog table that the pre and post queries write into. The test then calls
 * one DbWatcherRunner job and compares its counts and the files under data/insert, data/update and
 * data/delete with the expected document text. Other test classes reuse the static helpers and
 * constants: SCHEMA, MAPPING, COLUMNS, dataSources, watcher, writePdf, home and restoreHome. The
 * m2s.home property is set before the first test and put back afterwards.
 */
package m2.core.dbwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXB;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.context.database.entity.CollectionStatus;
import m2.context.setting.affilter.DbWatcherFilterSetting;
import m2.context.setting.collection.CollectionSetting;
import m2.context.setting.datasource.DataSourceSetting;
import m2.context.setting.dbwatcher.DbWatcherSetting;
import m2.core.dbwatcher.dbcolumn.DbColumnValue;
import m2.core.dbwatcher.mapper.FieldMapper;
import m2.core.schema.DocumentSchema;
import m2.core.service.repository.RepositoryManager;

/**
 * The four collection jobs of DbWatcherRunner, from an H2 table to the files under data/, the field
 * mapping (tag removal, attachment filters, extension) and the loading of those files into the
 * repository.
 */
public class DbWatcherRunnerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests in the run; each setUp takes the next number, so no two tests share a
	 * database name.
	 */
	static int dbCount = 0;
	String url;
	/**
	 * Held open for the whole test: setUp builds the tables through it, the assertions read
	 * through it, and tearDown ends the database with SHUTDOWN through it.
	 */
	Connection keep;
	File base;
	DocumentSchema schema;
	List<DataSourceSetting> dataSources;

	/**
	 * ID is the id field; every other field allows null, which lets row 2, whose cnt and reg are
	 * null, become a document without CNT and REG. The expected output writes REG as 14 digits,
	 * e.g. 2020-01-02 03:04:05 becomes 20200102030405.
	 */
	public static final String SCHEMA =
		"<collectionSetting>"
		+ "<schemaSetting><id>ID</id><type>CHAR</type><precision>10</precision><idField>true</idField></schemaSetting>"
		+ "<schemaSetting><id>TITLE</id><type>VARCHAR</type><allowNull>true</allowNull></schemaSetting>"
		+ "<schemaSetting><id>CNT</id><type>INTEGER</type><precision>9</precision><allowNull>true</allowNull></schemaSetting>"
		+ "<schemaSetting><id>REG</id><type>DATE</type><precision>5</precision><allowNull>true</allowNull></schemaSetting>"
		+ "<schemaSetting><id>BODY</id><type>VARCHAR</type><allowNull>true</allowNull></schemaSetting>"
		+ "<schemaSetting><id>ATTACH</id><type>VARCHAR</type><allowNull>true</allowNull></schemaSetting>"
		+ "<schemaSetting><id>META</id><type>VARCHAR</type><allowNull>true</allowNull></schemaSetting>"
		+ "<schemaSetting><id>EXT</id><type>VARCHAR</type><allowNull>true</allowNull></schemaSetting>"
		+ "</collectionSetting>";

	/**
	 * Schema ids and db fields are in lower case here, while the documents carry upper-case tags.
	 * Only id and cnt are marked useFieldUpdate, which is why the field-update file holds just ID
	 * and CNT.
	 */
	public static final String MAPPING =
		"<mappingList>"
		+ "<mapping><schemaID>id</schemaID><dbField>id</dbField><useFieldUpdate>true</useFieldUpdate></mapping>"
		+ "<mapping><schemaID>title</schemaID><dbField>title</dbField></mapping>"
		+ "<mapping><schemaID>cnt</schemaID><dbField>cnt</dbField><useFieldUpdate>true</useFieldUpdate></mapping>"
		+ "<mapping><schemaID>reg</schemaID><dbField>reg</dbField></mapping>"
		+ "</mappingList>";

	/**
	 * The base select; each test appends its own WHERE or ORDER BY clause.
	 */
	public static final String COLUMNS = "SELECT id, title, cnt, reg FROM doc";

	/**
	 * The m2s.home value seen before home() ran; null when the property was not set.
	 */
	static String previousHome;

	@BeforeClass
	public static void home() {
		// ExternalFileFilter runs <home>/util/filter/dqfattacher: the project's home
		previousHome = System.getProperty("m2s.home");
		// Resolved against the JVM's working directory, so the tests expect to start in the
		// project root.
		System.setProperty("m2s.home", new File("home").getAbsolutePath());
	}

	@AfterClass
	public static void restoreHome() {
		// System.setProperty throws on a null value, so an absent earlier value is restored by
		// clearing the property.
		if(previousHome == null)
			System.clearProperty("m2s.home");
		else
			System.setProperty("m2s.home", previousHome);
	}

	@Before
	public void setUp() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the runner
		// can open and close its own connections and still see the tables.
		url = "jdbc:h2:mem:dbwatcher" + (dbCount++) + ";DB_CLOSE_DELAY=-1";
		keep = DriverManager.getConnection(url, "sa", "");
		// Row 2 has null cnt and reg and row 3 an empty title, so the outputs cover both a missing
		// value and an empty one.
		sql("CREATE TABLE doc(id VARCHAR(10) PRIMARY KEY, title VARCHAR(200), cnt INT, reg TIMESTAMP)",
			"CREATE TABLE doc_upd(id VARCHAR(10))",
			"CREATE TABLE runlog(step VARCHAR(30))",
			"INSERT INTO doc VALUES('1', 'first', 10, TIMESTAMP '2020-01-02 03:04:05')",
			"INSERT INTO doc VALUES('2', 'second', NULL, NULL)",
			"INSERT INTO doc VALUES('3', '', 30, TIMESTAMP '2021-12-31 23:59:59')");
		// The collection base directory; the runner writes its files under base/data.
		base = tmp.newFolder("col");
		schema = new DocumentSchema(JAXB.unmarshal(new StringReader(SCHEMA), CollectionSetting.class));
		dataSources = dataSources(url);
	}

	@After
	public void tearDown() throws SQLException {
		// Drops the in-memory database, which DB_CLOSE_DELAY=-1 would otherwise keep for the life
		// of the JVM.
		sql("SHUTDOWN");
		keep.close();
	}

	/**
	 * One data source with the id h2, parsed from XML with JAXB the same way the watcher setting
	 * is.
	 */
	public static List<DataSourceSetting> dataSources(String url) {
		String xml = "<dataSourceSetting><id>h2</id><driver>org.h2.Driver</driver><url>" + url
			+ "</url><userid>sa</userid><password></password></dataSourceSetting>";
		List<DataSourceSetting> list = new ArrayList<DataSourceSetting>();
		list.add(JAXB.unmarshal(new StringReader(xml), DataSourceSetting.class));
		return list;
	}

	/**
	 * The mapping and queries arguments are raw XML fragments spliced in as they are, so SQL that
	 * holds < or > must come inside CDATA, as MultiDbWatcherRunnerTest does; bulkFactor is fixed
	 * at 2.
	 */
	public static DbWatcherSetting watcher(String id, String mapping, String queries) {
		String xml = "<dbWatcherSetting><id>" + id + "</id><collectionID>col</collectionID><dataSourceID>H2</dataSourceID>"
			+ "<bulkFactor>2</bulkFactor>" + mapping + queries + "</dbWatcherSetting>";
		return JAXB.unmarshal(new StringReader(xml), DbWatcherSetting.class);
	}

	/**
	 * Runs the statements in order on one Statement; the first failure throws and the rest are
	 * skipped.
	 */
	void sql(String... statements) throws SQLException {
		try(Statement st = keep.createStatement()) {
			for(String s : statements)
				st.execute(s);
		}
	}

	/**
	 * Collects the first column of every row as strings; an SQL null becomes a null entry.
	 */
	List<String> column(String query) throws SQLException {
		List<String> values = new ArrayList<String>();
		try(Statement st = keep.createStatement(); ResultSet r = st.executeQuery(query)) {
			while(r.next())
				values.add(r.getString(1));
		}
		return values;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static final List<DbWatcherFilterSetting> NO_FILTER = Collections.emptyList();

	@Test
	public void fullCollectWritesEveryRowAndRunsPreAndPostQueries() throws Exception {
		DbWatcherSetting s = watcher("w1", MAPPING,
			"<fullCollectSqlPre><query>INSERT INTO runlog VALUES('pre1')</query><query>INSERT INTO runlog VALUES('pre2')</query></fullCollectSqlPre>"
			+ "<fullCollectSql>" + COLUMNS + " ORDER BY id</fullCollectSql>"
			+ "<fullCollectSqlPost><query>INSERT INTO runlog VALUES('post')</query></fullCollectSqlPost>");

		// A full collect counts every selected row as inserted: the three rows of doc give 3, 0,
		// 0.
		DbWatcher.DbWatcherResult r = DbWatcherRunner.fullCollect(s, base.getPath(), schema, dataSources, NO_FILTER);

		assertEquals(3, r.inserted);
		assertEquals(0, r.modified);
		assertEquals(0, r.deleted);
		// Expected order: both pre queries in the order listed, then the post query.
		assertEquals("[pre1, pre2, post]", column("SELECT step FROM runlog").toString());
		// the watcher's suffix stays in the name: <id>_fi.<sequence>.<encoding>
		assertEquals("(DQ_DOC\n(ID\n 1\n)ID\n(TITLE\n first\n)TITLE\n(CNT\n 10\n)CNT\n(REG\n 20200102030405\n)REG\n)DQ_DOC\n"
			+ "(DQ_DOC\n(ID\n 2\n)ID\n(TITLE\n second\n)TITLE\n)DQ_DOC\n"
			+ "(DQ_DOC\n(ID\n 3\n)ID\n(TITLE\n \n)TITLE\n(CNT\n 30\n)CNT\n(REG\n 20211231235959\n)REG\n)DQ_DOC\n",
			read(new File(base, "data/insert/w1_fi.0000.UTF-8")));
		// A full collect writes no delete file.
		assertFalse(new File(base, "data/delete/w1_fi.UTF-8").exists());
	}

	/**
	 * Candidates come from doc_upd, and the select reads those ids plus row 3 every time. As the
	 * tests show, a selected id that is not a candidate counts as inserted, a selected candidate
	 * counts as modified, and a candidate the select misses counts as deleted. The post query
	 * empties doc_upd.
	 */
	static final String INC =
		"<autoUpdateCheckPre><query>INSERT INTO runlog VALUES('auto-pre')</query></autoUpdateCheckPre>"
		+ "<updateIdSelectSql>SELECT id FROM doc_upd</updateIdSelectSql>"
		+ "<incCollectSql>" + COLUMNS + " WHERE id IN (SELECT id FROM doc_upd) OR id = '3' ORDER BY id</incCollectSql>"
		+ "<autoUpdateCheckPost><query>DELETE FROM doc_upd</query></autoUpdateCheckPost>";

	@Test
	public void autoIncrementalCollectionSplitsInsertedModifiedAndDeleted() throws Exception {
		// Candidate 1 is in doc and candidate 9 is not.
		sql("INSERT INTO doc_upd VALUES('1')", "INSERT INTO doc_upd VALUES('9')");

		DbWatcher.DbWatcherResult r = DbWatcherRunner.autoIncrementalCollcetion(watcher("w1", MAPPING, INC),
			base.getPath(), schema, dataSources, NO_FILTER);

		// candidates 1 and 9: 1 is read again (modified), 9 is gone (deleted), 3 is new (inserted)
		assertEquals(1, r.inserted);
		assertEquals(1, r.modified);
		assertEquals(1, r.deleted);
		String docs = read(new File(base, "data/insert/w1_ai.0000.UTF-8"));
		assertTrue(docs, docs.startsWith("(DQ_DOC\n(ID\n 1\n)ID\n") && docs.contains("(ID\n 3\n)ID\n"));
		assertEquals("9\n", read(new File(base, "data/delete/w1_ai.UTF-8")));
		// The post query is a DELETE, so only the pre query leaves a trace in runlog.
		assertEquals("[auto-pre]", column("SELECT step FROM runlog").toString());
		assertEquals(0, column("SELECT id FROM doc_upd").size());
	}

	@Test
	public void manualIncrementalCollectBindsTheIdListAndRunsTheAutomaticPreQueries() throws Exception {
		// Each string binds the two ? placeholders; its ids are split at commas with the blanks
		// dropped. "1, 2" puts rows 1 and 2 into doc_upd, and "9,8" matches no row, so doc_upd
		// gets nothing from it. The select then reads 1, 2 and 3, which gives 2 modified and 1
		// inserted. None are deleted because 9 and 8 never became candidates.
		DbWatcherSetting s = watcher("w1", MAPPING, INC
			+ "<manualUpdateCheckSql>INSERT INTO doc_upd SELECT id FROM doc WHERE id IN (?, ?)</manualUpdateCheckSql>"
			+ "<manualUpdateCheckPost><query>INSERT INTO runlog VALUES('manual-post')</query></manualUpdateCheckPost>");

		DbWatcher.DbWatcherResult r = DbWatcherRunner.manualIncrementalCollect(s, base.getPath(), schema, dataSources, NO_FILTER,
			new String[] {"1, 2", "9,8"});

		assertEquals(1, r.inserted);
		assertEquals(2, r.modified);
		assertEquals(0, r.deleted);
		String docs = read(new File(base, "data/insert/w1_mi.0000.UTF-8"));
		assertTrue(docs, docs.contains("(ID\n 1\n)ID\n") && docs.contains("(ID\n 2\n)ID\n") && docs.contains("(ID\n 3\n)ID\n"));
		// The delete file is still written, just empty.
		assertEquals("", read(new File(base, "data/delete/w1_mi.UTF-8")));
		assertEquals("[auto-pre, manual-post]", column("SELECT step FROM runlog").toString());
		// doc_upd is empty afterwards, so the automatic post query ran as well.
		assertEquals(0, column("SELECT id FROM doc_upd").size());
	}

	@Test
	public void fieldUpdateCollectWritesOnlyTheFieldUpdateMappingsToUpdate() throws Exception {
		// Candidate 3 exists and 7 does not, which gives 1 modified, 1 deleted and, as the counts
		// show, no inserts for a field update.
		sql("INSERT INTO doc_upd VALUES('3')", "INSERT INTO doc_upd VALUES('7')");
		DbWatcherSetting s = watcher("w1", MAPPING,
			"<fieldUpdateCollectSqlPre><query>INSERT INTO runlog VALUES('fu-pre')</query></fieldUpdateCollectSqlPre>"
			+ "<fieldUpdateIdSelectSql>SELECT id FROM doc_upd</fieldUpdateIdSelectSql>"
			+ "<fieldUpdateCollectSql>SELECT id, cnt FROM doc WHERE id IN (SELECT id FROM doc_upd)</fieldUpdateCollectSql>"
			+ "<fieldUpdateCollectSqlPost><query>INSERT INTO runlog VALUES('fu-post')</query></fieldUpdateCollectSqlPost>");

		DbWatcher.DbWatcherResult r = DbWatcherRunner.fieldUpdateCollect(s, base.getPath(), schema, dataSources, NO_FILTER);

		assertEquals(0, r.inserted);
		assertEquals(1, r.modified);
		assertEquals(1, r.deleted);
		// Goes to data/update instead of data/insert and holds only the useFieldUpdate fields, ID
		// and CNT.
		assertEquals("(DQ_DOC\n(ID\n 3\n)ID\n(CNT\n 30\n)CNT\n)DQ_DOC\n", read(new File(base, "data/update/w1_fu.0000.UTF-8")));
		assertEquals("7\n", read(new File(base, "data/delete/w1_fu.UTF-8")));
		assertEquals("[fu-pre, fu-post]", column("SELECT step FROM runlog").toString());
	}

	/** A PDF with text and document information, made with PDFBox. */
	public static void writePdf(File f, String text) throws Exception {
		// The document information set here comes back in the META field of the mapping test:
		// title, subject, author and keywords, then empty slots, then the creator.
		try(PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDDocumentInformation info = doc.getDocumentInformation();
			info.setTitle("Sample title");
			info.setSubject("Sample subject");
			info.setAuthor("Kim");
			info.setKeywords("k1, k2");
			info.setCreator("Writer app");
			try(PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				// A standard Type 1 font, so no font file is needed.
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				cs.newLineAtOffset(72, 700);
				cs.showText(text);
				cs.endText();
			}
			doc.save(f);
		}
	}

	/** Named in the mapping list: maps a field to the upper-cased HTML column. */
	public static class UpperExtension implements DbWatcherExtension {
		/**
		 * Static because the runner makes its own instance from the class name given in
		 * extensionLabel; the test reads the watcher id through this field afterwards.
		 */
		static String started;

		public void start(DbWatcher watcher) {
			started = watcher.getCollectRequestInfo().watcherId;
		}

		public void stop() {
		}

		/**
		 * Looks for the column named HTML and keeps a reference to it; returns null when the row
		 * has no such column. The mapper reads the kept column, not its columns argument.
		 */
		public FieldMapper getMapper(String fieldName, DbColumnValue[] columnValue) {
			for(int i = 0; i < columnValue.length; i++) {
				if(columnValue[i].getName().equals("HTML")) {
					final DbColumnValue column = columnValue[i];
					return new FieldMapper(fieldName) {
						public String mapping(DbColumnValue[] columns) {
							return column.getString().toUpperCase();
						}
					};
				}
			}
			return null;
		}
	}

	@Test
	public void fieldMappingRemovesTagsFiltersAttachmentsAndUsesTheExtension() throws Exception {
		File files = tmp.newFolder("files");
		// Non-ASCII text checks that the UTF-8 setting of .txt files is applied.
		Files.write(new File(files, "a.txt").toPath(), "첨부 text\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(files, "b.html").toPath(), "<html><body><p>html <b>part</b></p></body></html>".getBytes(StandardCharsets.UTF_8));
		writePdf(new File(files, "c.pdf"), "Hello attachment world");
		// The paths are separated by newlines, with an empty entry after b.html. The expected
		// ATTACH value shows that the empty entry adds nothing and that each file's text is
		// followed by a blank line.
		String att = files + "/a.txt\n" + files + "/b.html\n\n" + files + "/c.pdf";
		sql("CREATE TABLE page(id VARCHAR(10), html VARCHAR(200), att VARCHAR(1000))",
			"INSERT INTO page VALUES('1', '<div>Hello <b>big</b>&nbsp;world</div>', '" + att + "')");
		List<DbWatcherFilterSetting> filters = new ArrayList<DbWatcherFilterSetting>();
		// Extension names appear both with and without a leading dot. .txt files are read as
		// UTF-8, html files have their tags removed, and pdf files go through the external filter
		// program, which needs m2s.home.
		filters.add(JAXB.unmarshal(new StringReader("<dbWatcherFilterSetting><id>f1</id>"
			+ "<extension><name>.txt</name><encoding>UTF-8</encoding></extension>"
			+ "<extension><name>html</name><encoding>UTF-8</encoding><removeHtmlTag>true</removeHtmlTag></extension>"
			+ "<extension><name>pdf</name><useFileFilter>true</useFileFilter></extension>"
			+ "</dbWatcherFilterSetting>"), DbWatcherFilterSetting.class));
		// BODY strips the tags from HTML, ATTACH reads the listed files through the filter and
		// sends their metadata to meta, META takes that file metadata, and EXT is filled by
		// UpperExtension.
		DbWatcherSetting s = JAXB.unmarshal(new StringReader("<dbWatcherSetting><id>w2</id><collectionID>col</collectionID>"
			+ "<dataSourceID>h2</dataSourceID><dbWatcherFilterSettingID>F1</dbWatcherFilterSettingID><mappingList>"
			+ "<mapping><schemaID>ID</schemaID><dbField>ID</dbField></mapping>"
			+ "<mapping><schemaID>BODY</schemaID><dbField>HTML</dbField><removeHtmlTag>true</removeHtmlTag></mapping>"
			+ "<mapping><schemaID>ATTACH</schemaID><dbField>ATT</dbField><useAttachFileFilter>true</useAttachFileFilter>"
			+ "<useFilterMetaField>true</useFilterMetaField><filterMetaField>meta</filterMetaField></mapping>"
			+ "<mapping><schemaID>META</schemaID><fileMetaField>true</fileMetaField></mapping>"
			+ "<mapping><schemaID>EXT</schemaID><useExtension>true</useExtension></mapping>"
			+ "<extensionLabel>" + UpperExtension.class.getName() + "</extensionLabel></mappingList>"
			+ "<fullCollectSql>SELECT id, html, att FROM page</fullCollectSql></dbWatcherSetting>"), DbWatcherSetting.class);

		DbWatcher.DbWatcherResult r = DbWatcherRunner.fullCollect(s, base.getPath(), schema, dataSources, filters);

		assertEquals(1, r.inserted);
		assertEquals("w2", UpperExtension.started);
		// BODY keeps the &nbsp; entity after the tags are removed. EXT upper-cases the raw column,
		// tags and all. META joins the PDF information with | and keeps empty slots.
		assertEquals("(DQ_DOC\n(ID\n 1\n)ID\n"
			+ "(BODY\n Hello big&nbsp;world\n\n)BODY\n"
			+ "(ATTACH\n 첨부 text\n\nhtml part\n\nHello attachment world\n\n)ATTACH\n"
			+ "(META\n Sample title|Sample subject|Kim|k1, k2|||||Writer app|\n)META\n"
			+ "(EXT\n <DIV>HELLO <B>BIG</B>&NBSP;WORLD</DIV>\n)EXT\n)DQ_DOC\n",
			read(new File(base, "data/insert/w2_fi.0000.UTF-8")));
	}

	@Test
	public void collectedFilesLoadIntoTheRepository() throws Exception {
		// One watcher carries both the full select and the incremental queries, so the same
		// setting drives both collects.
		DbWatcherSetting s = watcher("w1", MAPPING, "<fullCollectSql>" + COLUMNS + "</fullCollectSql>" + INC);
		DbWatcherRunner.fullCollect(s, base.getPath(), schema, dataSources, NO_FILTER);
		CollectionSetting c = JAXB.unmarshal(new StringReader(SCHEMA.replace("<collectionSetting>",
			"<collectionSetting><id>col</id><bTreePageSize>8K</bTreePageSize><largeFileChunksize>1M</largeFileChunksize>"
			+ "<repositorySetting><compressType>DEFAULT</compressType></repositorySetting>")), CollectionSetting.class);
		c.setBaseDirectory(base.getPath());
		RepositoryManager repository = new RepositoryManager(c, true, 1 << 20, 0);
		try {
			// Loads the files of the full collect: documents 1, 2 and 3.
			repository.updateRepository(new CollectionStatus("col"));
			RepositoryManager.initDataDirs(base.getPath());
			// Row 2 is deleted and row 1 retitled, and both are queued as candidates. The
			// incremental select then reads 1 (modified) and 3 (always read, so inserted again),
			// and misses 2 (deleted).
			sql("INSERT INTO doc_upd VALUES('2')", "DELETE FROM doc WHERE id = '2'", "UPDATE doc SET title = 'new' WHERE id = '1'",
				"INSERT INTO doc_upd VALUES('1')");
			DbWatcherRunner.autoIncrementalCollcetion(s, base.getPath(), schema, dataSources, NO_FILTER);
			repository.updateRepository(new CollectionStatus("col"));

			String[] fields = {"TITLE", "CNT", "REG"};
			assertEquals("[new, 10, 20200102030405]", strings(repository.getDocument("1", fields)));
			// Row 3's empty title reads back as an empty string.
			assertEquals("[, 30, 20211231235959]", strings(repository.getDocument("3", fields)));
			// 1 and 3 were written again (their old numbers are deleted) and 2 was deleted
			assertEquals(3, repository.getDeletedList().nEntry());
		} finally {
			repository.close();
		}
	}

	/**
	 * Renders each field value as a string, so a whole document compares as one list text.
	 */
	static String strings(char[][] values) {
		List<String> list = new ArrayList<String>();
		for(char[] v : values)
			list.add(new String(v));
		return list.toString();
	}
}
