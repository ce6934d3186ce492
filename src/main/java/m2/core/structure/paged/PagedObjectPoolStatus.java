/*
 * Keeps pool-wide totals: a miss adds one element and its size, a remove takes them back, and hits
 * and evictions only count. The index arguments are ignored here so that a subclass can track them
 * per index.
 */
package m2.core.structure.paged;

public class PagedObjectPoolStatus {
	PoolStatusItem status = new PoolStatusItem();

	public PagedObjectPoolStatus() {
	}

	public void initPerIndexStatus(final int index) {
	}

	public void hit(final int index) {
		status.hit++;
	}

	public void miss(final int index, final int size) {
		status.miss++;
		status.nElement++;
		status.size += size;
	}

	public void remove(final int index, final int size) {
		status.nElement--;
		status.size -= size;
	}

	public void evicted() {
		status.evict++;
	}

	class PoolStatusItem {
		long	hit		= 0;
		long	miss	= 0;
		long	size	= 0;
		int		nElement = 0;
		int		evict = 0;

		public PoolStatusItem() {
		}
	}
}
