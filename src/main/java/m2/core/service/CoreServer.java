/*
 * Runs a line-driven console over the core for one server home. main opens the settings client on
 * the home, starts CoreService and reads standard input. Each line is split by words into a word
 * list, and run dispatches on the first word to a handler. The handlers call CoreService and its
 * CollectionService objects and print their answers as plain lines on out. A failing command
 * prints one "error:" line and the loop goes on; CoreService is stopped when "stop" or the end of
 * input ends the loop.
 */
package m2.core.service;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;
import aiur.nexus.setting.client.SettingManagerClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import m2.context.database.entity.CollectionStatus;
import m2.context.msg.BannedWordDictionary;
import m2.context.msg.KeywordShopDictionary;
import m2.context.msg.KeywordShopEntry;
import m2.context.msg.RecommendDictionary;
import m2.context.msg.RedirectDictionary;
import m2.context.msg.StopwordDictionary;
import m2.context.msg.SynonymDictionary;
import m2.context.msg.protocol.query.FilterSet;
import m2.context.msg.protocol.query.GroupBySet;
import m2.context.msg.protocol.query.OrderBySet;
import m2.context.msg.protocol.query.Query;
import m2.context.msg.protocol.query.SelectSet;
import m2.context.msg.protocol.query.WhereSet;
import m2.context.msg.protocol.repository.DocumentReq;
import m2.context.msg.protocol.repository.RepositoryReqT;
import m2.context.msg.protocol.repository.RepositorySubReqT;
import m2.context.msg.protocol.result.GroupResult;
import m2.context.msg.protocol.result.Result;
import m2.context.setting.collection.CollectionSetting;
import m2.context.setting.collection.KeywordInfoSettingType;
import m2.context.setting.dbwatcher.DbWatcherSetting;
import m2.core.dbwatcher.multi.MultiDbWatcherRunner;
import m2.core.index.FullIndexer;
import m2.core.index.search.IndexKeyDocsResult;
import m2.core.repository.provider.DirectSequencialDocumentProvider;
import m2.core.schema.DocumentSchema;
import m2.core.search.broker.ranker.IMergeRankService;
import m2.core.search.broker.ranker.MergeRankElement;
import m2.core.search.broker.ranker.impl.DataAscMergeRanker;
import m2.core.search.broker.ranker.impl.DataAscWeightMergeRanker;
import m2.core.search.broker.ranker.impl.DataDescMergeRanker;
import m2.core.search.broker.ranker.impl.DataDescWeightMergeRanker;
import m2.core.search.broker.ranker.impl.SimpleTopKMergeRanker;
import m2.core.search.broker.ranker.impl.WeightAddDataRanker;
import m2.core.search.broker.ranker.impl.WeightDataAscMergeRanker;
import m2.core.search.broker.ranker.impl.WeightDataDescMergeRanker;
import m2.core.search.broker.ranker.impl.WeightMergeDataRanker;
import m2.core.search.broker.ranker.impl.WeightMergeRanker;
import m2.core.search.symbolmap.SymbolMapFileMaker;
import m2.core.service.index.IndexManager;
import m2.core.service.index.LocalIndexSynchronizer;
import m2.core.service.index.MirrorIndexSynchronizer;
import m2.core.service.index.MirrorSyncInfoBuilder;
import m2.core.service.index.MirrorSyncInfoFile;
import m2.core.service.index.PostIndexScriptRunner;
import m2.core.service.repository.RepositoryManager;
import m2.core.service.repository.RepositoryRebuilder;

/**
 * The start: plays the host server (through its stand-in) and the request layer for one server
 * home. It starts CoreService, then reads one command a line from standard input and answers on
 * standard output, until "stop". Each command turns its words into the calls the request layer
 * makes on the core; "help" lists them.
 */
public class CoreServer {

	/**
	 * The grammar that query and operand parse is described only here; it is printed for "help"
	 * and after an unknown command, so it must change with the parser.
	 */
	static final String HELP =
		"status | reload | stop\n"
		+ "collect <col> full|inc|field|manual [<id>...]\n"
		+ "update <col> | syncinfo <col> (update, writing the changes for mirrors) | rebuild <col> | mirrorsync <col> <file>\n"
		+ "search <col>[,<col>...] <clause>... | page <col> <startDocID> <endDocID> previous|next <clause>...\n"
		+ "  select <FIELD>[:hl|:sum|:both|:syn][/<summary size>],...\n"
		+ "  where <word>...   ( ) AND OR NOT <INDEX>:all|any|semi[+syn]:<kw>[^<weight>],...\n"
		+ "  filter <FIELD> <op>[+adjust][+all] <kw>,... [<weight>]   ops: match not range partial prefix suffix\n"
		+ "         partialnot prefixnot suffixnot secure\n"
		+ "  group <ID> <op>[+<op>...] [<argument>] [only <value>]   ops: count range byname bycount\n"
		+ "  order <FIELD|weight> asc|desc <a|b|c|d|e>\n"
		+ "  range <start> <end> | cutoff <n> | option syn,stop,percent,banned,exact | value <key> <value>\n"
		+ "keys <col> <index> <key> [<start> <length>]\n"
		+ "dic <col> synonym|usersynonym|stopword|fieldstopword|redirect|recommend|userrecommend|keywordshop|bannedword <file>\n"
		+ "lookup <col> redirect|recommend|keywordshop <word>";

