package m2.core.repository.compress;

import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.WritableByteVector;
import aiur.nexus.common.NxException;

/**
 * out.length must equal the exact decoded size, which the segment header records.
 */
public interface SegmentDecompressor {

	public abstract void close();

	/**
	 * in[start ... (start + length)] will be decoded into out.
	 * @param in
	 * @param out
	 */
	public abstract void decode(ByteVector in, WritableByteVector out) throws NxException;
	
}
