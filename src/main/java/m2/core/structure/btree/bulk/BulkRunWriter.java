/*
 * Base class for producing one sorted run. BulkRunManager sets the append stream, then writeAll
 * writes the header with nEntry() and lets the subclass write every entry.
 */
package m2.core.structure.btree.bulk;

import aiur.nexus.common.NxException;

import java.io.IOException;
import java.io.OutputStream;

public abstract class BulkRunWriter
{
    protected OutputStream out; 
    
    public void setOutputStream(OutputStream out)
    {
        this.out = out;
    }

    public void writeAll() throws NxException
    {
        try {
            // The header count must equal the number of entries writeAllEntry writes, because
            // readers stop after that many.
            BulkRunHeader.writeHeader(out, nEntry());
            writeAllEntry();

        } catch (IOException e) {
            throw new NxException("BulkRunWriter",
                    "[ERROR] write all entries", 
                    "An Exception is occurred during bulk write all entries.",  
                    e);
        }
    }
    
    public abstract int nEntry();
    public abstract int approximateSize();
    protected abstract void writeAllEntry() throws NxException;
}
