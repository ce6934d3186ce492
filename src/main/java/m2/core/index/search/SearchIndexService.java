/*
 * Shared core of every search index type. It resolves the index's fields against the document
 * schema, opens a B-tree file and a stable posting file under baseDir, and buffers new postings in
 * a MemoryVocabulary. Both the read path (getIterator) and flush take a buffered posting out of
 * the vocabulary, merge it into the term's ChainedPosting and write it back to the B-tree. A chain
 * that grows past the B-tree's value limit is first moved into the stable store. The object is its
 * own lock, and lock() also takes both repository locks. Subclasses supply term extraction and
 * query postings.
 */
package m2.core.index.search;

import aiur.forge.util.CharUtil;
import aiur.forge.util.UnitUtil;
import aiur.forge.util.VectorUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.CharVector;
import aiur.forge.util.vector.WritableByteVector;
import aiur.nexus.common.NxException;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import m2.context.msg.protocol.query.SelectSet;
import m2.context.msg.protocol.repository.DocumentReq;
import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.IndexFieldType;
import m2.context.setting.collection.IndexSettingType;
import m2.core.index.IndexService;
import m2.core.posting.ChainedPosting;
import m2.core.posting.OperatedPostingIterator;
import m2.core.posting.TermPostingIterator;
import m2.core.posting.ZeroTermPostingIterator;
import m2.core.posting.dynamic.AscendingPosting;
import m2.core.posting.stable.CarryOverPostingEncoder;
import m2.core.posting.stable.StablePostingRepository;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.search.symbolmap.SymbolMapManager;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.service.stopword.FieldStopwordManager;
import m2.core.structure.btree.BTreeRepository;

// Base of the search indexes; keeps postings in memory, a dynamic B-tree index and a stable index.
abstract public class SearchIndexService extends ReentrantLock implements IndexService
{
	protected final IndexSettingType setting;
	protected final String name;

	protected final int numIndexField;
	protected final FieldSetting[] indexField;
	/**
	 * Uppercased field ids, parallel to indexField and indexFieldPosition.
	 */
	protected final char[][] indexFieldIds;
	/**
	 * Schema position of each field. None is negative once the constructor returns, because a
	 * negative position throws.
	 */
	protected final int[] indexFieldPosition;

	protected BTreeRepository dynamicIndex;
	protected StablePostingRepository stableIndex;
	protected MemoryVocabulary memoryVocabulary;

	protected final boolean useSymbolMap;
	protected final boolean useEngMap;
	protected final boolean useHanjaMap;
	protected final boolean useSpCharMap;
	protected final boolean useChinaMap;
	protected final boolean useJapaneseMap;
	protected final SymbolTable symbolMap;

	protected final CarryOverPostingEncoder encoder;
	/**
	 * Largest serialized posting the B-tree accepts as a value. Larger chains are made stable in
	 * updatePost.
	 */
	protected final int dynamicBucketSizeLimit;
	protected final String filenamePrefix;

