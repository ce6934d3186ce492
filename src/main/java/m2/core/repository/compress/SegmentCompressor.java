package m2.core.repository.compress;

import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.WritableByteVector;
import aiur.nexus.common.NxException;

/**
 * Instances keep state between encode calls and must be closed after use.
 */
public interface SegmentCompressor {

	public abstract void close();

	/**
	 * in[start ... (start + length)] will be encoded.
	 * Returns actual size of encoded.
	 * @param in
	 * @param out
	 */
	public abstract int encode(ByteVector in, WritableByteVector out) throws NxException;
	
}
