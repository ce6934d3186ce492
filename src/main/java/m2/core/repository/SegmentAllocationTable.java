/*
 * Keeps an in-memory table that maps consecutive segment numbers to a file position and a size,
 * and saves it to or loads it from the file handled by StorableStructure. Segments are appended in
 * order through append, and read back with getPosition and getSize, which give -1 for any number
 * at or past last. The init hook prepares an empty table of 4096 slots. load and store give the
 * on-disk form: a plain int count followed by a variable-byte position and size for each segment.
 */
package m2.core.repository;

import aiur.forge.util.ArrayUtil;
import aiur.forge.util.ByteUtil;
import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import m2.core.structure.StorableStructure;

public class SegmentAllocationTable extends StorableStructure {
	private static final int INITIAL_CAPACITY = 4096;
	private long[] segmentPosition;
	private int[] segmentSize;
	/**
	 * Number of segments appended so far; it is also the next free slot and the segment number the
	 * next append must use.
	 */
	private int last;

	public SegmentAllocationTable(File f,boolean create) throws NxException {
		this(f,create,false);
	}
	public SegmentAllocationTable(File f,boolean create,boolean compress) throws NxException {
		super(f,create,null,compress);
	}
	
	public final void append(int segNo,long position, int size) {
		// Callers must append segment 0, 1, 2 and so on with no gaps, because the entry is stored
		// at index last and not at segNo.
		assert segNo==last : segNo+","+last;
		if(segNo>=this.segmentPosition.length) {
			int oldLength=this.segmentPosition.length;
			// Grows by a fifth of the current length; at the initial 4096 slots that is
			// (int)(4096*0.2) = 819 extra slots.
			int newIncrease=(int)((double)this.segmentPosition.length*0.2);
			this.segmentPosition=ArrayUtil.reallocIncrease(this.segmentPosition,newIncrease);
			this.segmentSize=ArrayUtil.reallocIncrease(this.segmentSize,newIncrease);
			// Only the new position slots are set to -1; the new size slots are left as they are.
			for(int i=oldLength;i<this.segmentPosition.length;i++) {
				this.segmentPosition[i]=-1L;
			}
		}
		this.segmentPosition[this.last]=position;
		this.segmentSize[this.last]=size;
		this.last++;
	}
	
	public final long getPosition(int segNo) {
	    if(segNo>=this.last) return -1L;
	    return this.segmentPosition[segNo];
	}
	
	public final int getSize(int segNo) {
	    if(segNo>=this.last) return -1;
	    return this.segmentSize[segNo];
	}
	
	public int last() {
		return this.last;
	}

	@Override
	protected void init(Object arg) {
		this.segmentPosition=new long[INITIAL_CAPACITY];
		for(int i=0;i<this.segmentPosition.length;i++) this.segmentPosition[i]=-1L;
		this.segmentSize=new int[INITIAL_CAPACITY];
		this.last=0;
	}

	@Override
	protected void load(ObjectInputStream in) throws NxException {
		try {
			this.last=in.readInt();
			// Allocates at least INITIAL_CAPACITY slots, so a table loaded with 10 segments still
			// has 4096 slots, and one with 5000 segments gets exactly 5000.
			int size=(this.last<INITIAL_CAPACITY)?INITIAL_CAPACITY:this.last;
			this.segmentPosition=new long[size];
			this.segmentSize=new int[size];
			for(int i=0;i<this.last;i++) {
				this.segmentPosition[i]=ByteUtil.readVbLong(in);
				this.segmentSize[i]=ByteUtil.readVbInt(in);
			}
		} catch (IOException e) {
			throw new NxException("SegmentAllocationTable", "[ERROR] load SegmentAllocationTable",
                    "Cannot load SegmentAllocationTable.", e);
		}
	}

	@Override
	protected void store(ObjectOutputStream out) throws NxException {
		try {
			// Writes the count first, then one position and size pair per segment, in the same
			// order that load reads them back.
			out.writeInt(this.last);
			for(int i=0;i<this.last;i++) {
				ByteUtil.writeVbLong(out,this.segmentPosition[i]);
				ByteUtil.writeVbInt(out,this.segmentSize[i]);
			}
		} catch (IOException e) {
			throw new NxException("SegmentAllocationTable", "[ERROR] store SegmentAllocationTable",
                    "Cannot store SegmentAllocationTable.", e);
		}
	}
}
