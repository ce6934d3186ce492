package m2.core.posting;

/**
 * left() drops by one per returned document, so callers can loop on it instead of on -1.
 */
public interface TermPostingIterator extends OperatedPostingIterator {

	/**	remaining document count in iterator */
	public int left();

}
