/*
 * Plain mutable holder of a run's start, size and level, visible only within the package.
 */
package m2.core.structure.btree.bulk;

class RunInfo {
	public long	start;
	public long	size;
	public int	level;
	
}
