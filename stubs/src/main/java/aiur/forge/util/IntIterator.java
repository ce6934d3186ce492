/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): an iterator of ints.
 */
package aiur.forge.util;

public interface IntIterator {

	boolean hasNext();

	int next();
}
