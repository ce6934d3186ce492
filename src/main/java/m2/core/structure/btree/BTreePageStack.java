/*
 * Records page numbers along a path through the tree, at most 32 of them, with a cursor: push
 * appends and moves the cursor to the top, traceUp and traceDown step it one entry, and current
 * and setCurrent read or replace the entry under it.
 */
package m2.core.structure.btree;

import java.util.Arrays;

public class BTreePageStack {
    private int[] stack;
    private int neighbor;
    private int stackSize;
    private int stackPosition;
    private final int MAXSTACKSIZE = 32;
    
    public BTreePageStack() {
        stack = new int[MAXSTACKSIZE];
        Arrays.fill(stack, -1);
        stackSize = 0;
    }
    
    public void push(int page) {
        stack[stackSize++] = page;
        stackPosition = stackSize - 1;
    }
    
    /**
     * At the first entry the cursor stays put and -1 is returned.
     */
    public int traceUp() {
        if (stackPosition <= 0) {
            return -1;
        }
        stackPosition--;
        return stack[stackPosition];
    }
    
    public int current() {
        return stack[stackPosition];
    }

    public void setCurrent(int current) {
        stack[stackPosition] = current;
    }
    
    public Object traceDown() {
        if (stackPosition >= stackSize - 1) {
            return null;
        }
        stackPosition++;

        return stack[stackPosition];
    }
            
    public void setNeighbor(int neighbor){
        this.neighbor = neighbor;
    }
    
    public int getNeighbor(){
        return neighbor;
    }
}
