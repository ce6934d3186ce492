/*
 * Inflates a compressed byte range back into a window sized by the caller, using a reused
 * java.util.zip.Inflater.
 */
package m2.core.repository.compress;

import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.WritableByteVector;
import aiur.nexus.common.NxException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class GzipSegmentDecompressor implements SegmentDecompressor {

	Inflater decompressor;
	
	public GzipSegmentDecompressor() {
		decompressor = new Inflater();
	}

	@Override
	public void close() {
		decompressor.end();
	}

	@Override
	public void decode(ByteVector in, WritableByteVector out) throws NxException {
		decompressor.reset();
		decompressor.setInput(in.vector, in.start, in.length);
		try {
			// Only one inflate call is made, so out.length must equal the uncompressed size; a
			// smaller window leaves data unread and the finished check below fails.
			int decompressed = decompressor.inflate(out.vector, out.start, out.length);
			assert(decompressed == out.length):decompressed + "," + out.length;
		} catch (DataFormatException e) {
			throw new NxException(
					"GzipSegmentDecompressor", "[ERROR] decode", 
					"Cannot decode : data format error.", e);
		}
		assert(decompressor.finished());
	}

}
