/*
 * Deflates a byte range into a growable output window with a reused java.util.zip.Deflater, and
 * frees the native deflater on close. Each encode resets the deflater first, so one instance can
 * serve many segments one after another.
 */
package m2.core.repository.compress;

import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.WritableByteVector;

import java.util.zip.Deflater;

public class GzipSegmentCompressor implements SegmentCompressor {

	Deflater compressor;
	
	public GzipSegmentCompressor() {
		this(1);
	}

	public GzipSegmentCompressor(int level) {
		compressor = new Deflater(level);
	}

	@Override
	public void close() {
		if(compressor != null) {
			compressor.end();
			compressor = null;
		}
	}

	@Override
	public int encode(ByteVector in, WritableByteVector out) {
		
		// The output window must run to the end of its array, because growth below extends the
		// array and the window together.
		assert(out.start + out.length == out.vector.length) 
				: out.start + "," + out.length + "," + out.vector.length;

		compressor.reset();
		compressor.setInput(in.vector, in.start, in.length);
		compressor.finish();

		int total = 0;
		out.position = out.start;
		while(!compressor.finished()) {
			assert (out.position <= out.vector.length) : out.position + "," + out.vector.length;
			// Grow the output buffer when it is full.
			if(out.vector.length == out.position) {
				int position = out.position;
				// Growing by 4096 bytes keeps the bytes already written and widens the window by
				// the same amount.
				byte[] vector = new byte[out.vector.length + 4096];
				System.arraycopy(out.vector, 0, vector, 0, position);
				out.init(vector, out.start, out.length + 4096);
				out.position = position;
			}
			int compressed = compressor.deflate(out.vector, out.position, out.left());
			assert (compressed > 0):compressed;
			total += compressed;
			out.position += compressed;
		}
		out.length = out.position - out.start;
		return total;
	}

}
