/*
 * Holds one search index service for each index setting of a collection. Document, flush, clear
 * and close calls go out to every service, while posting and key lookups go to a single service
 * chosen by index id. The constructor checks the ids and builds a trie from id to array slot, but
 * leaves every slot empty. open() fills the slots through SearchIndexServiceFactory, so the
 * fan-out methods need a successful open() first, and close() empties the slots again. Slot order
 * is the order of the collection's index settings.
 */
package m2.core.index.search;

import aiur.nexus.common.NxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import m2.context.msg.protocol.repository.DocumentReq;
import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.IndexSettingType;
import m2.core.common.SearchException;
import m2.core.index.IndexService;
import m2.core.posting.OperatedPostingIterator;
import m2.core.repository.FieldNameTrieIndex;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.service.bannedword.BannedWordManager;
import m2.core.service.index.IndexManager;
import m2.core.service.stopword.FieldStopwordManager;
import m2.core.service.stopword.StopwordManager;
import m2.core.service.synonym.SynonymManager;

public class SearchIndexManager implements IndexService
{
	private final CollectionSettingType collectionSetting;
	private final DocumentSchema schema;
	/**
	 * Index settings in configuration order. Position i here is slot i in service, and the same
	 * number is stored under the setting's id in nameIndex.
	 */
	private final List<IndexSettingType> setting;
	private final FieldNameTrieIndex nameIndex;
	/**
	 * Null in every slot until open() succeeds, and null again after close() or after a failed
	 * open().
	 */
	private final SearchIndexService[] service;
	private SynonymManager synonymManager;
	private StopwordManager stopwordManager;
	private FieldStopwordManager fieldStopwordManager;
	private BannedWordManager bannedWordManager;
	private IndexManager indexManager;
	private String baseDir;

	public SearchIndexManager(final CollectionSettingType cs, final String serverName,
			SynonymManager synonymManager, StopwordManager stopwordManager, FieldStopwordManager fieldStopwordManager, 
			final BannedWordManager bannedWordManager, final IndexManager indexManager, 
			final String baseDir)
			throws NxException
	{
		collectionSetting = cs;
		schema = new DocumentSchema(cs);
		this.synonymManager = synonymManager;
		this.stopwordManager = stopwordManager;
		this.bannedWordManager = bannedWordManager;
		this.indexManager = indexManager;
		setting = new ArrayList<IndexSettingType>();
		this.baseDir = baseDir;
		this.fieldStopwordManager = fieldStopwordManager;

		final List<IndexSettingType> fullSet = cs.getIndexSetting();
		final HashSet<String> idMap = new HashSet<String>();
		for (int i = 0; i < fullSet.size(); i++)
		{
			// Ids are uppercased before the set check, so "title" and "TITLE" count as duplicates
			// and the constructor fails on the second one.
			if (!idMap.add(fullSet.get(i).getId().toUpperCase()))
			{
				throw new NxException(SearchIndexManager.class.getSimpleName(),
						"[ERROR] initialize " + SearchIndexManager.class.getSimpleName(),
						"IndexService already exists : " + fullSet.get(i).getId() + ".");
			}

			setting.add(fullSet.get(i));
		}

		nameIndex = new FieldNameTrieIndex();
		for (int i = 0; i < setting.size(); i++)
		{
			// The trie stores the id as written, not uppercased, mapped to its slot number i.
			nameIndex.put(setting.get(i).getId(), i);
		}

		service = new SearchIndexService[setting.size()];
	}

	public String[] getServiceNames()
	{
		final String[] names = new String[setting.size()];
		for (int i = 0; i < setting.size(); i++)
		{
			final IndexSettingType s = setting.get(i);
			names[i] = s.getId();
		}
		return names;
	}