	public SearchIndexService(final CollectionSettingType cs, final IndexSettingType s, final DocumentSchema schema,
			final boolean create, final String baseDir) throws NxException
	{
		setting = s;
		name = s.getId();

		useEngMap = s.isUseEngMap();
		useHanjaMap = s.isUseHanjaMap();
		useSpCharMap = s.isUseSpCharMap();
		useChinaMap = s.isUseChinaMap();
		useJapaneseMap = s.isUseJapaneseMap();

		symbolMap = SymbolMapManager.getInstance().getSymbolMap(useEngMap, useHanjaMap, useSpCharMap, useChinaMap,
				useJapaneseMap);
		// True only when the symbol map manager returns a table for this combination of map
		// options.
		useSymbolMap = (symbolMap != null);

		try
		{
			final List<IndexFieldType> fields = s.getIndexField();
			numIndexField = fields.size();
			indexField = new FieldSetting[numIndexField];
			indexFieldPosition = new int[numIndexField];
			indexFieldIds = new char[numIndexField][];

			for (int j = 0; j < numIndexField; j++)
			{
				// Field ids are uppercased before the schema lookup, and the uppercased form is
				// what indexFieldIds keeps.
				final String fieldId = fields.get(j).getId().toUpperCase();

				indexFieldPosition[j] = schema.indexOf(fieldId);
				if (indexFieldPosition[j] < 0)
				{
					throw new NxException(SearchIndexService.class.getSimpleName(),
							"[ERROR] initialize " + SearchIndexService.class.getSimpleName(),
							"Field does not exist : " + fields.get(j).getId());
				}

				final FieldSetting fs = schema.get(fieldId);
				assert (fs != null);
				indexField[j] = fs;
				indexFieldIds[j] = fieldId.toCharArray();
			}

			// The B-tree page size comes from the collection setting, converted to an int by
			// UnitUtil.
			int btreeSize = UnitUtil.toInt(cs.getBTreePageSize());
			// Both repository file names extend this prefix, for example
			// baseDir/index.BODY.dynamic and baseDir/index.BODY.stable.
			filenamePrefix = baseDir + "/index." + s.getId();
			dynamicIndex = new BTreeRepository(filenamePrefix + ".dynamic", create, btreeSize);
			stableIndex = new StablePostingRepository(filenamePrefix + ".stable", create);
		}
		catch (NxException e)
		{
			// If a later step fails after the B-tree opened, the B-tree is closed. Errors from
			// that close are swallowed so the original cause is the one wrapped.
			if (dynamicIndex != null)
			{
				try
				{
					dynamicIndex.close();
				}
				catch (final Exception ce)
				{
				}
			}
			throw new NxException(SearchIndexService.class.getSimpleName(),
					"[ERROR] initialize " + SearchIndexService.class.getSimpleName(),
					"Cannot create " + SearchIndexService.class.getSimpleName() + " instance : " + name, e);
		}

		// Reached only when both repositories opened.
		memoryVocabulary = new MemoryVocabulary();
		encoder = new CarryOverPostingEncoder();
		dynamicBucketSizeLimit = dynamicIndex.getDataSizeLimit();
	}

	public abstract void reloadFieldStopword(FieldStopwordManager fieldStopwordManager) throws NxException;

	// /////////////////////////////////////////////////////////////////////////
	// Insertion utility functions
	// /////////////////////////////////////////////////////////////////////////

	private final WritableByteVector readWbv = new WritableByteVector();

	protected TermPostingIterator getIterator(final CharVector charTerm) throws NxException
	{
		// - Char vector to byte vector.
		final byte[] byteTerm = new byte[charTerm.length * 2];
		// Each char becomes two bytes, high byte first: 'A' (0x0041) gives 0x00, 0x41. A term of n
		// chars is therefore 2n bytes, the key form searched in the B-tree.
		final char[] vector = charTerm.vector;
		for (int i = 0; i < charTerm.length; i++)
		{
			final char ch = vector[charTerm.start + i];
			byteTerm[i * 2 + 0] = (byte) ((ch & 0xFF00) >>> 8);
			byteTerm[i * 2 + 1] = (byte) ((ch & 0x00FF) >>> 0);
		}

		final ByteVector termVector = new ByteVector(byteTerm, 0, byteTerm.length);
		return getIterator(termVector);
	}

	protected boolean containsField(final char[] fieldId)
	{
		for (int i = 0; i < indexFieldIds.length; i++)
		{
			// The match ignores case, so a select field "title" matches the stored id "TITLE".
			if (CharUtil.compareToIgnoreCase(indexFieldIds[i], fieldId) == 0)
				return true;
		}

		return false;
	}

	protected int[] getUsedSelectFields(final DocumentReq documentReq)
	{
		int[] selectFieldsInWhereSet = null;

		// Select fields in where selectSet.
		final SelectSet[] selects = documentReq.getSelectSet();
		final int numSelectSet = selects.length;
		// Example: select set fields TITLE, PRICE and BODY with index fields TITLE and BODY give
		// [0, 2]. These are positions in the select set, not in this index.
		final int[] containedTemp = new int[numSelectSet];
		int numContained = 0;
		for (int s = 0; s < numSelectSet; s++)
		{
			if (containsField(selects[s].getField()))
				containedTemp[numContained++] = s;
		}

		// Create Array.
		selectFieldsInWhereSet = new int[numContained];
		System.arraycopy(containedTemp, 0, selectFieldsInWhereSet, 0, numContained);

		return selectFieldsInWhereSet;
	}

