/*
 * Keeps two parallel in-memory arrays, record end times and byte offsets, for the timestamp data
 * file, and persists them through the StorableStructure load and store hooks as a count followed
 * by pairs of longs. Lookups by time use binary search, which relies on dates being added in
 * nondecreasing order.
 */
package m2.core.repository.timestamp;

import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import m2.core.structure.StorableStructure;

public class RepositoryTimestampIndex extends StorableStructure {
	private static final int INITIAL_SIZE = 256;
	private int nIndex;
	private long[] updateDate;
	private long[] filePosition;

	public RepositoryTimestampIndex(File f, boolean create) throws NxException {
		super(f, create, null, true);
	}

	public void initializeUpdateDate(long time) {
		updateDate[0] = time;
	}

	public void add(long date, long position) {
		if (nIndex >= updateDate.length) {
			// Growth by a fifth: 256 slots become 307; the arrays never start smaller than 256, so
			// the new size always exceeds the old.
			int newSize = (int) (updateDate.length * 1.2);
			long[] newUpdateDate = new long[newSize];
			System.arraycopy(updateDate, 0, newUpdateDate, 0, nIndex);
			updateDate = newUpdateDate;

			long[] newFilePosition = new long[newSize];
			System.arraycopy(filePosition, 0, newFilePosition, 0, nIndex);
			filePosition = newFilePosition;
		}

		updateDate[nIndex] = date;
		filePosition[nIndex] = position;
		nIndex++;
	}

	public long getPosition(int index) {
		return filePosition[index];
	}

	/**
	 * Returns how many dates are at or before the given one, which is the index of the first later
	 * date; for dates [10,20,30], 20 gives 2, 5 gives 0 and 40 gives 3.
	 */
	public int indexAfterTime(long date) {
		int low = 0;
		int high = nIndex - 1;
		while (low <= high) {
			int mid = (low + high) >> 1;
			long midVal = updateDate[mid];

			if (midVal <= date)
				low = mid + 1;
			else if (midVal > date)
				high = mid - 1;
			else
				return mid + 1;
		}
		return low;
	}

	public int nIndex() {
		return nIndex;
	}

	protected void init(Object arg) {
		nIndex = 0;
		updateDate = new long[INITIAL_SIZE];
		filePosition = new long[INITIAL_SIZE];
	}

	protected void load(ObjectInputStream in) throws NxException {
		try {
			nIndex = in.readInt();
			// Keeps at least INITIAL_SIZE slots so the growth step in add stays positive.
			int size = Math.max(nIndex, INITIAL_SIZE);
			updateDate = new long[size];
			filePosition = new long[size];
			for (int i = 0; i < nIndex; i++) {
				updateDate[i] = in.readLong();
				filePosition[i] = in.readLong();
			}
		} catch (IOException e) {
			throw new NxException("RepositoryTimestampIndex", "[ERROR] load RepositoryTimestampIndex",
					"Cannot load RepositoryTimestampIndex.", e);
		}
	}

	protected void store(ObjectOutputStream out) throws NxException {
		try {
			out.writeInt(nIndex);
			for (int i = 0; i < nIndex; i++) {
				out.writeLong(updateDate[i]);
				out.writeLong(filePosition[i]);
			}
		} catch (IOException e) {
			throw new NxException("RepositoryTimestampIndex", "[ERROR] store RepositoryTimestampIndex",
					"Cannot store RepositoryTimestampIndex.", e);
		}
	}

	public void clear() {
		init(null);
	}
}
