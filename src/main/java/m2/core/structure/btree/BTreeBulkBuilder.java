package m2.core.structure.btree;

import aiur.forge.util.VectorUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.WritableByteVector;
import aiur.nexus.common.NxException;

import java.io.IOException;

/*
 * Builds a B-tree file by appending entries to the rightmost leaf and
 * writing out each node once it is full.
 *
 * btree        : the current (rightmost) leaf.
 * btree.parent : the chain of rightmost nodes above it; a node whose
 *                parentSpace.vector is null is the root.
 */
public class BTreeBulkBuilder extends BTreeFile {
    private final float fill;
    private int nNode;
    private int nLeaf;
    private BTreeBulk btree;
    private WritableByteVector dataPtr; 
    
    public BTreeBulkBuilder(String prefix, float fill_factor) throws NxException  {
        this(prefix, BTreeFile.DEFAULT_PAGESIZE, fill_factor);
    }
    
    public BTreeBulkBuilder(String prefix, int pagesize, float fill_factor) 
    		throws NxException {
        super(prefix, true, pagesize);
        
        // A fill factor outside (0, 1], including zero, negatives and NaN, falls back to 1.0, so
        // pages fill until append fails.
        if (fill_factor > 0 && fill_factor <= 1) {
            fill = fill_factor;
        } else {
            fill = 1.0f;
        }
                
        // build btree 
        btree = new BTreeBulk(pagesize, true); // first leaf 
        
        btree.child = null; 
        // Every leaf gets a parent up front, so its pointer slot exists before the leaf is first
        // written.
        btree.parent = new BTreeBulk(pagesize, false); // parent of leaf
        
        btree.parent.parent = null;  
        btree.parent.child = btree;
        
        // statistics initialization 
        nLeaf = 1;
        nNode = 1; // for parent of leaf       
        
        // fill first entry to right most node 
        if (!btree.parent.bucket.bulkInsert(new byte[0], 0, 0, BTREE_ENTRY_SIZE, btree.parentSpace, false)) {
            // by definition, it should never happen.             
            throw new RuntimeException("Cannot insert empty entry to empty node.");
        }  
        
        // to write data to its vector area 
        dataPtr = new WritableByteVector();
    }
    
    public int dataSizeLimit() {
        return super.dataSizeLimit;
    }
    
    public void insert(byte[] key, int keyoff, int keylen, int datasize, 
    		ByteVector result) throws NxException {
    	try {
	        // Both the data size and the key length must be at most dataSizeLimit. Either failure
	        // surfaces as an NxException wrapping the IOException.
	        if ((long) datasize > (long) dataSizeLimit) {
	            throw new IOException("Cannot insert data : " 
	                    + datasize + ", exceed data size limit : " 
	                    + dataSizeLimit);
	        }
	        
	        if (keylen > dataSizeLimit) {
	            throw new IOException("Cannot insert data. Input key exceed data size limit : " 
	                    +  keylen + ", limit : " + dataSizeLimit);
	        }
	        
	        // Keeps (1 - fill) * pagesize bytes free. With fill 0.75 and pagesize 8192, appends
	        // happen only while more than 2048 bytes are unused. With fill 1.0 the threshold is 0.
	        if (btree.bucket.unused() > (int) (( 1.0 - fill ) * pagesize)) {
	            if (btree.bucket.append(key, keyoff, keylen, datasize, result)) {
	                return ;
	            }
	        }
    	} catch (IOException e) {
    		throw new NxException("BTreeBulkBuilder", "[ERROR] insert data", 
    				"Cannot insert to btree [term = " + key + "]", e);
    	}
    	
        // The leaf is full or past the fill limit. It is written out and the key is linked into
        // its parent, then the insert is retried on the cleared leaf.
        buildTree(btree, key, keyoff, keylen);
        insert(key, keyoff, keylen, datasize, result);        
    }
    
    /*
     * Writes out the full node and links the key into its parent,
     * splitting parents recursively when they are full.
     * WARNING: keylen must be smaller than pagesize-size of pointer.
     */
    private void buildTree(BTreeBulk curr, byte[] key, int keyoff, int keylen)
    		throws NxException {
    	// write current node
        writeBTreePage(curr);
        
        // clear current bucket 
        curr.bucket.clear();
        
        if (curr.bucket.getLeaf()) {
            ++nLeaf;
        } else {
            ++nNode;
        }

        // link to parent node 
        while (curr != null) {
            // Each append reserves a BTREE_ENTRY_SIZE pointer slot in the parent and points
            // curr.parentSpace at it. The slot is filled when curr is next written.
            assert (curr.parent != null);

            // error must occur only if value + key length >= pagesize.
            if (!curr.parent.bucket.append(key, keyoff, keylen, BTREE_ENTRY_SIZE, curr.parentSpace)) {
                // The parent is full, so it is split recursively. That call's loop walks back down
                // the child links and appends the key into each freshly cleared ancestor, so this
                // frame must stop here.
                buildTree(curr.parent, key, keyoff, keylen);
                break;
            }
            
            // move down
            curr = curr.child;
        }
    }
    
    /*
     * first, generate node above child node if missing,
     * then write the node and link its page number into the parent.
     */
    private void writeBTreePage(BTreeBulk curr) throws NxException {
        // if parent page not exists, create one.
        if (curr.parentSpace.vector == null) {           
            assert (curr.parent == null);
            
            // A node without a parent slot is the root. A new root is grown above it, and its
            // first entry has an empty key and holds this node's pointer.
            curr.parent = new BTreeBulk(pagesize, false);
            curr.parent.parent = null;
            curr.parent.child = curr;
            
            ++nNode;
            
            // fill null data placeholder.
            // put initial bytes for linkage use. 
            if (!curr.parent.bucket.append(new byte[0], 0, 0, BTREE_ENTRY_SIZE, curr.parentSpace)) {
                // by definition, it should never happen. 
                throw new RuntimeException("Cannot insert empty entry to empty node.");
            }
        }
        
        // The page number goes into the slot reserved in the parent before this page is saved, so
        // the parent, written later, points here.
        int pageNum = getFreePage();
        
        // link to parent node 
        VectorUtil.writeInt(curr.parentSpace.vector, 
                curr.parentSpace.start, pageNum);

        try {
        	saveBucket(pageNum, curr.bucket);
        } catch (NxException e) {
        	throw new NxException("BTreeBulkBuilder", "[ERROR] write btree page", 
        			"Cannot write btree page : " + pageNum, e);
        }
    }
    
    /*
     * finalize all btree nodes.
     */
    private void finishBTree() throws NxException {
    	// Writes the remaining rightmost nodes bottom-up, so each child fills its parent's slot
    	// before the parent is saved. The topmost node's page becomes rootNum.
    	while (btree != null) {
    		int pageNum = getFreePage();
    		
    		// if not root 
    		if (btree.parentSpace.vector != null) {
    			VectorUtil.writeInt(btree.parentSpace.vector, 
    					btree.parentSpace.start, pageNum);
    		} else {
    		// or root 
    			rootNum = pageNum;
    		}    		
    		
    		try {
    			saveBucket(pageNum, btree.bucket);
    		} catch (NxException e) {
    			throw new NxException("BTreeBulkBuilder", "[ERROR] finish btree page", 
    					"Cannot write btree page : " + pageNum, e);
    		}
    		
    		// goto next
    		btree = btree.parent;
    	}
    	
    }
    
    @Override
    public void close() throws NxException {
    	// finishBTree must run before super.close, so rootNum and nPage are final when the header
    	// is written.
    	finishBTree();
        super.close();
    }
    
    public void reduce() throws NxException {
        
    }

}
