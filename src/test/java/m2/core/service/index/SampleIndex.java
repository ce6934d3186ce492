package m2.core.service.index;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

import aiur.nexus.setting.SettingManager;
import m2.context.database.entity.CollectionStatus;
import m2.context.msg.protocol.query.FilterSet;
import m2.context.msg.protocol.query.GroupBySet;
import m2.context.msg.protocol.query.OrderBySet;
import m2.context.msg.protocol.query.Query;
import m2.context.msg.protocol.query.SelectSet;
import m2.context.msg.protocol.query.WhereSet;
import m2.context.msg.protocol.repository.RepositoryReqT;
import m2.context.setting.collection.CollectionSetting;
import m2.core.index.FullIndexer;
import m2.core.repository.provider.DirectSequencialDocumentProvider;
import m2.core.search.symbolmap.SymbolMapHome;
import m2.core.service.CoreServer;
import m2.core.service.TestHome;
import m2.core.service.bannedword.BannedWordManager;
import m2.core.service.repository.RepositoryManager;
import m2.core.service.stopword.FieldStopwordManager;
import m2.core.service.stopword.StopwordManager;
import m2.core.service.synonym.SynonymManager;

/**
 * Test support: the sample collection (home/setting) in a temporary home, its repository filled
 * from DB watcher files, fully indexed, and queries built from short words.
 */
public class SampleIndex {
	/** eight documents: ID, TITLE, CATEGORY, BODY, PRICE, VIEWS, REGDATE, TAGS */
	public static final String DOCS = doc("ID", "d0", "TITLE", "Red apple pie", "CATEGORY", "FOOD", "BODY",
			"The quick brown fox eats a red apple", "PRICE", "1000", "VIEWS", "5000000000", "REGDATE", "20240101120000",
			"TAGS", "fruit,sweet")
			+ doc("ID", "d1", "TITLE", "Green apple juice", "CATEGORY", "DRINK", "BODY", "Fresh green juice made from apples",
					"PRICE", "3000", "VIEWS", "10", "REGDATE", "20240102120000", "TAGS", "fruit,cold")
			+ doc("ID", "d2", "TITLE", "Engine oil", "CATEGORY", "AUTO", "BODY", "Synthetic oil for a car engine", "PRICE",
					"25000", "VIEWS", "300", "REGDATE", "20240103120000", "TAGS", "motor")
			+ doc("ID", "d3", "TITLE", "Banana bread", "CATEGORY", "FOOD", "BODY", "Sweet banana bread with brown sugar",
					"PRICE", "2000", "VIEWS", "40", "REGDATE", "20240104120000", "TAGS", "sweet,baked")
			+ doc("ID", "d4", "TITLE", "Quick car repair", "CATEGORY", "AUTO", "BODY", "Fast repair of the quick car",
					"PRICE", "50000", "VIEWS", "7", "REGDATE", "20240105120000", "TAGS", "motor,fast")
			+ doc("ID", "d5", "TITLE", "Apple cider", "CATEGORY", "DRINK", "BODY", "Cold apple cider from red apples",
					"PRICE", "4000", "VIEWS", "900", "REGDATE", "20240106120000", "TAGS", "fruit,cold")
			+ doc("ID", "d6", "TITLE", "Brown sugar", "CATEGORY", "FOOD", "BODY", "Brown sugar for the banana bread",
					"PRICE", "1500", "VIEWS", "60", "REGDATE", "20240107120000", "TAGS", "sweet")
			+ doc("ID", "d7", "TITLE", "Red car wax", "CATEGORY", "AUTO", "BODY", "Wax for a red car", "PRICE", "8000",
					"VIEWS", "20", "REGDATE", "20240108120000", "TAGS", "motor,shine");

	public File home;
	public File base;
	public CollectionSetting cs;
	public RepositoryManager repository;
	public IndexManager index;
	public SynonymManager synonym;
	public StopwordManager stopword;
	public FieldStopwordManager fieldStopword;
	public BannedWordManager banned;
	private String oldHome;
	private boolean ownsHome;

	/** the sample home in tmp, with the symbol maps built */
	public SampleIndex(TemporaryFolder tmp) throws Exception {
		this(tmp, null, null);
	}

	/**
	 * The same, with the text <code>from</code> of the home's copy of the sample collection
	 * setting replaced by <code>to</code> (e.g. to add an index).
	 */
	public SampleIndex(TemporaryFolder tmp, String from, String to) throws Exception {
		home = TestHome.open(tmp);
		if (from != null) {
			File f = new File(home, "setting/sample/collectionSetting.xml");
			String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			if (!xml.contains(from))
				throw new IllegalArgumentException(from);
			Files.write(f.toPath(), xml.replace(from, to).getBytes(StandardCharsets.UTF_8));
		}
		oldHome = SymbolMapHome.install(home);
		ownsHome = true;
		base = tmp.newFolder("sample");
		cs = TestHome.sample(base);
	}