	/**
	 * A filter operation code is its index here plus one, so the order matters: "match" becomes 1,
	 * "prefix" 5 and "secure" 10. Inserting a name shifts the code of every name after it.
	 */
	static final String[] FILTER_OPS = { "match", "not", "range", "partial", "prefix", "suffix", "partialnot",
		"prefixnot", "suffixnot", "secure" };

	/**
	 * A where list, or a group argument, stops at the first word found here, so these words end
	 * those parts of a search line.
	 */
	static final String[] CLAUSES = { "select", "where", "filter", "group", "order", "range", "cutoff", "option",
		"value" };

	/**
	 * Every answer goes here; command flushes it once per handled line.
	 */
	final PrintStream out;

	CoreServer(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		// The process exits with status 1 when no home is set, before any setting or component is
		// touched.
		String home = aiur.forge.util.M2SEnv.getHome();
		if (home == null) {
			System.err.println("Set the home: -Dm2s.home=<dir> (or M2S_HOME); -Dm2s.server=<name> picks the server.");
			System.exit(1);
		}
		// The symbol maps are made from their sources when missing or older.
		for (String map : new String[] { "engMap", "hanjaMap", "spCharMap", "chinaMap" }) {
			// File.lastModified gives 0 for a missing file, so a missing .dcd counts as older than
			// an existing .txt; with no .txt nothing is remade.
			File txt = new File(home, "resources/symbol/" + map + ".txt");
			File dcd = new File(home, "resources/symbol/" + map + ".dcd");
			if (txt.exists() && dcd.lastModified() < txt.lastModified())
				SymbolMapFileMaker.main(new String[] { txt.getPath(), dcd.getPath() });
		}
		// The settings client is opened on the home before the core starts, and the "ready" line,
		// carrying the settings prefix, is printed only after both steps.
		SettingManagerClient.getInstance().open(home);
		CoreService.getInstance().startComponent();
		CoreServer server = new CoreServer(System.out);
		server.out.println("ready " + SettingManagerClient.getInstance().getAbsolutePrefix());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		// The loop ends when readLine gives null at end of input, or when command returns false
		// for "stop"; the core is stopped after either.
		while ((line = in.readLine()) != null && server.command(line))
			;
		CoreService.getInstance().stopComponent();
	}

	/** Runs one command line; false after "stop". */
	boolean command(String line) {
		// A blank line is skipped without output or flush.
		List<String> w = words(line);
		if (w.isEmpty())
			return true;
		try {
			// "stop" returns before the flush, so nothing more is written for it.
			if (w.get(0).equals("stop"))
				return false;
			run(w);
		} catch (NxException e) {
			// A core exception is shown with its cause; any other exception, such as an
			// IllegalArgumentException from arg or query, becomes a one-line error and the server
			// keeps reading.
			out.println("error: " + e + (e.getCause() != null ? " <- " + e.getCause() : ""));
		} catch (Exception e) {
			out.println("error: " + e);
		}
		out.flush();
		return true;
	}

