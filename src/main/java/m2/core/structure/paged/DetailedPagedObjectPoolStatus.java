/*
 * Keeps per-index counters on top of the pool-wide totals of PagedObjectPoolStatus. Each hit, miss
 * and remove updates the parent totals first, then the item for that index. initPerIndexStatus
 * must run for an index before any other call with it, or the array slot is missing or null.
 */
package m2.core.structure.paged;

public class DetailedPagedObjectPoolStatus
	extends
		PagedObjectPoolStatus {
	PagedObjectPoolStatus.PoolStatusItem[] perIndexStatus = new PagedObjectPoolStatus.PoolStatusItem[1];

	public DetailedPagedObjectPoolStatus() {
		super();
	}

	@Override
	public void initPerIndexStatus(final int index) {
		super.initPerIndexStatus(index);
		// Grows the array to exactly index + 1 when it is too short, keeping old items. Calling
		// this again for an index replaces its counters with zeros.
		ensureCapacity(index + 1);
		perIndexStatus[index] = new PagedObjectPoolStatus.PoolStatusItem();
	}

	private void ensureCapacity(final int capacity) {
		if (perIndexStatus.length < capacity) {
			final PagedObjectPoolStatus.PoolStatusItem[] newStatus = new PagedObjectPoolStatus.PoolStatusItem[capacity];
			System.arraycopy(
					perIndexStatus,
					0,
					newStatus,
					0,
					perIndexStatus.length);
			perIndexStatus = newStatus;
		}
	}

	@Override
	public void hit(final int index) {
		super.hit(index);
		perIndexStatus[index].hit++;
	}

	@Override
	public void miss(final int index, final int size) {
		super.miss(index, size);
		perIndexStatus[index].miss++;
		perIndexStatus[index].nElement++;
		perIndexStatus[index].size += size;
	}

	@Override
	public void remove(final int index, final int size) {
		super.remove(index, size);
		perIndexStatus[index].nElement--;
		perIndexStatus[index].size -= size;
	}
}
