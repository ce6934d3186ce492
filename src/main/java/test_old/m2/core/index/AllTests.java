/*
 * Gathers the four index test classes into one JUnit 3 suite, which a runner loads through the
 * static suite method.
 */
package test_old.m2.core.index;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests {

  public static Test suite() {
    TestSuite suite = new TestSuite("Test for test.m2.index");
    //$JUnit-BEGIN$
    suite.addTestSuite(TempIndexManagerTest.class);
    suite.addTestSuite(TempVocabularyTest.class);
    suite.addTestSuite(DiscVocabularyReaderTest.class);
    suite.addTestSuite(IndexingBTreeRepositoryTest.class);
    //$JUnit-END$
    return suite;
  }

}
