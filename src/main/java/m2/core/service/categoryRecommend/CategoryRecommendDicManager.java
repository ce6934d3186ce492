/*
 * Contract for a replaceable word lookup that reports a serial version.
 */
package m2.core.service.categoryRecommend;

import aiur.nexus.common.NxException;

public interface CategoryRecommendDicManager {
	String get(String word);
	void replace(Object dic) throws NxException;
	long getSerialVersion();
}
