package m2.core.index.extractor;

/**
 * A term extractor that also tells where, in the array given to setInput, the token of the current
 * term lies.
 */
public interface PositionalTermExtractor extends TermExtractor {

	/**
	 * The span of the token the current term came from; null when there is no current term.
	 */
	Position getPosition();

	/**
	 * A span of the input array: offset is an absolute index.
	 */
	public static class Position {
		public final int offset;
		public final int length;

		public Position(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}

		@Override
		public String toString() {
			return "Position[offset=" + offset + ", length=" + length + "]";
		}
	}
}
