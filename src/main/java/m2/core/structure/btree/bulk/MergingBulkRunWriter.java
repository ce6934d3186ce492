/*
 * Writes one merged sorted run into a fixed region of a shared file, block by block, reusing block
 * numbers from a free list before appending new blocks past the region. Bytes pass through one
 * block-sized buffer. Each time the buffer is full, writeBuffer places it in the next chosen block
 * and records which run position that block holds. writeEntry writes each entry's key and lets the
 * subclass merge the readers' values. finish must come last: it stores the entry count in the
 * first run block, reorders blocks so run position i lands in block i of the region, and truncates
 * the file after the last one.
 */
package m2.core.structure.btree.bulk;

import aiur.forge.io.VirtualRandomAccessFile;
import aiur.forge.util.ArrayUtil;
import aiur.forge.util.vector.VectorWriter;
import aiur.nexus.common.NxException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class MergingBulkRunWriter
	implements
		VectorWriter,
		InFileBulkRunMerger {
	private VirtualRandomAccessFile	file;
	private int						blockSize;
	/**
	 * Absolute block numbers as Integer objects that may be overwritten. They are taken from the
	 * head, and once the list is empty new blocks are appended after the region.
	 */
	private List					free;
	private long					fileStartOffset;
	private long					fileEndOffset;
	/**
	 * Block index of the region start; nBlock counts the region's blocks and grows by one for each
	 * appended block, and both maps below are indexed relative to startBlock.
	 */
	private int						startBlock;
	private int						nBlock;
	private int						nEntry;

	private ByteBuffer				buffer;
	/**
	 * Bytes still free in the current buffer, kept equal to buffer.remaining().
	 */
	private int						count;
	/**
	 * runToSequence maps a run position to the relative block that holds it, and sequenceToRun is
	 * the reverse; -1 marks a block holding no part of this run.
	 */
	private int[]					runToSequence;
	private int[]					sequenceToRun;
	private int						nowRun;

	/**
	 * start must be a multiple of blockSize, since block numbers are turned back into offsets by
	 * multiplying. For start 8192, end 32768 and blockSize 4096, the region is blocks 2 to 7, six
	 * blocks.
	 */
	public void init(
			final VirtualRandomAccessFile file,
			final long start,
			final long end,
			final int blockSize,
			final List free) {
		this.file = file;
		this.blockSize = blockSize;
		this.fileStartOffset = start;
		this.fileEndOffset = end;
		this.free = free;
		assert (end - start) % blockSize == 0
				: start + "," + end + "," + blockSize;
		this.startBlock = (int) (start / blockSize);
		this.nBlock = (int) ((end - start) / blockSize);
		this.runToSequence = new int[nBlock];
		this.sequenceToRun = new int[nBlock];
		for (int i = 0; i < nBlock; i++) {
			runToSequence[i] = -1;
			sequenceToRun[i] = -1;
		}

		this.nowRun = 0;
		this.nEntry = 0;
		this.buffer = ByteBuffer.allocate(blockSize);
		this.count = blockSize;
		// reserve room for the run header in the first block
		buffer.position(BulkRunHeader.HEADER_SIZE);
		count -= BulkRunHeader.HEADER_SIZE;
	}

	/**
	 * Bytes flushed so far as whole blocks; data still in the buffer is not counted.
	 */
	public long wrote() {
		return (long) nowRun * (long) blockSize;
	}

	/**
	 * Only readers[0]'s current key is written; after the subclass writes the merged body, every
	 * one of the readerCount readers is advanced with done(). nEntry rises only when no
	 * IOException was thrown.
	 */
	public void writeEntry(final int readerCount, final BulkRunReader[] readers)
			throws NxException {
		try {
			BulkRunHeader.writeKey(this, readers[0].getCurrentKey());
			mergeAndWrite(readerCount, readers);
			for (int i = 0; i < readerCount; i++)
				readers[i].done();
		} catch (IOException e) {
			throw new NxException(MergingBulkRunWriter.class.getSimpleName(),
					"[ERROR] write entry",
					"Cannot write entry : " + file.getPrefixName() + ", "
					+ nEntry
					+ "th entry.", e);
		}
		nEntry++;
	}

	protected abstract void mergeAndWrite(int readerCount,
			BulkRunReader[] readers) throws IOException;

	@Override
	public void writeByte(final byte b) throws IOException {
		if (count <= 0) {
			writeBuffer();
		}
		buffer.put(b);
		count--;
	}

	@Override
	public void write(final int x) throws IOException {
		assert x >= Byte.MIN_VALUE && x < 256 : x;
		if (count <= 0) {
			writeBuffer();
		}
		buffer.put((byte) x);
		count--;
	}

	/**
	 * Writes 7-bit groups, lowest first, with the high bit set only on the last byte. For 300: c =
	 * 44, y = 2, so the bytes are 0x2C then 0x82.
	 */
	@Override
	public void writeVbInt(final int x) throws IOException {
		assert x >= 0 : x;
		int y, c;
		c = x & 0x7f;
		y = x >>> 7;
		while (y > 0) {
			write(c);
			c = y & 0x7f;
			y = y >>> 7;
		}
		write(c | 0x80);
	}

	@Override
	public void writeVbLong(final long x) throws IOException {
		assert x >= 0L : x;
		long y;
		int c;
		c = (int) (x & 0x7f);
		y = x >>> 7;
		while (y > 0) {
			write(c);
			c = (int) (y & 0x7f);
			y = y >>> 7;
		}
		write(c | 0x80);
	}

	@Override
	public void writeInt(final int value) throws IOException {
		write((value & 0xff000000) >>> 24);
		write((value & 0x00ff0000) >>> 16);
		write((value & 0x0000ff00) >>> 8);
		write((value & 0x000000ff) >>> 0);
	}

	@Override
	public void writeLong(final long value) throws IOException {
		write((int) ((value & 0xff00000000000000L) >>> 56));
		write((int) ((value & 0x00ff000000000000L) >>> 48));
		write((int) ((value & 0x0000ff0000000000L) >>> 40));
		write((int) ((value & 0x000000ff00000000L) >>> 32));
		write((int) ((value & 0x00000000ff000000L) >>> 24));
		write((int) ((value & 0x0000000000ff0000L) >>> 16));
		write((int) ((value & 0x000000000000ff00L) >>> 8));
		write((int) ((value & 0x00000000000000ffL) >>> 0));
	}

	/**
	 * Writes a presence byte (1, or 0 for null), then the length as a varint, then each char as
	 * two bytes, high byte first.
	 */
	@Override
	public void writeString(final String value) throws IOException {
		if (value != null) {
			write(1);
			final int length = value.length();
			writeVbInt(length);
			for (int i = 0; i < length; i++) {
				final char c = value.charAt(i);
				write((c & 0xff00) >>> 8);
				write((c & 0x00ff) >>> 0);
			}
		} else {
			write(0);
		}
	}

	@Override
	public void write(final byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Copies in chunks no larger than the space left and flushes only when the buffer is already
	 * full. So a block that ends exactly full stays buffered until the next byte or finish.
	 */
	@Override
	public void write(final byte[] b, final int offset, final int length)
			throws IOException {
		int left = length;
		int pos = offset;
		while (left > 0) {
			if (count <= 0)
				writeBuffer();

			final int size = left > count ? count : left;
			buffer.put(b, pos, size);
			pos += size;
			left -= size;
			count -= size;
		}
	}

	private void writeBuffer() throws IOException {
		assert buffer.remaining() == count
				: buffer.remaining() + "," + count;
		// The limit is reset to capacity so the whole block is written even when only partly
		// filled, as with the last block.
		buffer.flip();
		buffer.limit(buffer.capacity());
		int blockNum;
		// With no free block left, the run grows past the region's last block, and both maps gain
		// a slot for it.
		if (free.size() <= 0) {
			runToSequence = ArrayUtil.reallocIncrease(runToSequence, 1);
			sequenceToRun = ArrayUtil.reallocIncrease(sequenceToRun, 1);
			blockNum = startBlock + nBlock;
			nBlock++;
		} else {
			blockNum = ((Integer) free.remove(0)).intValue();
		}
		// Both directions are recorded so that permute can later move this block to relative
		// position nowRun.
		runToSequence[nowRun] = blockNum - startBlock;
		sequenceToRun[blockNum - startBlock] = nowRun;
		nowRun++;
		file.position((long) blockNum * blockSize);
		file.write(buffer);
		buffer.clear();
		count = buffer.capacity();
	}

	/**
	 * writeBuffer runs unconditionally, so at least one block, holding the header room reserved by
	 * init, is always written and runToSequence[0] is set.
	 */
	@Override
	public final void finish() throws NxException {
		try {
			writeBuffer();
			buffer.clear();
			// Only the header's own bytes are written, at the start of the block holding run 0,
			// filling the room reserved in init.
			BulkRunHeader.writeHeader(buffer, nEntry);
			buffer.flip();
			final int blockNum = runToSequence[0];
			file.position((long) (startBlock + blockNum) * blockSize);
			file.write(buffer);
			// After permute, the run fills the first nowRun blocks of the region, so everything
			// after them is cut off. reduce is the share of the original region freed.
			permute();
			final long endOffset = (long) (startBlock + nowRun)
					* (long) blockSize;
			file.truncate(endOffset);
			System.out.println("merging-result : start = " + fileStartOffset
					+ ", size = " + (endOffset - fileStartOffset)
					+ ", reduce = "
					+ ((double) (fileEndOffset - endOffset) / (double) (fileEndOffset - fileStartOffset)));
		} catch (IOException e) {
			throw new NxException(MergingBulkRunWriter.class.getSimpleName(),
					"[ERROR] close MergingBulkRunWriter",
					"An Exception is occurred during closing MergingBulkRunWriter : "
					+ file.getPrefixName(), e);
		}
	}

	// moves every written block to the position given by its run order
	private void permute() throws IOException {
		// Follows each cycle of the mapping with two buffers, reading a block's old contents
		// before the incoming block overwrites it. Example: blocks 0, 1 and 2 hold runs 2, 0 and
		// 1. Block 0 is read and marked empty, then written to 2 after 2's contents are saved.
		// Those go to 1, and 1's go to the empty block 0, ending the cycle.
		ByteBuffer b1 = buffer;
		ByteBuffer b2 = ByteBuffer.allocate(blockSize);
		for (int i = 0; i < nBlock; i++) {
			final int block = sequenceToRun[i];
			// Skips blocks holding no run data and blocks already in place, including those placed
			// earlier in a cycle.
			if (block == -1 || block == i)
				continue;
			b1.clear();
			file.position((long) (startBlock + i) * blockSize);
			file.read(b1);
			b1.flip();
			// Marking the start empty makes the cycle stop when it comes back here.
			sequenceToRun[i] = -1;
			int j = block;
			while (true) {
				int k = sequenceToRun[j];
				if (k == -1) {
					file.position((long) (startBlock + j) * blockSize);
					file.write(b1);
					sequenceToRun[j] = j;
					break;
				} else {
					b2.clear();
					file.position((long) (startBlock + j) * blockSize);
					file.read(b2);
					b2.flip();
					file.position((long) (startBlock + j) * blockSize);
					file.write(b1);
					sequenceToRun[j] = j;
					j = k;

					ByteBuffer tmp = b1;
					b1 = b2;
					b2 = tmp;
				}
			}
		}
	}
}
