/*
 * Defines how a bulk run is laid out on disk. A run starts with a 12-byte header: a fixed long
 * marker, then the entry count as an int. Keys are written as a variable-length byte count
 * followed by the key bytes. The header can be written through a VectorWriter, an OutputStream or
 * a ByteBuffer, and readHeader rejects any run whose first long is not the marker.
 */
package m2.core.structure.btree.bulk;

import aiur.forge.util.ByteUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.VectorReader;
import aiur.forge.util.vector.VectorWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class BulkRunHeader
{
    public static final long MAGIC_HEADER = 0x0123456789ABCDEFl;
    /**
     * 8 bytes for the marker long plus 4 bytes for the entry count int.
     */
    public static final int HEADER_SIZE = 12;
    
    public static int readHeader(VectorReader r) throws IOException
    {
        long header = r.readLong();
        if (header != MAGIC_HEADER)
            throw new IOException("Illegal header value : " + header);
        
        // BulkRunReader stores this count and stops returning keys once it has read that many
        // entries.
        return r.readInt();
    }
    
    public static void writeHeader(VectorWriter w, int nEntry) throws IOException
    {
        w.writeLong(MAGIC_HEADER);
        w.writeInt(nEntry);
    }
    
    public static void writeHeader(OutputStream o, int nEntry) throws IOException
    {
        ByteUtil.writeLong(o, MAGIC_HEADER);
        ByteUtil.writeInt(o, nEntry);
    }

    public static void writeHeader(ByteBuffer b, int nEntry)
    {
        b.putLong(MAGIC_HEADER);
        b.putInt(nEntry);
    }

    
    public static void writeKey(OutputStream out, ByteVector b) throws IOException
    {
        ByteUtil.writeVbInt(out, b.length);
        out.write(b.vector, b.start, b.length);
    }
    
    public static void writeKey(VectorWriter out, ByteVector b) throws IOException
    {
        out.writeVbInt(b.length);
        out.write(b.vector, b.start, b.length);
    }

    public static void writeKey(OutputStream out, byte[] key, int start, int length) throws IOException
    {
        ByteUtil.writeVbInt(out, length);
        out.write(key, start, length);
    }
    
    public static void writeKey(OutputStream out, char[] key, int start, int length) throws IOException
    {
        // The stored length counts bytes, two per char, and each char is written high byte first,
        // so 'A' (0x0041) becomes 0x00 then 0x41.
        ByteUtil.writeVbInt(out, length * 2);
        for (int i = 0; i < length; i++) {
            char ch = key[start + i];
            out.write((ch & 0xFF00) >>> 8);
            out.write(ch & 0x00FF);
        }
    }
}
