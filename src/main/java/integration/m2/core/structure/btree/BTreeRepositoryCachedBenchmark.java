/*
 * Benchmarks inserts into a BTreeRepository: test writes entrySize random keys with themselves as
 * data, reads each back, then prints timing and tree statistics and closes the repository. A
 * nested CheckerThread polls the repository's entry count once a second while test runs and prints
 * progress. test starts it before the loop and interrupts it afterward, and main interrupts it
 * again through the static field on any exit.
 */
package integration.m2.core.structure.btree;

import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;

import m2.core.structure.btree.BTreeRepository;

import test.m2.core.structure.btree.RandomStringGenerator;

public class BTreeRepositoryCachedBenchmark {
	private File baseDir;

	private File testFile;

	public static CheckerThread checkerThread;

	/**
	 * Samples getEntrySize every second after a one-second start delay and prints the growth since
	 * the previous sample as the per-second rate. It stops when the count reaches totalInserts or
	 * when interrupted; entrySize holds the previous sample, not the benchmark's entry count.
	 */
	class CheckerThread extends Thread{
		int entrySize = 0;
		int totalInserts = 0;
		BTreeRepository repo;
		
		CheckerThread( BTreeRepository repo, int totalInserts ){
			this.repo = repo;
			this.totalInserts = totalInserts;
		}
		public void run(){
			int curr = 0;
			try {
				Thread.sleep(1000);
				while( curr < totalInserts ){
					curr = (int)repo.getEntrySize();
					if ( curr  == totalInserts ) return;
					// The percentage keeps two decimals through integer steps: with totalInserts
					// 31457280 the divisor is 31457280/10000 = 3145, so curr 1572864 gives about
					// 500.1, truncated to 500, then divided by 100 to print 5.0.
					System.out.println("inserts per second : "+
							(curr-entrySize) + 
							" \tcurrent Inserted Size = "+ curr +
							"\t(" + (int)((float)curr/(totalInserts/10000))/100.0F + "%)");
					entrySize = curr;
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
			}
		}
		
	}
	
	public BTreeRepositoryCachedBenchmark() {
		baseDir = new File("testBTreeRepository/");
		testFile = new File( baseDir.getAbsoluteFile() + "/insertTest" );
		baseDir.mkdir();
	}
	/**
	 * testFile is joined to the absolute base path with no separator, so it must begin with one,
	 * like the default "/insertTest".
	 */
	public BTreeRepositoryCachedBenchmark(String baseDir, String testFile ) {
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
			if( repository.insertOverride( keyBytes, dataBytes ) == false ) {
				throw new NxException("BTreeRepositoryTest", "testTwo()",
					"CANNOT INSERT KEY : " + key );
			}

			ByteVector result = new ByteVector();
			// A miss right after a successful insert triggers one more insert and find; only a
			// second miss throws.
			if( repository.find(keyBytes, result) == false ) {
				boolean find = repository.insertOverride(keyBytes, dataBytes);
				find = repository.find(keyBytes, result);
				if ( find == false ) {
					throw new NxException("BTreeRepositoryTest", "testTwo()",
							"CANNOT FIND KEY : " + key );
				}
			}
			if( new String(   key ).equals( result.toString() ) == false ) {
				throw new NxException("BTreeRepositoryTest", "testTwo()",
						"RESULT MISS MATCH" );
			}
			
		}
			inserted = true;
		} finally {
			// A successful loop leaves the repository open for the statistics printed below.
			if ( inserted == false ) repository.close();
		}
		long endTime = System.currentTimeMillis();
		checkerThread.interrupt();
		
		System.out.println("\n== Insert Performance ==========================" );
		System.out.println( "Total Elipsed Time = " + (endTime-startTime) + " ms" );
		// Seconds are truncated and floored at 1, so a run under 1000 ms reports entrySize as the
		// rate.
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
		BTreeRepositoryCachedBenchmark bench = new BTreeRepositoryCachedBenchmark();
		try {
			bench.test( 8192, 31457280);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NxException e) {
			e.printStackTrace();
		} finally {
			// Stops the checker even when test threw before its own interrupt.
			if ( checkerThread != null ) checkerThread.interrupt();
			System.out.println("Finally Exit");
		}
	}
	
	
}
