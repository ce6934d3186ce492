package m2.core.service.stopcategory;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

/**
 * interface for validating stop category
 * 
 * 
 */
public interface StopcategoryDicManager {


	public boolean find(String str);

	/**
	 * Same lookup as find(String), taking the characters held by a CharVector.
	 */
	public boolean find(CharVector cv);

	/**
	 * replace dictionary holding by DicManager into new dictionary
	 * 
	 * @param newDic
	 * @throws NxException
	 * 
	 */
	public void replace(Object newDic) throws NxException;

	public long getSerialVersion();
	
	public void printEntries();

}
