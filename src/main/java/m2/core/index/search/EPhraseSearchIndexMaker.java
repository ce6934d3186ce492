/*
 * Builds a search index plus a phrase index of adjacent term pairs. addDocument passes each field
 * value, after optional symbol mapping, to indexString, which splits it into lines and extracts
 * terms. Each term goes to the base run writer and each consecutive pair goes to an in-memory
 * phrase vocabulary. flushAndRestart writes that vocabulary as a run and partially merges the
 * runs; close writes the last run, merges all runs into the phrase B-tree file, deletes the runs
 * and closes the extractor.
 */
package m2.core.index.search;

import aiur.forge.util.UnitUtil;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import java.io.IOException;

import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.IndexSettingType;
import m2.core.index.extractor.LineExtractor;
import m2.core.index.extractor.TermExtractor;
import m2.core.index.extractor.TermExtractorFactory;
import m2.core.posting.bulk.AscendingPostingBtreeMerger;
import m2.core.posting.bulk.AscendingPostingBulkMergeWriter;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.structure.btree.bulk.BulkRunManager;
import m2.core.structure.btree.bulk.BulkRunMerger;

public class EPhraseSearchIndexMaker extends SearchIndexMaker
{
	private final TermExtractor extractor;
	private final LineExtractor lineExtractor;
	
	private final String phraseIndexTempFilename;
	private final String phraseIndexFilename;

	private final BulkRunManager phraseRunManager;
	private MemoryVocabulary phraseRunWriter;

	public EPhraseSearchIndexMaker(CollectionSettingType cs, IndexSettingType s, DocumentSchema schema, String baseDir) throws NxException
	{
		super(cs, s, schema, baseDir);
		// Example: base "idx" gives "idx.phrase", and the runs go under "idx.phrase.temp".
		phraseIndexFilename = indexFilename + ".phrase";
		phraseIndexTempFilename = phraseIndexFilename + ".temp";
		phraseRunManager = new BulkRunManager(phraseIndexTempFilename);
		phraseRunWriter = new MemoryVocabulary();
		
		try
		{
			extractor = TermExtractorFactory.createTermExtractor(s.getExtractor(), s.getExtractorOption(), s.isUseExtractorSymbolMap());
			lineExtractor = new LineExtractor();

			for (int i = 0; i < numIndexField; i++)
			{
				if (indexField[i].isMutable())
					throw new NxException("EPhraseSearchIndexMaker", "[ERROR] initialize PhraseSearchIndexMaker",
							"Mutable field cannot be used search index : " + s.getId());
			}
		}
		catch (NxException e)
		{
			// Also catches the mutable-field exception above, so callers see this message with the
			// earlier one as its cause.
			throw new NxException("EPhraseSearchIndexMaker", "[ERROR] initialize PhraseSearchIndexMaker",
					"Cannot create PhraseSearchIndexMaker instance : " + s.getId(), e);
		}
	}
	
	@Override
	public void addDocument(int docid, Document d) throws NxException
	{
		
		// Both writers register the docid before any term, so the terms that follow belong to this
		// document in both indexes.
		runWriter.addDocument(docid);
		phraseRunWriter.addDocument(docid);

		for (int i = 0; i < numIndexField; i++)
		{
			if (indexField[i].isMultiple())
			{
				char[][] values = d.getMultiChar(indexField[i], indexFieldPosition[i]);
				for (int v = 0; v < values.length; v++)
				{
					if (useSymbolMap)
						values[v] =
							symbolMap.get(values[v]);
					indexString(extractor,values[v]);
				}
			}
			else
			{
				char[] value =
					d.getChar(indexField[i], indexFieldPosition[i]);
				if (useSymbolMap)
					value = symbolMap.get(value);
				indexString(extractor,value);
			}
		}

	}

	/**
	 * Reused across calls; oldTermBuffer holds the left term of the next pair.
	 */
	private CharVector oldTermBuffer = new CharVector();
	private CharVector termBuffer = new CharVector();
	private char[] phraseBuffer = new char[0];
	
