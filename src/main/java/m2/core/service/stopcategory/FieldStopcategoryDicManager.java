package m2.core.service.stopcategory;

import aiur.nexus.common.NxException;

/**
 * interface for validating stop category
 * 
 * 
 */
public interface FieldStopcategoryDicManager {

	public boolean find(String field, String str);
	
	/**
	 * Array form of find(String, String), taking a slice of symbol given by begin and length.
	 */
	public boolean find(String field, char[] symbol, int begin, int length);

	/**
	 * replace dictionary holding by DicManager into new dictionary
	 * 
	 * @param newDicManager
	 * @throws NxException
	 * 
	 */
	public void replace(String[] field, Object[] newDicManager)
			throws NxException;
}
