/*
 * Checks where a collection is held, mirrored and searched, and how source collections map to
 * destinations. The site is seen first from server main and then from server mirror. Each test
 * opens a fresh test home, and the local server comes from the m2s.server property. Every change
 * to that property is followed by a reload before the new view is queried. tearDown clears the
 * property and reloads, so the next test starts as main again.
 */
package m2.core.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.nexus.common.NxException;
import aiur.nexus.msg.GlobalIdentifier;
import aiur.nexus.network.NetworkManager;

/**
 * Which server holds a collection, where it lives, where it is searched, and collection mapping,
 * on the sample site (servers main and mirror, collection sample on main mirrored by mirror).
 */
public class CollectionDestinationFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final GlobalIdentifier MAIN = new GlobalIdentifier("1", "1");
	private static final GlobalIdentifier MIRROR = new GlobalIdentifier("1", "2");

	private File home;

	@Before
	public void setUp() throws Exception {
		home = TestHome.open(tmp);
	}

	@After
	public void tearDown() {
		System.clearProperty("m2s.server");
		CollectionDestinationFactory.reload();
	}

	@Test
	public void destinations() throws Exception {
		assertEquals(MAIN, NetworkManager.getInstance().getMyGid());
		assertEquals(MAIN, CollectionDestinationFactory.getCollectionGid("sample"));
		// sample lives on both servers, holder first.
		assertArrayEquals(new GlobalIdentifier[] { MAIN, MIRROR }, CollectionDestinationFactory.getCollectionResidence("sample"));
		assertEquals(MAIN, CollectionDestinationFactory.getSearchCollectionGid("sample", "main"));
		assertFalse(CollectionDestinationFactory.isNoRepositoryMirror("sample", "main"));
		try {
			// An unknown collection name must raise NxException rather than return a value.
			CollectionDestinationFactory.getCollectionGid("none");
			fail("no such collection");
		} catch (NxException expected) {
		}

		// The same site seen from the mirror: searched there.
		System.setProperty("m2s.server", "mirror");
		CollectionDestinationFactory.reload();
		assertEquals(MIRROR, NetworkManager.getInstance().getMyGid());
		assertEquals(MIRROR, CollectionDestinationFactory.getSearchCollectionGid("sample", "mirror"));
		// Switching the local server changes only where sample is searched; its holder is still
		// main.
		assertEquals(MAIN, CollectionDestinationFactory.getCollectionGid("sample"));
	}

	@Test
	public void mapping() throws Exception {
		File other = new File(home, "setting/other/collectionSetting.xml");
		other.getParentFile().mkdirs();
		// other is held by mirror, so from main only sample is a destination that counts.
		Files.write(other.toPath(), "<collectionSetting><id>other</id><server>mirror</server></collectionSetting>".getBytes());
		File mapping = new File(home, "setting/collectionMappingSetting.xml");
		Files.write(mapping.toPath(), ("<collectionMappingSetting><useMapping>true</useMapping>"
				+ "<srcCollection><id>web</id><destCollection><id>other</id></destCollection>"
				+ "<destCollection><id>sample</id></destCollection></srcCollection>"
				+ "</collectionMappingSetting>").getBytes());
		CollectionMappingFactory f = CollectionMappingFactory.getInstance();
		f.reload();
		// Only the destination held by this server counts.
		assertEquals("sample", f.getDestination("web"));
		// sample is only a destination, not a mapping source, so it maps to nothing.
		assertNull(f.getDestination("sample"));

		System.setProperty("m2s.server", "mirror");
		f.reload();
		// From mirror the same mapping resolves web to other, the destination held there.
		assertEquals("other", f.getDestination("web"));
		assertTrue(mapping.delete());
	}
}
