/*
 * Contract for a builder run once through make, reporting failure as NxException.
 */
package m2.core.index.search;

import aiur.nexus.common.NxException;

public interface KeywordInfoMaker {

    public void make() throws NxException;

}
