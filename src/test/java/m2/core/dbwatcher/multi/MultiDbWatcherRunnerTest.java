/*
 * Runs several full-collect watchers under one MultiDbWatcherRunner against a five-row in-memory
 * H2 table, reusing DbWatcherRunnerTest's schema, mapping, data source and watcher builders. In
 * one test, three watchers split the rows between them and the summed counts are read from
 * data/record.properties. In the other, one watcher's query fails and the run is expected to throw
 * NxException and write no record.
 */
package m2.core.dbwatcher.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXB;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.nexus.common.NxException;
import m2.context.setting.affilter.DbWatcherFilterSetting;
import m2.context.setting.collection.CollectionSetting;
import m2.context.setting.datasource.DataSourceSetting;
import m2.core.dbwatcher.DbWatcherRunnerTest;
import m2.core.schema.DocumentSchema;

public class MultiDbWatcherRunnerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Connection keep;
	File base;
	DocumentSchema schema;
	List<DataSourceSetting> dataSources;
	static final List<DbWatcherFilterSetting> NO_FILTER = Collections.emptyList();

	@Before
	public void setUp() throws Exception {
		// A fixed name; the SHUTDOWN in tearDown drops this database, so the next test creates the
		// table afresh.
		String url = "jdbc:h2:mem:multi;DB_CLOSE_DELAY=-1";
		keep = DriverManager.getConnection(url, "sa", "");
		try(Statement st = keep.createStatement()) {
			st.execute("CREATE TABLE doc(id VARCHAR(10), title VARCHAR(200), cnt INT, reg TIMESTAMP)");
			for(int i = 1; i <= 5; i++)
				st.execute("INSERT INTO doc VALUES('" + i + "', 't" + i + "', " + i + ", NULL)");
		}
		base = tmp.newFolder("col");
		schema = new DocumentSchema(JAXB.unmarshal(new StringReader(DbWatcherRunnerTest.SCHEMA), CollectionSetting.class));
		dataSources = DbWatcherRunnerTest.dataSources(url);
	}

	@After
	public void tearDown() throws Exception {
		try(Statement st = keep.createStatement()) {
			st.execute("SHUTDOWN");
		}
		keep.close();
	}

	/**
	 * The WHERE clause goes inside CDATA because the < and > in it would break the XML of the
	 * setting.
	 */
	void register(MultiDbWatcherRunner runner, String id, String where) {
		runner.register(DbWatcherRunnerTest.watcher(id, DbWatcherRunnerTest.MAPPING,
			"<fullCollectSql><![CDATA[" + DbWatcherRunnerTest.COLUMNS + " WHERE " + where + "]]></fullCollectSql>"),
			base.getPath(), schema, dataSources, NO_FILTER);
	}

	@Test
	public void runCollectsWithEveryWatcherAndRecordsTheTotals() throws Exception {
		MultiDbWatcherRunner runner = new MultiDbWatcherRunner("col", 2, MultiDbWatcherRunner.Type.FULL, base.getPath());
		// The ids are compared as strings: w1 takes '1' and '2', w2 takes '3' and '4', and w3
		// takes '5', so the watchers cover each row once.
		register(runner, "w1", "id <= '2'");
		register(runner, "w2", "id > '2' AND id < '5'");
		register(runner, "w3", "id = '5'");

		runner.run();

		// Each watcher writes its own file, named with its own id.
		for(String w : new String[] {"w1", "w2", "w3"})
			assertTrue(w, new File(base, "data/insert/" + w + "_fi.0000.UTF-8").length() > 0);
		Properties record = new Properties();
		try(FileInputStream in = new FileInputStream(new File(base, "data/record.properties"))) {
			record.load(in);
		}
		// The totals are summed over the watchers: 2 + 2 + 1 = 5 inserted.
		assertEquals("5", record.getProperty("inserted"));
		assertEquals("0", record.getProperty("modified"));
		assertEquals("0", record.getProperty("deleted"));
	}

	@Test
	public void aFailingWatcherFailsTheRunAndWritesNoRecord() throws Exception {
		MultiDbWatcherRunner runner = new MultiDbWatcherRunner("col", 2, MultiDbWatcherRunner.Type.FULL, base.getPath());
		register(runner, "w1", "id <= '2'");
		// A missing column makes w2's select fail, while w1 on its own would succeed.
		register(runner, "w2", "no_such_column = 1");

		try {
			runner.run();
			fail();
		} catch(NxException e) {
			// the job's own error
		}
		// The record is written only when every job succeeds.
		assertFalse(new File(base, "data/record.properties").exists());
	}
}
