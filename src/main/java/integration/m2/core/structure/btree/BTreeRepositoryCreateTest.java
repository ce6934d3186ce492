/*
 * Opens args[1] repositories at paths formed by appending an index to args[0], e.g. "rep" gives
 * rep0, rep1 and so on. It then closes them all in the same order, requests garbage collection and
 * sleeps 100 seconds so the process stays alive afterward.
 */
package integration.m2.core.structure.btree;

import aiur.nexus.common.NxException;

import m2.core.structure.btree.BTreeRepository;

public class BTreeRepositoryCreateTest {

	public static void main( String [] args ) throws NxException, InterruptedException{
		String path = args[0];
		int size = Integer.parseInt( (args[1].trim() ));
		
		sub( path, size );
		System.gc();
		
		Thread.sleep(100000 );
		
	}
	public static void sub( String path, int size ) throws NxException{
		BTreeRepository [] repositorys = new BTreeRepository[size];
		
		for ( int i = 0; i < size; i++ ){
			repositorys[i] = new BTreeRepository(path+i, true );
			System.out.println("create : " + i );
		}
		System.out.println("create end");
		
		for ( int i = 0; i < size; i++ ){
			repositorys[i].close();
			repositorys[i] =null;
			System.out.println( "Close : " + i);
		}
		
		System.out.println("delete end");

	}
}
