package m2.core.util.coder;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the bit and symbol coders. Options are named values a coder reads while coding (for
 * example "reorder" = Boolean.TRUE); an option never set reads as null. A decoder must be given
 * the same options as the encoder whose output it reads.
 */
public abstract class Coder {
	private final Map<String, Object> options = new HashMap<String, Object>();

	public Coder() {
	}

	public void setOption(String key, Object value) {
		options.put(key, value);
	}

	public Object getOption(String key) {
		return options.get(key);
	}
}