	private void indexString(TermExtractor extractor, char[] term)
			throws NxException
	{
		// line extractor를 setInput한다.
		lineExtractor.setInput(term);
		CharVector line = new CharVector();
		// 라인을 순차적으로 가져온다.
		while (lineExtractor.next(line))
		{
			extractor.setInput(line.vector, line.start, line.length);

			// 한 라인의 첫번째 term가져오기
			boolean found = false;
			// Terms longer than 128 chars are skipped, and the first term that fits starts the
			// chain; a line with none adds nothing.
			while (extractor.next(oldTermBuffer))
			{
				if (oldTermBuffer.length <= 128)
				{
					found = true;
					break;
				}
			}
			if (!found)
				continue;
			runWriter.addCharTerm(oldTermBuffer);
			while (extractor.next(termBuffer))
			{
				// Skipped long terms break no chain, so the terms on either side of one become a
				// pair.
				if (termBuffer.length > 128)
					continue;
				runWriter.addCharTerm(termBuffer);
				// Phrase 추가
				int size = oldTermBuffer.length + termBuffer.length + 1;
				// The buffer only grows and is reused; size bounds what is written.
				if (phraseBuffer.length < size)
					phraseBuffer = new char[size];
				
				System.arraycopy(oldTermBuffer.vector, oldTermBuffer.start, phraseBuffer, 0, oldTermBuffer.length);
				phraseBuffer[oldTermBuffer.length] = 0;
				System.arraycopy(termBuffer.vector, termBuffer.start, phraseBuffer, oldTermBuffer.length+1, termBuffer.length);
				phraseRunWriter.addCharTerm(phraseBuffer, 0, size);
				// The current term becomes the left half of the next pair.
				oldTermBuffer.init(termBuffer.vector, termBuffer.start, termBuffer.length);
			}
			
		}
	}

	@Override
	public long approxSize()
	{
		// Includes the phrase vocabulary so size-based flushing also counts phrase data.
		return phraseRunWriter.approximateSize() + super.approxSize();
	}

	private void flushPhrase() throws NxException
	{
		try
		{
			System.out.println("EPhraseSearchIndex flushing");
			phraseRunManager.writeRun(phraseRunWriter);

			BulkRunMerger phraseRunMerger = new AscendingPostingBulkMergeWriter();
			// Each flush writes a run and then partially merges the runs on disk, so the final
			// merge in close has fewer runs to combine.
			phraseRunManager.doPartialMerge(phraseRunMerger);
		}
		catch (NxException e)
		{
			throw new NxException("EPhraseSearchIndexMaker", "[ERROR] flush phrase",
					"Cannot flush PhraseSearchIndex : " + indexId, e);
		}
	}

	@Override
	public void flushAndRestart() throws NxException
	{
		// The base index is flushed first; if it throws, the phrase vocabulary is not flushed.
		super.flushAndRestart();

		try
		{
			flushPhrase();
			// A fresh vocabulary keeps flushed pairs from being written again in the next run.
			phraseRunWriter = new MemoryVocabulary();
		}
		catch (NxException e)
		{
			throw new NxException("EPhraseSearchIndexMaker", "[ERROR] flush and restart",
					"Cannot flush and restart PhraseSearchIndex : " + indexId, e);
		}
	}

	/**
	 * Run Buffer를 직접 디스크에 기록하고, 디스크상의 Run들을 최종적으로 병합한다.
	 * 
	 * @throws NxException
	 */
	@Override
	public void close() throws NxException
	{
		// The base index closes first, and the phrase runs are then finished.
		super.close();
		
		try
		{
			// 남아 있는 Run Buffer를 기록한다.
			phraseRunManager.writeRun(phraseRunWriter);

			// 최종 머징
			BulkRunMerger phraseRunMerger = new AscendingPostingBtreeMerger(phraseIndexFilename,
					UnitUtil.toInt(collectionSetting.getBTreePageSize()),
					1.0f);
			phraseRunManager.doFinalMerge(phraseRunMerger);

			// Run들 삭제
			phraseRunManager.deleteAllFile();

			// After this, addDocument or approxSize would throw NullPointerException.
			phraseRunWriter = null;
			
			TermExtractorFactory.closeExtractor(extractor);
		}
		catch (NxException e)
		{
			throw new NxException("EPhraseSearchIndexMaker", "[ERROR] close EPhraseSearchIndex",
					"An Exception is occurred during closing EPhraseSearchIndex : " + indexId, e);
		}
		catch (IOException e)
		{
			throw new NxException("EPhraseSearchIndexMaker", "[ERROR] close EPhraseSearchIndex",
					"An Exception is occurred during closing EPhraseSearchIndex : " + indexId, e);
		}
	}	
}