	protected TermPostingIterator getIterator(final ByteVector termVector) throws NxException
	{
		// Held for the whole read because the buffered posting is removed and written back, and
		// readWbv and updateWbv are shared instance buffers.
		lock();
		try
		{
			// The buffered posting is removed here, so reading a term also persists it into the
			// B-tree, and flush later finds that entry empty.
			final AscendingPosting memoryPost = memoryVocabulary.getBytePostAndRemove(termVector.vector,
					termVector.start, termVector.length);

			final ChainedPosting cp;
			if (!dynamicIndex.find(termVector.vector, termVector.start, termVector.length, readWbv))
			{
				// When the term is in neither the B-tree nor the buffer, an empty iterator is
				// returned and nothing is written.
				if (memoryPost == null)
					return new ZeroTermPostingIterator();

				cp = new ChainedPosting(termVector, stableIndex, encoder);
			}
			else
			{
				// Rewinds the read buffer to its start before the chain decodes it.
				readWbv.position(readWbv.start);
				cp = new ChainedPosting(termVector, readWbv, stableIndex, encoder);
			}

			if (memoryPost != null)
			{
				// Merges the buffered entries and writes the grown chain back before the iterator
				// is built, so the iterator covers both sources.
				updatePost(termVector.vector, termVector.start, termVector.length, cp, memoryPost);
			}

			final TermPostingIterator iter = cp.iterator();
			// Every iterator carries this index's weight from getWeight().
			iter.setPostingWeight(getWeight());
			return iter;
		}
		finally
		{
			unlock();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Update Utility-reuse helper.
	// /////////////////////////////////////////////////////////////////////////

	private final WritableByteVector updateWbv = new WritableByteVector(new byte[0], 0, 0);

	/**
	 * Callers must hold the lock, because updateWbv is one shared buffer.
	 */
	private void updatePost(final byte[] byteTerm, final int toff, final int tlength, final ChainedPosting cp,
			final AscendingPosting memoryPost) throws NxException
	{
		try
		{
			// - Merge with posting in memoryVocabulary.
			TermPostingIterator iterator = memoryPost.iterator();
			// left() is read once before the loop, so exactly that many entries are appended in
			// the buffered order.
			int left = iterator.left();
			while (left-- > 0)
				cp.add(iterator.next());

			int dsize = cp.byteSize();
			// When the merged chain's serialized size exceeds the B-tree value limit, makeStable
			// moves data into the stable repository so the remaining bytes fit; the assert checks
			// this.
			if (dsize > dynamicBucketSizeLimit)
			{
				cp.makeStable();
				dsize = cp.byteSize();
				assert (dsize <= dynamicBucketSizeLimit) : dsize + "," + dynamicBucketSizeLimit;
			}

			// - reallocate.
			if (updateWbv.length < dsize)
				updateWbv.init(new byte[dsize], 0, dsize);

			// The shared write buffer only grows, so it may be longer than dsize. Only its first
			// dsize bytes are written, and the assert checks the chain wrote exactly that many.
			updateWbv.position(0);
			cp.writeTo(updateWbv);
			assert (updateWbv.position == dsize) : updateWbv.position + "," + dsize;
			dynamicIndex.insertOverride(byteTerm, toff, tlength, updateWbv.vector, 0, dsize);
		}
		catch (final NxException e)
		{
			throw new NxException("SearchIndexService", "[ERROR] update Posting",
					"Cannot update Posting information.", e);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Abstract Methods
	// /////////////////////////////////////////////////////////////////////////

	abstract public OperatedPostingIterator getPosting(final char[] key) throws NxException;

	abstract public OperatedPostingIterator getPostings(
			final char[][] keyword, final int[] weight, final DocumentReq documentReq, final byte operation)
			throws NxException;

	// /////////////////////////////////////////////////////////////////////////
	// IndexService Interface.
	// /////////////////////////////////////////////////////////////////////////

	public void flush() throws NxException
	{
		// The entry count is taken once, and the lock is taken and released for each entry, so
		// readers can run between entries during a long flush.
		final int nEntry = memoryVocabulary.nEntry();
		final ByteVector key = new ByteVector();
		final WritableByteVector readVector = new WritableByteVector();

		for (int i = 0; i < nEntry; i++)
		{
			lock();
			try
			{
				flushEntry(i, key, readVector);
			}
			finally
			{
				unlock();
			}
		}

		lock();
		try
		{
			// Entries added or refilled while the per-entry loop ran are flushed here under the lock.
			for (int i = 0, n = memoryVocabulary.nEntry(); i < n; i++)
				flushEntry(i, key, readVector);
			dynamicIndex.flush();
			stableIndex.flush();
			// The drained vocabulary is replaced while the lock from the second pass is still
			// held.
			memoryVocabulary = new MemoryVocabulary();
		}
		finally
		{
			unlock();
		}
	}

	private void flushEntry(final int i, final ByteVector key, final WritableByteVector readVector) throws NxException
	{
		try
		{
			// Remove only single entry from buffer and post.
			final AscendingPosting post = memoryVocabulary.getPostByIndexAndRemove(i);
			// Null means getIterator or the first pass already removed this entry, so it is
			// skipped.
			if (post == null)
				return;

			// The key is read by the same index i after its posting was removed.
			memoryVocabulary.getKeyByIndex(i, key);
			final ChainedPosting cp;
			if (!dynamicIndex.find(key.vector, key.start, key.length, readVector))
			{
				cp = new ChainedPosting(key, stableIndex, encoder);
			}
			else
			{
				// Rewinds the read buffer before the chain decodes the stored bytes.
				readVector.position(readVector.start);
				cp = new ChainedPosting(key, readVector, stableIndex, encoder);
			}

			updatePost(key.vector, key.start, key.length, cp, post);
		}
		catch (final NxException e)
		{
			throw new NxException("SearchIndexService", "[ERROR] flush SearchIndexService",
					"Cannot flush temporary index.", e);
		}
	}

	public void close() throws NxException
	{
		// Flushes before locking; flush takes and releases the lock on its own.
		flush();
		lock();
		try
		{
			if (dynamicIndex != null) dynamicIndex.close();
			if (stableIndex != null) stableIndex.close();
			// Nulling the repositories lets unlock() skip them. Afterwards workBufferSize returns
			// 0.
			dynamicIndex = null;
			stableIndex = null;
			memoryVocabulary = null;
		}
		finally
		{
			unlock();
		}
	}

	public void clear() throws NxException
	{
		lock();
		try
		{
			// Empties both stores and drops any buffered postings without flushing them.
			dynamicIndex.clear();
			stableIndex.clear();
			memoryVocabulary = new MemoryVocabulary();
		}
		finally
		{
			unlock();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// MRP Interface
	// /////////////////////////////////////////////////////////////////////////
	@Override
	public String toString()
	{
		final StringBuffer buf = new StringBuffer();
		buf.append("<b>").append(setting.getId()).append("</b> : ");
		// Sizes are shown in whole megabytes with the fraction cut off, so 3.5 MB prints as 3MB.
		buf.append("Dynamic Index = " + (int) (dynamicIndex.size() / (1024 * 1024)) + "MB, ");
		buf.append("Stable Index = " + (int) (stableIndex.size() / (1024 * 1024)) + "MB<br>");

		return buf.toString();
	}

	public String getName()
	{
		return name;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Memory Mamagement
	// /////////////////////////////////////////////////////////////////////////
	public int workBufferSize()
	{
		if (memoryVocabulary != null)
			return memoryVocabulary.approximateSize();

		return 0;
	}

	public int getWeight()
	{
		final int wg = setting.getWeight();
		// Maps the configured weight to a power of ten: 0 gives 0, 1 gives 100, 2 gives 1000 (10
		// times 10 twice), 3 gives 10000. A negative value skips the loop and gives 10.
		if (wg == 0)
			return 0;
		if (wg == 1)
			return 100;

		int weight = 10;
		for (int i = 0; i < wg; i++)
			weight = weight * 10;
		return weight;
	}

	@Override
	public void lock()
	{
		// Locks this object first, then the B-tree, then the stable store. unlock releases the
		// repositories before this object.
		super.lock();
		dynamicIndex.lock();
		stableIndex.lock();
	}

	@Override
	public void unlock()
	{
		// The null checks let the unlock at the end of close() succeed after the repositories were
		// nulled.
		if (dynamicIndex != null) dynamicIndex.unlock();
		if (stableIndex != null) stableIndex.unlock();
		super.unlock();
	}

	public char[][] getIndexKeyList(char[] key, final int start, int length) throws NxException
	{
		// use lock
		lock();
		try
		{
			// The key chars are turned into bytes for the B-tree search, and the found keys are
			// turned back into chars. start and length are passed to findRightKeys unchanged.
			final byte[] byteKey = VectorUtil.charToByte(key, 0, key.length);
			final ByteVector[] keyList = dynamicIndex.findRightKeys(byteKey, start, length);
			// A null result and an empty result both become an empty array, never null.
			if (keyList == null || keyList.length == 0)
			{
				return new char[0][];
			}

			final char[][] keyArray = new char[keyList.length][];
			for (int i = 0; i < keyList.length; i++)
			{
				keyArray[i] = VectorUtil.byteToChar(keyList[i].vector, keyList[i].start, keyList[i].length);
			}

			return keyArray;
		}
		finally
		{
			unlock();
		}
	}
}
