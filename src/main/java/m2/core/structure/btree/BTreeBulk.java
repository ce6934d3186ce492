/*
 * One node in a bulk-built B-tree's rightmost path: its page bucket, the nodes above and below,
 * and its page-number slot in the parent.
 */
package m2.core.structure.btree;

import aiur.forge.util.vector.ByteVector;

class BTreeBulk {
    BTreeBulk parent;
    BTreeBulk child;
    ByteVector parentSpace;
    boolean pageout;
    BTreeBucket bucket; 
    
    public BTreeBulk(int pagesize, boolean leaf) {
        parentSpace = new ByteVector();
        bucket = new BTreeBucket(pagesize, leaf);
        pageout = false;
    }
    
    public void init() {
        parentSpace.init(null, -1, -1);
        pageout = false;
    }
}