	/** the sample collection in another folder of the same home (a copy of the setting) */
	public SampleIndex(SampleIndex other, File base) throws Exception {
		home = other.home;
		this.base = base;
		cs = (CollectionSetting) SettingManager.copyData(other.cs, "m2.context.setting.collection");
		cs.setBaseDirectory(base.getPath());
	}

	/** A document in the DB watcher's format: one space before each value. */
	public static String doc(String... fieldValues) {
		StringBuilder b = new StringBuilder("(DQ_DOC\n");
		for (int i = 0; i < fieldValues.length; i += 2)
			b.append('(').append(fieldValues[i]).append("\n ").append(fieldValues[i + 1]).append("\n)")
					.append(fieldValues[i]).append('\n');
		return b.append(")DQ_DOC\n").toString();
	}

	/** writes data/<dir>/<name> for the next repository update */
	public void write(String dir, String name, String text) throws IOException {
		File f = new File(base, "data/" + dir + "/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** a new repository (slot 0) filled with the documents */
	public void buildRepository(String docs) throws Exception {
		RepositoryManager.initDataDirs(base.getPath());
		write("insert", "w1_fi.UTF-8", docs);
		repository = new RepositoryManager(cs, true, 1 << 20, 0);
		repository.updateRepository(new CollectionStatus("sample"));
		RepositoryManager.initDataDirs(base.getPath());
	}

	/** full index of the repository into index/ */
	public void fullIndex() throws Exception {
		new FullIndexer(cs, 1 << 20).fullIndex(new DirectSequencialDocumentProvider(repository.getRepositoryService()
				.getRepositoryFile()));
	}

	/** opens the dictionaries (dic/) and the index of slot 0 */
	public void openIndex(boolean create) throws Exception {
		File dic = new File(base, "dic");
		dic.mkdirs();
		synonym = new SynonymManager(new File(dic, "synonym.dic"), new File(dic, "userSynonym.dic"), false);
		stopword = new StopwordManager(new File(dic, "stopword.dic"), false);
		fieldStopword = new FieldStopwordManager(new File(dic, "fieldstopword.dic"), false);
		banned = new BannedWordManager(new File(dic, "bannedword.dic"), false);
		index = new IndexManager(cs, "main", create, 1 << 20, synonym, stopword, fieldStopword, banned, 0);
	}

	/** the sample repository and index, built */
	public static SampleIndex built(TemporaryFolder tmp) throws Exception {
		SampleIndex s = new SampleIndex(tmp);
		s.buildRepository(DOCS);
		s.fullIndex();
		s.openIndex(false);
		return s;
	}

	public void close() throws Exception {
		if (index != null)
			index.close();
		if (repository != null)
			repository.close();
		if (ownsHome)
			SymbolMapHome.restore(oldHome);
	}

	// queries -----------------------------------------------------------------------------------

	/**
	 * A where list from words: "(", ")", "AND", "OR", "NOT", or an operand "INDEX:method:kw kw..."
	 * (method all, any or semi, "+syn" added for synonyms; keywords split on commas, each may end
	 * in ^weight).
	 */
	public static WhereSet[] where(String... words) {
		WhereSet[] where = new WhereSet[words.length];
		for (int i = 0; i < words.length; i++)
			where[i] = CoreServer.operand(words[i]);
		return where;
	}

	/** a query selecting ID, first 100 results */
	public static Query query(WhereSet[] where) {
		Query q = new Query();
		q.setResult(0, 99);
		q.setSelect(new SelectSet[] { new SelectSet("ID".toCharArray()) });
		q.setWhere(where);
		return q;
	}

	public static Query query(String... where) {
		return query(where(where));
	}

	public static FilterSet filter(int op, String field, String... keywords) {
		char[][] kw = new char[keywords.length][];
		for (int i = 0; i < kw.length; i++)
			kw[i] = keywords[i].toCharArray();
		return new FilterSet((byte) op, field.toCharArray(), kw);
	}

	public static GroupBySet group(String id, String argument, String groupFilter, int... ops) {
		byte[] b = new byte[ops.length];
		for (int i = 0; i < ops.length; i++)
			b[i] = (byte) ops[i];
		return new GroupBySet(id.toCharArray(), b, argument == null ? new char[0][] : new char[][] { argument
				.toCharArray() }, groupFilter == null ? null : groupFilter.toCharArray());
	}

	public static OrderBySet order(String field, boolean asc, char op) {
		return new OrderBySet(field.toCharArray(), asc, (byte) op);
	}

	/** the ids of the found documents, in result order, joined by blanks */
	public String ids(RepositoryReqT req) throws Exception {
		StringBuilder b = new StringBuilder();
		for (char[][] d : repository.getDocument(req).getResultDocument())
			b.append(b.length() == 0 ? "" : " ").append(new String(d[0]).trim());
		return b.toString();
	}

	public String search(Query q) throws Exception {
		return ids(index.searchIndex(q));
	}

	public String search(String... where) throws Exception {
		return search(query(where));
	}
}
