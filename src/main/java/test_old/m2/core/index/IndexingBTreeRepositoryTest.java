/*
 * Declares a JUnit TestCase with no test methods, added to AllTests.
 */
package test_old.m2.core.index;

import junit.framework.TestCase;

public class IndexingBTreeRepositoryTest extends TestCase {

}
