/*
 * Builds and saves the document-frequency map for keywords under a prefix. The first B-tree
 * repository creates the map and each later repository is merged into it in array order. Every
 * repository is closed in a finally block, even when reading fails.
 */
package m2.core.index.search;

import aiur.forge.util.UnitUtil;
import aiur.nexus.common.NxException;

import m2.context.setting.collection.CollectionSettingType;
import m2.core.structure.CharToIntMap;
import m2.core.structure.btree.BTreeRepository;

public class DFInfoMaker implements KeywordInfoMaker
{
	private String[] btreeRepository;
	private String prefix;
	private CollectionSettingType cs;

	public DFInfoMaker(CollectionSettingType cs, String[] btreeRepository, String prefix)
	{
		this.btreeRepository = btreeRepository;
		this.prefix = prefix;
		this.cs = cs;
	}

	public void make() throws NxException
	{
		// A null or empty repository list gives no map to start from, so it is rejected.
		if (btreeRepository == null || btreeRepository.length < 1)
		{
			throw new NxException("DFInfoMaker", "[ERROR] make DF information",
					"Cannot make DF information file. There is no BTreeRepository.");
		}
		
		CharToIntMap dfMap = null;
		
		// The page size is read from the collection setting through UnitUtil and is used to open
		// every repository.
		int bTreePageSize = UnitUtil.toInt(cs.getBTreePageSize());
		BTreeRepository repository = new BTreeRepository(btreeRepository[0], false, bTreePageSize);

		try
		{
			dfMap = repository.getDfMap(prefix, 2);
		}
		finally
		{
			repository.close();
		}

		// 2개 이상의 리파지토리가 있다면 이후 리파지토리에 대해서 머징작업을 한다.
		for (int i = 1; i < btreeRepository.length; i++)
		{
			repository = new BTreeRepository(btreeRepository[i], false, bTreePageSize);
			try
			{
				dfMap = 
					repository.getDfMap(dfMap, 2);
			}
			finally
			{
				repository.close();
			}
		}
		
		// Saved only after all merges succeed; an exception from any repository leaves nothing
		// saved.
		dfMap.save();
	}

}
