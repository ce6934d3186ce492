/*
 * Checks three small file-backed helpers of a collection directory, each against a temporary
 * folder. The first is the .sequence file, which flips between slots 0 and 1 and detects a change
 * made by another instance. The second is the lock, which can be taken only once until it is
 * released. The third is the one-byte dirty status file.
 */
package m2.core.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.nexus.common.NxException;

/**
 * The flag files of a collection directory: the slot sequence, the lock and the dirty status.
 */
public class CollectionFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sequence() throws Exception {
		String base = tmp.getRoot() + "/sample";
		CollectionSequence s = new CollectionSequence(base, false);
		assertEquals(0, s.getStatus());
		s.change();
		assertEquals(1, s.getStatus());
		// The file starts with the new status on its own line, followed by content that begins
		// with a bracket.
		assertTrue(new String(Files.readAllBytes(new File(base, ".sequence").toPath())).startsWith("1\n["));

		CollectionSequence other = new CollectionSequence(base, false);
		assertEquals(1, other.getStatus());
		other.change();
		try {
			// s still holds the state it read before other's change, so its change is refused with
			// NxException.
			s.change();
			fail("the file was changed by another instance");
		} catch (NxException expected) {
		}
		// other's change flipped the status back to 0, as a fresh reader sees.
		assertEquals(0, new CollectionSequence(base, false).getStatus());
		other.change();
		// Opened with true, the reader gets 0 even though other's second change left 1 in the
		// file.
		assertEquals(0, new CollectionSequence(base, true).getStatus());
	}

	@Test
	public void lock() throws Exception {
		CollectionLock lock = new CollectionLock(tmp.getRoot().getPath());
		assertTrue(lock.lock());
		assertFalse(lock.lock());
		assertTrue(lock.unlock());
		assertFalse(lock.unlock());
		assertTrue(lock.lock());
	}

	@Test
	public void dirty() throws Exception {
		File f = new File(tmp.getRoot(), "dirty.status");
		DirtyCheckFile d = new DirtyCheckFile(f);
		// No file yet counts as clean.
		assertFalse(d.isDirty());
		d.toDirty();
		assertArrayEquals(new byte[] { 0x33 }, Files.readAllBytes(f.toPath()));
		assertTrue(new DirtyCheckFile(f).isDirty());
		d.toClean();
		assertArrayEquals(new byte[] { (byte) 0x95 }, Files.readAllBytes(f.toPath()));
		assertFalse(new DirtyCheckFile(f).isDirty());
		// A byte other than the clean marker, here 1, reads as dirty.
		Files.write(f.toPath(), new byte[] { 1 });
		assertTrue(new DirtyCheckFile(f).isDirty());
	}
}