	public int[] getMaxDFs()
	{
		final int[] dfs = new int[setting.size()];
		for (int i = 0; i < setting.size(); i++)
		{
			final IndexSettingType s = setting.get(i);
			// Resolves the slot through the trie instead of using i. Empty slots and services that
			// are not text services yield 0, since null fails instanceof, so before open() every
			// entry is 0.
			final int index = nameIndex.get(s.getId());
			if (service[index] instanceof TextSearchIndexService)
				dfs[i] = ((TextSearchIndexService) service[index]).getMaxDF();
			else
				dfs[i] = 0;
		}
		return dfs;
	}

	public void open(final boolean create) throws NxException
	{
		try
		{
			final int n = setting.size();
			for (int i = 0; i < n; i++)
			{
				final IndexSettingType s = setting.get(i);
				// The factory picks the service class from the setting's extractor name.
				service[i] = SearchIndexServiceFactory.getIndexService(
						collectionSetting, s, schema, create, 
						synonymManager, stopwordManager, fieldStopwordManager, bannedWordManager, indexManager, 
						baseDir);
			}
		}
		catch (final NxException e)
		{
			// Closes whatever services were created before the failure, then nulls every slot so
			// no half-opened service stays reachable before the error is rethrown wrapped.
			IndexService.closeEach(service);
			Arrays.fill(service, null);
			throw new NxException(SearchIndexManager.class.getSimpleName(),
					"[ERROR] open " + SearchIndexManager.class.getSimpleName(),
					"Cannot open " + SearchIndexManager.class.getSimpleName() + ".", e);
		}
	}

	public void flush() throws NxException
	{
		// Loops to the setting count, which equals service.length. Each slot is dereferenced, so
		// this needs a prior successful open().
		final int n = setting.size();
		for (int i = 0; i < n; i++)
		{
			service[i].flush();
		}
	}

	public void clear() throws NxException
	{
		final int n = setting.size();
		for (int i = 0; i < n; i++)
		{
			service[i].clear();
		}
	}

	public void close() throws NxException
	{
		// Slots are nulled before any exception returned by closeEach is rethrown wrapped, so the
		// manager ends closed either way.
		final NxException first = IndexService.closeEach(service);
		Arrays.fill(service, null);
		if (first != null)
		{
			throw new NxException(SearchIndexManager.class.getSimpleName(),
					"[ERROR] close " + SearchIndexManager.class.getSimpleName(), "An Exception is occurred during closing "
							+ SearchIndexManager.class.getSimpleName() + ".", first);
		}
	}

	public void addDocument(final int docid, final Document d) throws NxException
	{
		final int n = service.length;
		for (int i = 0; i < n; i++)
		{
			// The document goes to each service in slot order. An exception in one service stops
			// the loop, so later services never see this document.
			service[i].addDocument(docid, d);
		}
	}

	public void updateDocument(final int docId, final Document d) throws NxException
	{
		final int n = service.length;
		for (int i = 0; i < n; i++)
		{
			service[i].updateDocument(docId, d);
		}
	}

	@Override
	public String toString()
	{
		final StringBuffer buf = new StringBuffer();
		buf.append("<b>Search Index Information</b><br>");
		for (int i = 0; i < service.length; i++)
		{
			// The slot number is written directly before each service's own description, with no
			// separator.
			buf.append(i);
			buf.append(service[i].toString());
		}

		return buf.toString();
	}

	public OperatedPostingIterator getPostings(final char[] indexId, final char[][] keyword, final int[] weight,
			final DocumentReq documentReq, final byte operation) throws NxException
	{
		// An unknown id (-1) and a slot left empty because the manager is not open both end in an
		// exception rather than a null dereference.
		final int index = nameIndex.get(indexId, 0, indexId.length);
		if (index == -1 || service[index] == null)
			throw new SearchException(SearchIndexManager.class.getSimpleName(), "[ERROR] get Postings",
					"SearchIndex does not exist : [" + new String(indexId) + "]", 34);
		return service[index].getPostings(keyword, weight, documentReq, operation);
	}

