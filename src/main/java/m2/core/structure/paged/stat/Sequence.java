/*
 * A long counter whose increment, read and reset are synchronized on the instance, so concurrent
 * increments are not lost.
 */
package m2.core.structure.paged.stat;

public class Sequence {

	private long value = 0;

	public synchronized void increment() {
		value++;
	}

	public synchronized long getValue() {
		return value;
	}

	public synchronized void initialize() {
		value = 0;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
