/*
 * Base for in-memory structures that persist through Java serialization to one file. The
 * constructor either deletes any existing file and calls init for a fresh state, or opens the file
 * and calls load, reading through a zlib inflater when compress is set. save later writes through
 * store, deflating when compress is set. Subclasses supply the three hooks and must read in load
 * exactly what they write in store.
 */
package m2.core.structure;

import aiur.nexus.common.NxException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public abstract class StorableStructure
{
    protected final File file;
    protected final boolean compress;

    protected StorableStructure(File f, boolean create) throws NxException
    {
        this(f, create, null, false);
    }

    protected StorableStructure(File f, boolean create, Object initArg) throws NxException
    {
        this(f, create, initArg, false);
    }

    /**
     * init and load run here, before the subclass constructor body and field initializers, so a
     * subclass field with an initializer would overwrite what the hooks set.
     */
    protected StorableStructure(File f, boolean create, Object initArg, boolean compress) throws NxException
    {
        file = f;
        this.compress = compress;
        try {
            // With create true and a null file the structure lives only in memory, and save writes
            // nothing.
            if (create) {
                if (f != null && f.exists()) {
                    if (!f.delete()) {
                        throw new IOException("Cannot delete file : " + f.getAbsolutePath());
                    }
                }
                init(initArg);
            }
            else {
                if (f == null) {
                    throw new IOException("File does not exist.");
                }
                // A missing file throws FileNotFoundException here, which the outer catch wraps in
                // NxException.
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream in = null;
                Inflater inflater = null;
                try {
                    if (compress) {
                        inflater = new Inflater();
                        // 0x1000 is the buffer size in bytes.
                        InflaterInputStream iis = new InflaterInputStream(fis, inflater, 0x1000);
                        in = new ObjectInputStream(iis);
                    }
                    else {
                        in = new ObjectInputStream(new BufferedInputStream(fis));
                    }
                    load(in);
                }
                finally {
                    try {
                        // Closing the object stream closes the chain down to the file; if it was
                        // never built, the file stream is closed directly.
                        if (in != null) {
                            in.close();
                        }
                        else {
                            fis.close();
                        }
                    }
                    finally {
                        // A caller-supplied Inflater is not ended when its stream closes, so it is
                        // released here even if close failed.
                        if (inflater != null) {
                            inflater.end();
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            throw new NxException("StorableStructure", "[ERROR] initialize StorableStructure", "Cannot create StorableStructure instance : " + (f != null ? f.getAbsolutePath() : null) + ", create = " + create + ", compress = " + compress, e);
        }
    }

    public void save() throws NxException
    {
        try {
            if (file != null) {
                FileOutputStream fos = new FileOutputStream(file);
                ObjectOutputStream out = null;
                Deflater deflater = null;
                try {
                    if (compress) {
                        // BEST_SPEED gives faster saves at the cost of a larger file.
                        deflater = new Deflater(Deflater.BEST_SPEED);
                        DeflaterOutputStream dos = new DeflaterOutputStream(fos, deflater, 0x1000);
                        out = new ObjectOutputStream(dos);
                    }
                    else {
                        out = new ObjectOutputStream(new BufferedOutputStream(fos));
                    }
                    // Buffered or deflated data reaches the file only when the stream is closed
                    // after store returns.
                    store(out);
                }
                finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        else {
                            fos.close();
                        }
                    }
                    finally {
                        // As on load, the supplied Deflater must be ended by hand.
                        if (deflater != null) {
                            deflater.end();
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            throw new NxException("StorableStructure", "[ERROR] save StorableStructure", "Cannot save StorableStructure : " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Sets up an empty structure; arg is the constructor's initArg, null from the shorter
     * constructors.
     */
    protected abstract void init(Object arg);

    protected abstract void load(ObjectInputStream in) throws NxException;

    protected abstract void store(ObjectOutputStream out) throws NxException;
}