	// /////////////////////////////////////////////////////////////////////////
	// MRP Interface
	// /////////////////////////////////////////////////////////////////////////
	public char[][] getIndexKeyList(final char[] indexId, char[] key, final int start, int length) throws NxException
	{
		// Same id lookup and checks as getPostings, but the failure is a plain NxException.
		final int index = nameIndex.get(indexId, 0, indexId.length);
		if (index == -1 || service[index] == null)
			throw new NxException(SearchIndexManager.class.getSimpleName(), "[ERROR] get Index key list",
					"SearchIndex does not exist : [" + new String(indexId) + "]");
		return service[index].getIndexKeyList(key, start, length);
	}

	/**
	 * Returns the documents of the given key from position start (at most length ones),
	 * together with the total number of documents of the key.
	 */
	public IndexKeyDocsResult getIndexKeyDocList(final char[] indexId, char[] key, final int start,
			final int length)
			throws NxException
	{
		final int index = nameIndex.get(indexId, 0, indexId.length);
		if (index == -1 || service[index] == null)
			throw new NxException(SearchIndexManager.class.getSimpleName(), "[ERROR] get Index key document list",
					"SearchIndex does not exist : [" + new String(indexId) + "]");
		// Walks the key's whole posting list once: it skips start entries, copies up to length
		// entries, then drains the rest only to count them.
		final OperatedPostingIterator iter = service[index].getPosting(key);
		int current = 0;
		int docId = iter.next();
		// length must not be negative, or this allocation throws NegativeArraySizeException.
		int[] requested = new int[length];
		int requestedIdx = 0;
		// A negative value from iter.next() marks the end of the postings.
		while (docId >= 0 && current < start)
		{
			docId = iter.next();
			current++;
		}
		while (docId >= 0 && current - start < length)
		{
			requested[requestedIdx++] = docId;
			docId = iter.next();
			current++;
		}
		// Example: with 7 postings, start 5 and length 3, entries 5 and 6 are copied and
		// requestedIdx is 2, so the array is cut to 2. If start is past the end, the array is
		// empty.
		if (requestedIdx < length)
		{
			int real[] = new int[requestedIdx];
			System.arraycopy(requested, 0, real, 0, requestedIdx);
			requested = real;
		}
		// current ends as the total posting count. For 7 postings with start 2 and length 3, the
		// result holds the ids at positions 2, 3 and 4, with a total of 7.
		while (docId >= 0)
		{
			docId = iter.next();
			current++;
		}
		return new IndexKeyDocsResult(requested, current);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Memory Mamagement
	// /////////////////////////////////////////////////////////////////////////
	public int workBufferSize()
	{
		final int n = service.length;
		int size = 0;
		for (int i = 0; i < n; i++)
		{
			// Sums each service's estimate of its buffered postings. Every slot is dereferenced,
			// so this also needs the manager to be open.
			size += service[i].workBufferSize();
		}
		return size;
	}

	public void notifyAddDocument()
	{
		final int n = service.length;
		for (int i = 0; i < n; i++)
		{
			// Only text services have a posting size limit to refresh; other service types are
			// skipped.
			if (service[i] instanceof TextSearchIndexService)
				((TextSearchIndexService) service[i]).updateSemiHasAnyPostingSizeLimit();
		}
	}
	
	public void reloadFieldStopword(FieldStopwordManager fieldStopwordManager) throws NxException {
		for(int i=0;i<service.length;i++) {
			// The same manager instance is handed to every service. An exception stops the loop
			// partway.
			service[i].reloadFieldStopword(fieldStopwordManager);
		}
		
	}

	public OperatedPostingIterator getPosting(char[] indexId, char[] key) throws NxException {
		// Same id checks as getPostings, but returns the posting list of one key, not a combined
		// query result.
		final int index = nameIndex.get(indexId, 0, indexId.length);
		if (index == -1 || service[index] == null)
			throw new NxException(SearchIndexManager.class.getSimpleName(), "[ERROR] warming up index ",
					"SearchIndex does not exist : [" + new String(indexId) + "]");
		return service[index].getPosting(key);
	}
}