	void run(List<String> w) throws Exception {
		String cmd = w.get(0);
		CoreService core = CoreService.getInstance();
		if (cmd.equals("help")) {
			out.println(HELP);
		} else if (cmd.equals("status")) {
			// The status text carries HTML line breaks and bold tags; they are turned into
			// newlines or dropped for the console.
			out.println(core.getStatus().replace("<br>", "\n").replace("<b>", "").replace("</b>", ""));
		} else if (cmd.equals("reload")) {
			// Settings are reloaded first, then the destination and mapping factories and the core
			// settings, and the collection list is printed from the reloaded settings.
			SettingManagerClient.getInstance().reload();
			CollectionDestinationFactory.reload();
			CollectionMappingFactory.getInstance().reload();
			core.reloadSettings();
			out.println("collections " + CoreSettingService.getInstance().getCollectionList());
		} else if (cmd.equals("collect")) {
			// Arguments are evaluated left to right, so "collect c1" fails in arg(w, 2) with a
			// missing-word error before subList(3, ...) runs; the IDs after the kind matter only
			// for "manual".
			collect(collection(w, 1), arg(w, 2), w.subList(3, w.size()));
		} else if (cmd.equals("update") || cmd.equals("syncinfo")) {
			update(collection(w, 1), cmd.equals("syncinfo"));
		} else if (cmd.equals("rebuild")) {
			rebuild(collection(w, 1));
		} else if (cmd.equals("search")) {
			search(arg(w, 1).split(","), w.subList(2, w.size()));
		} else if (cmd.equals("page")) {
			CollectionService cs = collection(w, 1);
			// Any word but "previous" pages forward; the clause words start at index 5.
			int start = Integer.parseInt(arg(w, 2)), end = Integer.parseInt(arg(w, 3));
			boolean previous = arg(w, 4).equals("previous");
			RepositorySubReqT req = cs.getIndex().searchIndex(query(w.subList(5, w.size())), start, end, previous, false);
			// The current start and end IDs the request reports are printed first, so they can be
			// given to the next page command.
			out.println("page " + req.getCurrStartDocId() + " " + req.getCurrEndDocId());
			print(req, cs.getRepository().getDocument(req), null);
		} else if (cmd.equals("keys")) {
			// The start and length are read only when both are given (more than five words); with
			// only a start, both fall back to 0 and 10.
			keys(collection(w, 1), arg(w, 2).toCharArray(), arg(w, 3).toCharArray(),
				w.size() > 5 ? Integer.parseInt(w.get(4)) : 0, w.size() > 5 ? Integer.parseInt(w.get(5)) : 10);
		} else if (cmd.equals("dic")) {
			// The whole dictionary file is read at once with Files.readAllLines, which decodes it
			// as UTF-8.
			dictionary(collection(w, 1), arg(w, 2), Files.readAllLines(new File(arg(w, 3)).toPath()));
		} else if (cmd.equals("lookup")) {
			lookup(collection(w, 1), arg(w, 2), arg(w, 3));
		} else if (cmd.equals("mirrorsync")) {
			CollectionService cs = collection(w, 1);
			// The sync info is always read from this fixed name in the collection's base
			// directory, so the given file is copied there first.
			File target = new File(cs.getBaseDirectory(), cs.getSetting().getId() + MirrorSyncInfoFile.SYNCINFO_FILE_PREFIX);
			File from = new File(arg(w, 2));
			// The canonical paths are compared so that a file already at the target is not copied
			// onto itself.
			if (!from.getCanonicalFile().equals(target.getCanonicalFile()))
				Files.copy(from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			CollectionStatus status = new CollectionStatus(cs.getSetting().getId());
			// The repository, when the collection has one, is updated from the sync info and
			// flushed before the index is synchronized from a fresh reader of the same file.
			if (cs.getRepository() != null) {
				cs.getRepository().getRepositoryService().updateMirrorRepository(new MirrorSyncInfoFile(cs.getSetting(), false));
				cs.getRepository().flush();
			}
			new MirrorIndexSynchronizer(new MirrorSyncInfoFile(cs.getSetting(), false), cs.getIndex()).synchronize(status);
			cs.getIndex().flush();
			// The answer is the last document ID of the index after the flush.
			out.println("documents " + cs.getIndex().getLastDocumentId());
		} else {
			out.println("error: unknown command " + cmd + "\n" + HELP);
		}
	}

	void update(CollectionService cs, boolean syncInfo) throws Exception {
		// The repository takes the collected files and the index follows it. On a master with
		// mirrors (syncinfo), the changes the index has not yet seen are first written for them.
		CollectionStatus status = new CollectionStatus(cs.getSetting().getId());
		// The status is marked with index type 'U' before the repository update, and the same
		// status object is passed to the synchronizer and the post-index script.
		status.setIndexType('U');
		cs.getRepository().updateRepository(status);
		if (syncInfo)
			out.println("syncinfo " + new MirrorSyncInfoBuilder(cs.getSetting(), cs.getRepository(), cs.getIndex()).write());
		new LocalIndexSynchronizer(cs.getRepository(), cs.getIndex()).synchronize(status);
		// Both stores are flushed after synchronizing, and the post-index script runs only after
		// the flushes.
		cs.getRepository().flush();
		cs.getIndex().flush();
		new PostIndexScriptRunner(cs.getSetting().getId(), status).runScript();
		out.println("documents " + cs.getActualDocuments() + " (total " + cs.getTotalDocuments() + ", deleted "
			+ cs.getDeletedDocuments() + ")");
	}

	void collect(CollectionService cs, String kind, List<String> ids) throws Exception {
		String id = cs.getSetting().getId();
		MultiDbWatcherRunner.Type type = kind.equals("full") ? MultiDbWatcherRunner.Type.FULL
			: kind.equals("inc") ? MultiDbWatcherRunner.Type.AUTO_INC
			: kind.equals("field") ? MultiDbWatcherRunner.Type.FIELD_UPDATE
			: kind.equals("manual") ? MultiDbWatcherRunner.Type.MANUAL_INC : null;
		// An unknown kind is rejected before any data directory is prepared or any watcher runs.
		if (type == null)
			throw new IllegalArgumentException("collect takes full, inc, field or manual, not " + kind);
		CoreSettingService settings = CoreSettingService.getInstance();
		RepositoryManager.initDataDirs(cs.getBaseDirectory());
		MultiDbWatcherRunner runner = new MultiDbWatcherRunner(id, 1, type, cs.getBaseDirectory());
		DocumentSchema schema = new DocumentSchema(cs.getSetting());
		for (DbWatcherSetting watcher : settings.getDbWatcherSettingList(id)) {
			// Only the manual kind passes the IDs from the command line; the other kinds register
			// each watcher without them.
			if (type == MultiDbWatcherRunner.Type.MANUAL_INC)
				runner.register(watcher, cs.getBaseDirectory(), schema, settings.getDataSourceSettingList(),
					settings.getFilterSettingList(), ids.toArray(new String[ids.size()]));
			else
				runner.register(watcher, cs.getBaseDirectory(), schema, settings.getDataSourceSettingList(),
					settings.getFilterSettingList());
		}
		runner.run();
		// The counts are read back from data/record.properties under the base directory after the
		// run; a missing key prints as null, and a missing file fails the command.
		Properties record = new Properties();
		try (java.io.FileInputStream in = new java.io.FileInputStream(new File(cs.getBaseDirectory(), "data/record.properties"))) {
			record.load(in);
		}
		out.println("collected inserted=" + record.getProperty("inserted") + " modified="
			+ record.getProperty("modified") + " deleted=" + record.getProperty("deleted"));
	}

	void rebuild(CollectionService cs) throws Exception {
		// The repository is rebuilt into the slot not in use, the index is built from it there
		// with the collection's current setting, the collection changes over to that slot and
		// setting, and the host records that setting as applied.
		RepositoryRebuilder rebuilder = new RepositoryRebuilder(cs.getRepository(), cs.getBufferSize());
		rebuilder.rebuild();
		// The slot not in use is the other of 0 and 1: slot 0 gives 1, slot 1 gives 0.
		int other = cs.getSequence() == 0 ? 1 : 0;
		// The setting is fetched afresh from the core settings, and its base directory is set from
		// the running collection so the rebuild lands beside it.
		CollectionSetting setting = CoreSettingService.getInstance().getCollectionSetting(cs.getSetting().getId());
		setting.setBaseDirectory(cs.getSetting().getBaseDirectory());
		RepositoryManager rebuilt = new RepositoryManager(setting, false, cs.getBufferSize(), other);
		try {
			// The index directory is "index1" for slot 1 and "index" for slot 0, the same slot the
			// rebuilt repository was opened on.
			new FullIndexer(setting, cs.getBufferSize(), other == 1 ? "index1" : "index")
				.fullIndex(new DirectSequencialDocumentProvider(rebuilt.getRepositoryService().getRepositoryFile()));
		} finally {
			// The rebuilt repository is closed even when indexing fails, and the change-over below
			// runs only when indexing succeeded.
			rebuilt.close();
		}
		cs.change(0);
		SettingManagerClient.getInstance().migrateCollectionSetting(setting.getId());
		// The slot printed is read after the change, so it names the slot the collection now uses.
		out.println("rebuilt " + rebuilder.getLastDocNumber() + " documents into slot " + cs.getSequence());
	}

	void search(String[] collections, List<String> words) throws Exception {
		Query q = query(words);
		// With one collection the index result goes straight to the repository, with no merge
		// step.
		if (collections.length == 1) {
			CollectionService cs = collection(collections[0]);
			RepositoryReqT req = cs.getIndex().searchIndex(q);
			print(req, cs.getRepository().getDocument(req), null);
			return;
		}
		// Several collections: each gives its best (end + 1) hits, and the broker merge ranker
		// of the order by picks the page among them.
		int start = q.getResultStart(), end = q.getResultEnd();
		// Each collection is asked for results from 0 to end. For "range 10 19" each gives up to
		// 20 hits, the ranker keeps 20, and merged[10] onward are printed.
		q.setResult(0, end);
		OrderBySet[] order = q.getOrderbyFields();
		IMergeRankService ranker = mergeRanker(order, end + 1);
		CollectionService[] cs = new CollectionService[collections.length];
		RepositoryReqT[] req = new RepositoryReqT[collections.length];
		int total = 0;
		for (int c = 0; c < cs.length; c++) {
			cs[c] = collection(collections[c]);
			req[c] = cs[c].getIndex().searchIndex(q);
			total += req[c].getTotalResultCount();
			int[] docs = req[c].getDocumentReq().getDocIDs();
			// Sort data is fetched only when the first order field is a real field other than
			// "weight", the same cases in which mergeRanker picks a data-based ranker.
			byte[][] data = order.length > 0 && order[0].getField() != null
				&& !new String(order[0].getField()).equals("weight")
				? cs[c].getIndex().getSortManager().getSortInfoData(order[0], docs) : null;
			// The collection's index c is stored with each hit, and it later picks the request and
			// repository for that hit.
			ranker.insert(c, docs, req[c].getWeights(), data, 0, docs.length);
		}
		MergeRankElement[] merged = ranker.purgeAndSerialize();
		out.println("hits " + total);
		for (int c = 0; c < cs.length; c++)
			groups(collections[c], req[c].getGroupResults());
		for (int i = start; i < merged.length; i++) {
			MergeRankElement e = merged[i];
			DocumentReq dr = req[e.collPos].getDocumentReq();
			// Each merged hit is fetched alone by reusing its collection's document request with
			// the doc IDs replaced by that one ID and its merged weight.
			dr.setDocIDs(new int[] { e.id });
			Result r = cs[e.collPos].getRepository().getDocument(new RepositoryReqT(q, 1,
				req[e.collPos].getResultCountMethod(), dr, null, new int[] { e.weight }));
			document(collections[e.collPos], r.getResultDocument()[0], dr.getSelectSet());
		}
	}

	static IMergeRankService mergeRanker(OrderBySet[] order, int k) {
		// The same choice SortInfoManager.createRanker makes for one collection.
		if (order.length == 0 || order[0].getField() == null)
			return new SimpleTopKMergeRanker(k);
		if (new String(order[0].getField()).equals("weight"))
			return new WeightMergeRanker(k);
		boolean asc = order[0].getOrder();
		switch (order[0].getOperation()) {
		case OrderBySet.OP_DATA:
			return asc ? new DataAscMergeRanker(k) : new DataDescMergeRanker(k);
		case OrderBySet.OP_WEIGHT_DATA:
			return asc ? new WeightDataAscMergeRanker(k) : new WeightDataDescMergeRanker(k);
		case OrderBySet.OP_DATA_WEIGHT:
			return asc ? new DataAscWeightMergeRanker(k) : new DataDescWeightMergeRanker(k);
		case OrderBySet.OP_WEIGHT_MERGE_DATA:
			return new WeightMergeDataRanker(k);
		case OrderBySet.OP_WEIGHT_ADD_DATA:
			return new WeightAddDataRanker(k);
		default:
			// An unknown operation byte is shown as the char it was written as on the command
			// line.
			throw new IllegalArgumentException("Unknown sort operation : " + (char) order[0].getOperation());
		}
	}

	void keys(CollectionService cs, char[] index, char[] key, int start, int length) throws Exception {
		IndexManager im = cs.getIndex();
		StringBuilder b = new StringBuilder("keys");
		// The key list, the document list and the per-setting document frequencies are all looked
		// up with the same index, key, start and length.
		for (char[] k : im.getIndexKeyList(index, key, start, length))
			b.append(' ').append(k);
		out.println(b);
		IndexKeyDocsResult docs = im.getIndexKeyDocList(index, key, start, length);
		out.println("docs " + docs.getTotalResultSize() + " " + Arrays.toString(docs.getDocIds()));
		for (Object o : cs.getSetting().getKeywordInfoSetting()) {
			char[] df = ((KeywordInfoSettingType) o).getId().toCharArray();
			out.println("df " + new String(df) + " " + im.getKeywordInfoManager(df).get(key));
		}
	}

	void dictionary(CollectionService cs, String kind, List<String> lines) throws Exception {
		// A line is a word, or a word, a tab and its value (a field, a tab and a word for
		// field stopwords).
		List<String[]> entries = new ArrayList<String[]>();
		// Blank lines are skipped, and the split limit of 2 keeps later tabs in the value:
		// "a\tb\tc" gives the word "a" and the value "b\tc".
		for (String l : lines)
			if (!l.trim().isEmpty())
				entries.add(l.split("\t", 2));
		// Each kind builds a new dictionary from all entries and hands it to the collection's
		// replace call for that kind.
		if (kind.equals("stopword")) {
			StopwordDictionary dic = new StopwordDictionary(1);
			for (String[] e : entries)
				dic.add(e[0]);
			cs.getStopword().replace(dic);
		} else if (kind.equals("bannedword")) {
			BannedWordDictionary dic = new BannedWordDictionary(1);
			for (String[] e : entries)
				dic.add(e[0]);
			cs.getBannedWord().replace(dic);
		} else if (kind.equals("fieldstopword")) {
			List<String> fields = new ArrayList<String>();
			List<StopwordDictionary> dics = new ArrayList<StopwordDictionary>();
			// Field stopwords are grouped by field in the order fields first appear, one
			// dictionary per field, and the field stopword manager is reloaded after the replace.
			for (String[] e : entries) {
				int i = fields.indexOf(e[0]);
				if (i < 0) {
					fields.add(e[0]);
					dics.add(new StopwordDictionary(1));
					i = fields.size() - 1;
				}
				dics.get(i).add(value(e));
			}
			cs.getFieldStopword().replace(fields.toArray(new String[fields.size()]),
				dics.toArray(new StopwordDictionary[dics.size()]));
			cs.reloadfieldStopwordManager();
		} else if (kind.endsWith("synonym")) {
			SynonymDictionary dic = new SynonymDictionary(1);
			for (String[] e : entries)
				dic.put(e[0], value(e));
			if (kind.equals("synonym"))
				cs.getSynonym().replaceSysDic(dic);
			else
				cs.getSynonym().replaceUserDic(dic);
		} else if (kind.endsWith("recommend")) {
			RecommendDictionary dic = new RecommendDictionary(1);
			for (String[] e : entries)
				dic.put(e[0], value(e));
			if (kind.equals("recommend"))
				cs.getRecommend().replaceSysDic(dic);
			else
				cs.getRecommend().replaceUserDic(dic);
		} else if (kind.equals("redirect")) {
			RedirectDictionary dic = new RedirectDictionary(1);
			for (String[] e : entries)
				dic.put(e[0], value(e));
			cs.getRedirect().replace(dic);
		} else if (kind.equals("keywordshop")) {
			KeywordShopDictionary dic = new KeywordShopDictionary(1);
			for (String[] e : entries)
				dic.put(e[0], value(e));
			cs.getKeywordshop().replace(dic);
		} else {
			throw new IllegalArgumentException("Unknown dictionary : " + kind);
		}
		// The count is that of non-blank lines, with repeats counted.
		out.println("dictionary " + kind + " " + entries.size() + " entries");
	}

	void lookup(CollectionService cs, String kind, String word) {
		// The lookups the request layer makes with a query's word: a redirect URL (only inside its
		// dates), a recommendation (the user's entry first) and a keyword shop entry.
		CharVector found = new CharVector();
		KeywordShopEntry entry = new KeywordShopEntry();
		boolean hit;
		if (kind.equals("redirect"))
			hit = cs.getRedirect().get(word, found);
		else if (kind.equals("recommend"))
			hit = cs.getRecommend().get(word, found);
		else if (kind.equals("keywordshop"))
			hit = cs.getKeywordshop().find(word, entry);
		else
			throw new IllegalArgumentException("lookup takes redirect, recommend or keywordshop, not " + kind);
		// A keyword shop hit prints the entry's value; the other kinds print the text the lookup
		// filled into the vector.
		out.println(!hit ? "not found" : "found " + (kind.equals("keywordshop") ? entry.getValue() : found));
	}

	static String value(String[] entry) {
		// A line with no tab fails the whole dictionary command, naming its word.
		if (entry.length < 2)
			throw new IllegalArgumentException("A tab and a value must follow : " + entry[0]);
		return entry[1];
	}

	/** Builds a query from clause words (see HELP). */
	static Query query(List<String> w) {
		Query q = new Query();
		List<SelectSet> select = new ArrayList<SelectSet>();
		List<WhereSet> where = new ArrayList<WhereSet>();
		List<FilterSet> filter = new ArrayList<FilterSet>();
		List<GroupBySet> group = new ArrayList<GroupBySet>();
		List<OrderBySet> order = new ArrayList<OrderBySet>();
		int i = 0;
		while (i < w.size()) {
			String clause = w.get(i++);
			if (clause.equals("select")) {
				// A select item is FIELD[:option][/size]: "TITLE:hl/200" gives the field TITLE,
				// the highlight option and a summary size of 200. Any other option word falls back
				// to OPTION_BASE.
				for (String f : arg(w, i++).split(",")) {
					String[] p = f.split("/", 2);
					String[] o = p[0].split(":", 2);
					String opt = o.length > 1 ? o[1] : "";
					byte option = opt.equals("hl") ? SelectSet.OPTION_HIGHLIGHT : opt.equals("sum") ? SelectSet.OPTION_SUMMARY
						: opt.equals("both") ? (byte) (SelectSet.OPTION_HIGHLIGHT | SelectSet.OPTION_SUMMARY)
						: opt.equals("syn") ? (byte) (SelectSet.OPTION_HIGHLIGHT | SelectSet.OPTION_SYNONYM_HIGHLIGHT)
						: SelectSet.OPTION_BASE;
					select.add(new SelectSet(o[0].toCharArray(), option,
						p.length > 1 ? Integer.parseInt(p[1]) : SelectSet.DEFAULT_SUMMARY_SIZE));
				}
			} else if (clause.equals("where")) {
				// Where words are taken one by one until the end of the line or the next clause
				// word.
				while (i < w.size() && !Arrays.asList(CLAUSES).contains(w.get(i)))
					where.add(operand(w.get(i++)));
			} else if (clause.equals("filter")) {
				String field = arg(w, i++);
				String[] ops = arg(w, i++).split("\\+");
				int op = Arrays.asList(FILTER_OPS).indexOf(ops[0]) + 1;
				if (op == 0)
					throw new IllegalArgumentException("Unknown filter operation : " + ops[0]);
				// Flags after "+" are OR-ed into the code, and an unknown flag adds nothing.
				for (int k = 1; k < ops.length; k++)
					op |= ops[k].equals("adjust") ? FilterSet.OP_WEIGHT_ADJUST : ops[k].equals("all")
						? FilterSet.OP_CONDITION_ALL : 0;
				// The limit of -1 keeps empty keywords: "a,," gives three keywords, "a", "" and
				// "".
				char[][] keywords = chars(arg(w, i++).split(",", -1));
				// A weight is taken only when the next word is an integer; otherwise that word is
				// read as the next clause.
				int weight = i < w.size() && w.get(i).matches("-?\\d+") ? Integer.parseInt(w.get(i++)) : 0;
				filter.add(new FilterSet((byte) op, field.toCharArray(), keywords, weight));
			} else if (clause.equals("group")) {
				String id = arg(w, i++);
				String[] ops = arg(w, i++).split("\\+");
				byte[] b = new byte[ops.length];
				for (int k = 0; k < ops.length; k++)
					b[k] = ops[k].equals("count") ? GroupBySet.OP_MATCH_COUNT : ops[k].equals("range")
						? GroupBySet.OP_RANGE_COUNT : ops[k].equals("byname") ? GroupBySet.OP_ORDER_NAME
						: ops[k].equals("bycount") ? GroupBySet.OP_ORDER_COUNT : GroupBySet.OP_NONE;
				char[][] argument = new char[0][];
				// At most one argument word is taken, and only when it is neither "only" nor a
				// clause word.
				if (i < w.size() && !w.get(i).equals("only") && !Arrays.asList(CLAUSES).contains(w.get(i)))
					argument = new char[][] { w.get(i++).toCharArray() };
				char[] only = null;
				if (i < w.size() && w.get(i).equals("only")) {
					only = arg(w, i + 1).toCharArray();
					i += 2;
				}
				group.add(new GroupBySet(id.toCharArray(), b, argument, only));
			} else if (clause.equals("order")) {
				// An order takes three words: only an exact "asc" sorts ascending, and the first
				// char of the third word is the operation byte.
				order.add(new OrderBySet(arg(w, i).toCharArray(), arg(w, i + 1).equals("asc"),
					(byte) arg(w, i + 2).charAt(0)));
				i += 3;
			} else if (clause.equals("range")) {
				q.setResult(Integer.parseInt(arg(w, i)), Integer.parseInt(arg(w, i + 1)));
				i += 2;
			} else if (clause.equals("cutoff")) {
				q.setResultCutOffSize(Integer.parseInt(arg(w, i++)));
			} else if (clause.equals("option")) {
				// The option value is built from this clause's words alone, and unknown words add
				// nothing.
				int option = 0;
				for (String o : arg(w, i++).split(","))
					option |= o.equals("syn") ? Query.SYNONYM_EXTEND : o.equals("stop") ? Query.STOPWORD_EXTEND
						: o.equals("percent") ? Query.USE_PERCENTAGE : o.equals("banned") ? Query.BANNED_WORD_EXTEND
						: o.equals("exact") ? Query.PHRASE_EXACT : 0;
				q.setSearchOption(option);
			} else if (clause.equals("value")) {
				q.setValue(arg(w, i), arg(w, i + 1));
				i += 2;
			} else {
				throw new IllegalArgumentException("Unknown clause : " + clause);
			}
		}
		// With no select clause, the ID field alone is returned.
		if (select.isEmpty())
			select.add(new SelectSet("ID".toCharArray()));
		// Every part is set, even as an empty array, so the query never carries a part left unset
		// here.
		q.setSelect(select.toArray(new SelectSet[select.size()]));
		q.setWhere(where.toArray(new WhereSet[where.size()]));
		q.setFilter(filter.toArray(new FilterSet[filter.size()]));
		q.setGroupBy(group.toArray(new GroupBySet[group.size()]));
		q.setOrderby(order.toArray(new OrderBySet[order.size()]));
		return q;
	}

	/** One where word: an operator or an operand (see HELP). */
	public static WhereSet operand(String word) {
		// Operators match only the exact words shown, so "and" is read as an operand and fails for
		// lack of colons.
		if (word.equals("("))
			return new WhereSet(WhereSet.OP_BRACE_OPEN);
		if (word.equals(")"))
			return new WhereSet(WhereSet.OP_BRACE_CLOSE);
		if (word.equals("AND"))
			return new WhereSet(WhereSet.OP_AND);
		if (word.equals("OR"))
			return new WhereSet(WhereSet.OP_OR);
		if (word.equals("NOT"))
			return new WhereSet(WhereSet.OP_NOT);
		// The limit of 3 keeps further colons in the keywords: "TITLE:all:a:b" searches for "a:b".
		String[] p = word.split(":", 3);
		if (p.length < 3)
			throw new IllegalArgumentException("A where operand is <INDEX>:all|any|semi:<keywords> : " + word);
		// The method is chosen by prefix, so "all+syn" matches HAS_ALL and the suffix then adds
		// SYNONYM_EXTEND.
		byte method = p[1].startsWith("all") ? WhereSet.HAS_ALL : p[1].startsWith("any") ? WhereSet.HAS_ANY
			: p[1].startsWith("semi") ? WhereSet.SEMI_HAS_ANY : 0;
		if (method == 0)
			throw new IllegalArgumentException("Unknown match method : " + p[1]);
		if (p[1].endsWith("+syn"))
			method |= WhereSet.SYNONYM_EXTEND;
		String[] kws = p[2].split(",");
		char[][] keywords = new char[kws.length][];
		int[] weights = new int[kws.length];
		for (int i = 0; i < kws.length; i++) {
			// A weight follows the first '^': "car^3" gives "car" with weight 3, and a keyword
			// with no '^' gets -1.
			int c = kws[i].indexOf('^');
			keywords[i] = (c < 0 ? kws[i] : kws[i].substring(0, c)).toCharArray();
			weights[i] = c < 0 ? -1 : Integer.parseInt(kws[i].substring(c + 1));
		}
		return new WhereSet(p[0].toCharArray(), method, keywords, weights);
	}

	void print(RepositoryReqT req, Result result, String collection) {
		// The count is labelled exact only for COUNT_EXACT; any other count method is shown as
		// estimated.
		out.println("hits " + result.getTotalResultSize()
			+ (req.getResultCountMethod() == RepositoryReqT.COUNT_EXACT ? " exact" : " estimated"));
		groups(collection, result.getGroupResult());
		for (char[][] d : result.getResultDocument())
			document(collection, d, req.getDocumentReq().getSelectSet());
	}

	void groups(String collection, GroupResult[] groups) {
		if (groups == null)
			return;
		for (GroupResult g : groups) {
			// A null collection means a single-collection answer, so no collection name is put in
			// the label.
			StringBuilder b = new StringBuilder("group" + (collection == null ? "" : " " + collection) + ":");
			for (int i = 0; i < g.groupResultSize(); i++)
				b.append(' ').append(new String(g.getIds()[i]).trim()).append('=').append(g.getIntValues()[i]);
			out.println(b);
		}
	}

	void document(String collection, char[][] fields, SelectSet[] select) {
		StringBuilder b = new StringBuilder(collection == null ? "doc" : "doc " + collection);
		for (int i = 0; i < fields.length; i++)
			b.append(i == 0 ? " " : " | ").append(select[i].getField()).append('=').append(fields[i]);
		out.println(b);
	}

	static char[][] chars(String[] s) {
		char[][] c = new char[s.length][];
		for (int i = 0; i < s.length; i++)
			c[i] = s[i].toCharArray();
		return c;
	}

	CollectionService collection(List<String> w, int i) {
		return collection(arg(w, i));
	}

	CollectionService collection(String id) {
		CollectionService cs = CoreService.getInstance().getCollectionService(id);
		// An unknown collection ID becomes an IllegalArgumentException, which command prints as an
		// error line.
		if (cs == null)
			throw new IllegalArgumentException("No collection " + id + " on this server");
		return cs;
	}

	static String arg(List<String> w, int i) {
		// The message shows the whole command, since the missing word's position alone would not
		// say which argument is wanted.
		if (i >= w.size())
			throw new IllegalArgumentException("A word is missing after : " + String.join(" ", w));
		return w.get(i);
	}

	/** Splits a line at blanks; double quotes keep blanks inside one word. */
	static List<String> words(String line) {
		List<String> w = new ArrayList<String>();
		StringBuilder b = null;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			// A quote toggles quoting and also starts a word, so "" gives an empty word. The line
			// a "b c" d gives a, "b c" and d, and x"y z" gives "xy z".
			if (c == '"') {
				quoted = !quoted;
				if (b == null)
					b = new StringBuilder();
			} else if (Character.isWhitespace(c) && !quoted) {
				if (b != null)
					w.add(b.toString());
				b = null;
			} else {
				if (b == null)
					b = new StringBuilder();
				b.append(c);
			}
		}
		// The last word is added at the end of the line, and a quote left open keeps the rest of
		// the line in one word.
		if (b != null)
			w.add(b.toString());
		return w;
	}
}
