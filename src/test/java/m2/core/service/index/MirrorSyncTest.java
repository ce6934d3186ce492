/*
 * Runs a master and a mirror over the same sample setting, and checks that after each sync round
 * the mirror answers queries exactly as the master does. sync() has the master write its changes,
 * synchronizes the master's own index, and copies the resulting files into the mirror's folder. It
 * then applies them to the mirror's repository and then its index. both() runs a query on each
 * side and asserts that the ids and first group count agree.
 */
package m2.core.service.index;

import static m2.core.service.index.SampleIndex.doc;
import static m2.core.service.index.SampleIndex.filter;
import static m2.core.service.index.SampleIndex.group;
import static m2.core.service.index.SampleIndex.order;
import static m2.core.service.index.SampleIndex.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.context.database.entity.CollectionStatus;
import m2.context.msg.protocol.query.FilterSet;
import m2.context.msg.protocol.query.GroupBySet;
import m2.context.msg.protocol.query.OrderBySet;
import m2.context.msg.protocol.query.Query;
import m2.context.msg.protocol.repository.RepositoryReqT;
import m2.core.service.repository.RepositoryManager;

/**
 * A mirror kept up to date from the master's sync file: the master writes what changed since its
 * index was last synchronized, the mirror applies it to its repository and its index.
 */
public class MirrorSyncTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SampleIndex master;
	private SampleIndex mirror;

	@After
	public void tearDown() throws Exception {
		if (mirror != null)
			mirror.close();
		if (master != null)
			master.close();
	}

	/** one round: the sync file is built before the master's own index sync */
	private void sync() throws Exception {
		// Once the master's index is synchronized there is nothing left to write, as the final
		// assertNull shows, so the file must be written first.
		String name = new MirrorSyncInfoBuilder(master.cs, master.repository, master.index).write();
		new LocalIndexSynchronizer(master.repository, master.index).synchronize(new CollectionStatus("sample"));
		// Every file whose name starts with the returned name is copied, replacing any left from
		// an earlier round.
		for (File f : master.base.listFiles())
			if (f.getName().startsWith(name))
				Files.copy(f.toPath(), new File(mirror.base, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		mirror.repository.getRepositoryService().updateMirrorRepository(new MirrorSyncInfoFile(mirror.cs, false));
		new MirrorIndexSynchronizer(new MirrorSyncInfoFile(mirror.cs, false), mirror.index)
				.synchronize(new CollectionStatus("sample"));
	}

	private String both(Query q) throws Exception {
		RepositoryReqT r = mirror.index.searchIndex(q);
		String groups = "";
		// Present only when the query groups: the first group's first id, trimmed, then its count.
		if (r.getGroupResults().length > 0)
			groups = " " + new String(r.getGroupResults()[0].getIds()[0]).trim() + r.getGroupResults()[0].getIntValues()[0];
		assertEquals(master.ids(master.index.searchIndex(q)) + groups, mirror.ids(r) + groups);
		return mirror.ids(r) + groups;
	}

	@Test
	public void mirrorFollowsTheMaster() throws Exception {
		master = new SampleIndex(tmp);
		master.buildRepository(SampleIndex.DOCS);
		// No full index here, so the first sync round carries all the sample documents to both
		// indexes.
		master.openIndex(true);
		mirror = new SampleIndex(master, tmp.newFolder("mirror"));
		mirror.repository = new RepositoryManager(mirror.cs, true, 1 << 20, 0);
		mirror.openIndex(true);

		sync();
		assertEquals("d5 d1 d0", both(query("TEXT:all:apple")));

		// Inserts d8 Apple tart, sets d5's price to 99 and deletes d0, so apple then matches d8 d5
		// d1 and the last document id becomes 9.
		master.write("insert", "w1_ai.UTF-8", doc("ID", "d8", "TITLE", "Apple tart", "CATEGORY", "FOOD", "PRICE", "2500"));
		master.write("update", "w1_fu.UTF-8", doc("ID", "d5", "PRICE", "99"));
		master.write("delete", "w1_ad.UTF-8", "d0\n");
		master.repository.updateRepository(new CollectionStatus("sample"));
		sync();
		assertEquals(9, mirror.index.getLastDocumentId());
		assertEquals("d8 d5 d1", both(query("TEXT:all:apple")));
		Query q = query("TEXT:all:apple");
		q.setFilter(new FilterSet[] { filter(FilterSet.OP_RANGE, "PRICE", "0", "100") });
		// Only d5, at price 99, falls in the range 0 to 100.
		assertEquals("d5", both(q));
		// the updated document keeps its other group, filter and sort values
		q = query("TEXT:all:apple");
		q.setFilter(new FilterSet[] { filter(FilterSet.OP_MATCH, "CATEGORY", "DRINK") });
		q.setOrderby(new OrderBySet[] { order("DATE_PRICE", true, (char) OrderBySet.OP_DATA) });
		q.setGroupBy(new GroupBySet[] { group("CATEGORY", null, null) });
		// DRINK2 is group DRINK with count 2. The update changed only PRICE, so d5 keeps its
		// category and date.
		assertEquals("d5 d1 DRINK2", both(q));
		// The mirror's repository holds the new price.
		assertEquals("99", new String(mirror.repository.getDocument("d5", new String[] { "PRICE" })[0]).trim());

		// nothing changed since
		assertNull(new MirrorSyncInfoBuilder(master.cs, master.repository, master.index).write());
	}
}
