/*
 * Measures insert speed of a BTreeRepository: test inserts entrySize random string keys, each
 * stored with itself as data, and reads each one back. It then prints elapsed time, average rate
 * and tree statistics. A CheckerThread is started on the same repository before the loop and
 * interrupted after it, and the static field lets main interrupt it too if test throws.
 */
package integration.m2.core.structure.btree;

import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;

import m2.core.structure.btree.BTreeRepository;

import test.m2.core.structure.btree.RandomStringGenerator;

public class BTreeRepositoryBenchmark {
	private File baseDir;

	private File testFile;

	public static CheckerThread checkerThread;
	
	public BTreeRepositoryBenchmark() {
		baseDir = new File("testBTreeRepository/");
		testFile = new File( baseDir.getAbsoluteFile() + "/insertTest" );
		baseDir.mkdir();
	}
	/**
	 * testFile is appended to the absolute base path with no separator, so it must start with one,
	 * as the default "/insertTest" does.
	 */
	public BTreeRepositoryBenchmark(String baseDir, String testFile ) {
		this.baseDir = new File(baseDir);
		this.testFile = new File( this.baseDir.getAbsoluteFile() + testFile );
		this.baseDir.mkdir();
	}

	public void end(){
	}
	

	public void test( int pageSize, int entrySize ) throws IOException, NxException{
		BTreeRepository repository = null;
		repository = new BTreeRepository(testFile.getAbsolutePath(), true, pageSize );
		String key = null;
		
		checkerThread = new CheckerThread( repository, entrySize );
		checkerThread.start();
		
		RandomStringGenerator generator = new RandomStringGenerator();
		long startTime = System.currentTimeMillis();
		boolean inserted = false;
		try {
		for( int i =0; i < entrySize; i++ ) {
			key = generator.generateSequence();
			String data  = key;

			byte [] keyBytes = key.getBytes();
			byte [] dataBytes = data.getBytes();
			// A failed insert or a failed readback aborts the whole run with an NxException.
			if( repository.insertOverride( keyBytes, dataBytes ) == false ) {
				throw new NxException("BTreeRepositoryTest", "testTwo()",
					"CANNOT INSERT KEY : " + key );
			}

			ByteVector result = new ByteVector();
			// When a find misses right after a successful insert, the key is inserted and looked
			// up once more; only a second miss throws.
			if( repository.find(keyBytes, result) == false ) {
				boolean find = repository.insertOverride(keyBytes, dataBytes);
				find = repository.find(keyBytes, result);
				if ( find == false ) {
					throw new NxException("BTreeRepositoryTest", "testTwo()",
							"CANNOT FIND KEY : " + key );
				}
			}
			// The stored data is the key itself, so the value read back must equal the key string.
			if( new String(   key ).equals( result.toString() ) == false ) {
				throw new NxException("BTreeRepositoryTest", "testTwo()",
						"RESULT MISS MATCH" );
			}
			
		}
			inserted = true;
		} finally {
			// On success the repository stays open so its statistics can be printed below; only a
			// failed loop closes it here.
			if ( inserted == false ) repository.close();
		}
		long endTime = System.currentTimeMillis();
		checkerThread.interrupt();
		
		System.out.println("\n== Insert Performance ==========================" );
		System.out.println( "Total Elipsed Time = " + (endTime-startTime) + " ms" );
		// Elapsed time is cut to whole seconds and floored at 1, e.g. 31457280 entries in 2500 ms
		// divide by 2 to give 15728640, and any run under 1000 ms reports entrySize itself.
		System.out.println( "Average insertion per second = " + entrySize / Math.max( 1, (endTime - startTime) / 1000) );
		System.out.println("\n== Btree status ================================" );
		System.out.println("Repository entry count = "+  repository.getEntrySize() );
		System.out.println("Repository level = "+ repository.getBtreeLevel() );
		System.out.println( repository.getPageCount() );
		System.out.println("================================================\n" );
		endTime = System.currentTimeMillis();

		repository.close();
		

		long closeTime = System.currentTimeMillis();
		System.out.println( "Closing Time = " + (closeTime - endTime) + "ms" );
		
	}

	public static void main( String [] args) {
		BTreeRepositoryBenchmark bench = new BTreeRepositoryBenchmark();
		try {
			bench.test( 8192, 31457280);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NxException e) {
			e.printStackTrace();
		} finally {
			// Interrupting here also covers runs where test threw before reaching its own
			// interrupt call.
			if ( checkerThread != null ) checkerThread.interrupt();
			System.out.println("Finally Exit");
		}
	}
	
	
}
