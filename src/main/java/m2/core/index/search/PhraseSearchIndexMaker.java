/*
 * Adds a phrase index to the search index build, keyed by pairs of adjacent terms: the earlier
 * term, a zero char, then the later term. For each document, every indexed field value (every
 * value of a multi-valued field) is symbol-mapped if enabled, split into lines and then into
 * terms. Each term goes to the inherited runWriter and each adjacent pair to phraseRunWriter.
 * flushAndRestart writes the phrase run and partially merges runs, then starts an empty
 * vocabulary. close writes the last run, merges all runs into a B-tree file with the ".phrase"
 * suffix and deletes the temp runs.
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

public class PhraseSearchIndexMaker extends SearchIndexMaker {
	private final TermExtractor extractor;
	private final LineExtractor lineExtractor;

	private final String phraseIndexTempFilename;
	private final String phraseIndexFilename;

	private final BulkRunManager phraseRunManager;

	private MemoryVocabulary phraseRunWriter;

	public PhraseSearchIndexMaker(CollectionSettingType cs, IndexSettingType s, DocumentSchema schema, String baseDir)
			throws NxException {
		super(cs, s, schema, baseDir);

		phraseIndexFilename = indexFilename + ".phrase";
		phraseIndexTempFilename = phraseIndexFilename + ".temp";
		phraseRunManager = new BulkRunManager(phraseIndexTempFilename);
		phraseRunWriter = new MemoryVocabulary();

		try {
			extractor = TermExtractorFactory.createTermExtractor(s.getExtractor(), s.getExtractorOption(),
					s.isUseExtractorSymbolMap());
			lineExtractor = new LineExtractor();

			// Mutable fields are rejected. That exception, like an extractor failure, is caught
			// below and rewrapped with the index ID.
			for (int i = 0; i < numIndexField; i++) {
				if (indexField[i].isMutable()) {
					throw new NxException("PhraseSearchIndexMaker", "[ERROR] initialize PhraseSearchIndexMaker",
							"Mutable field cannot be used search index : " + s.getId());
				}
			}
		} catch (NxException e) {
			throw new NxException("PhraseSearchIndexMaker", "[ERROR] initialize PhraseSearchIndexMaker",
					"Cannot create PhraseSearchIndexMaker instance : " + s.getId(), e);
		}
	}

	@Override
	public void addDocument(int docid, Document d) throws NxException {
		// Both writers must be set to the same document before any term is added, as
		// MemoryVocabulary asserts.
		runWriter.addDocument(docid);
		phraseRunWriter.addDocument(docid);

		for (int i = 0; i < numIndexField; i++) {
			if (indexField[i].isMultiple()) {
				char[][] values = d.getMultiChar(indexField[i], indexFieldPosition[i]);
				for (int v = 0; v < values.length; v++) {
					if (useSymbolMap) {
						values[v] = symbolMap.get(values[v]);
					}
					indexString(extractor, values[v]);
				}
			} else {
				char[] value = d.getChar(indexField[i], indexFieldPosition[i]);
				if (useSymbolMap) {
					value = symbolMap.get(value);
				}
				indexString(extractor, value);
			}
		}
	}

	/**
	 * These buffers are reused across calls: oldTermBuffer holds the previous term of the current
	 * line, and phraseBuffer only ever grows.
	 */
	private CharVector oldTermBuffer = new CharVector();
	private CharVector termBuffer = new CharVector();
	private char[] phraseBuffer = new char[0];

	private void indexString(TermExtractor extractor, char[] term) throws NxException {
		lineExtractor.setInput(term);
		CharVector line = new CharVector();
		// Pairs never span lines, because each line starts again from its own first term.
		while (lineExtractor.next(line)) {
			extractor.setInput(line.vector, line.start, line.length);
			// skip terms longer than 128 chars to find the first term of the line
			boolean hasTerm = false;
			while (extractor.next(oldTermBuffer)) {
				if (oldTermBuffer.length > 128) {
					continue;
				}
				hasTerm = true;
				break;
			}
			if (!hasTerm) {
				continue;
			}

			runWriter.addCharTerm(oldTermBuffer);

			while (extractor.next(termBuffer)) {
				// A skipped long term does not break the sequence: the next kept term pairs with
				// the last kept one.
				if (termBuffer.length > 128) {
					continue;
				}

				runWriter.addCharTerm(termBuffer);

				// phrase key: previous term, '\0', current term
				int size = oldTermBuffer.length + termBuffer.length + 1;
				// For "new" and "york", size is 3 + 4 + 1 = 8, with the zero at offset 3.
				if (phraseBuffer.length < size) {
					phraseBuffer = new char[size];
				}
				System.arraycopy(oldTermBuffer.vector, oldTermBuffer.start, phraseBuffer, 0, oldTermBuffer.length);
				phraseBuffer[oldTermBuffer.length] = 0;
				System.arraycopy(termBuffer.vector, termBuffer.start, phraseBuffer, oldTermBuffer.length + 1,
						termBuffer.length);
				phraseRunWriter.addCharTerm(phraseBuffer, 0, size);

				// The current term becomes the left side of the next pair.
				oldTermBuffer.init(termBuffer.vector, termBuffer.start, termBuffer.length);
			}

		}
	}

	@Override
	public long approxSize() {
		// Adds the phrase vocabulary's estimate to the total.
		return phraseRunWriter.approximateSize() + super.approxSize();
	}

	private void flushPhrase() throws NxException {
		try {
			System.out.println("PhraseSearchIndex flushing");
			phraseRunManager.writeRun(phraseRunWriter);
			// After this run is written, the runs are merged with the bulk merge writer; the
			// B-tree is built only in close.
			BulkRunMerger phraseRunMerger = new AscendingPostingBulkMergeWriter();
			phraseRunManager.doPartialMerge(phraseRunMerger);
		} catch (NxException e) {
			throw new NxException("PhraseSearchIndexMaker", "[ERROR] flush phrase", "Cannot flush PhraseSearchIndex : "
					+ indexId, e);
		}
	}

	@Override
	public void flushAndRestart() throws NxException {
		super.flushAndRestart();
		try {
			flushPhrase();
			// A fresh vocabulary replaces the flushed one, so its keys and postings no longer stay
			// in memory.
			phraseRunWriter = new MemoryVocabulary();
		} catch (NxException e) {
			throw new NxException("PhraseSearchIndexMaker", "[ERROR] flush and restart",
					"Cannot flush and restart PhraseSearchIndex : " + indexId, e);

		}
	}

	@Override
	public void close() throws NxException {
		super.close();

		try {
			// The last in-memory run must be written before the final merge so that its postings
			// reach the B-tree.
			phraseRunManager.writeRun(phraseRunWriter);

			BulkRunMerger phraseRunMerger = new AscendingPostingBtreeMerger(phraseIndexFilename,
					UnitUtil.toInt(collectionSetting.getBTreePageSize()), 1.0f);

			phraseRunManager.doFinalMerge(phraseRunMerger);
			phraseRunManager.deleteAllFile();
			// close must come last: the phrase writer is null afterward, so a later addDocument
			// cannot go through.
			phraseRunWriter = null;

			TermExtractorFactory.closeExtractor(extractor);

		} catch (NxException e) {
			throw new NxException("PhraseSearchIndexMaker", "[ERROR] close PhraseSearchIndex",
					"An Exception is occurred during closing PhraseSearchIndex : " + indexId, e);
		} catch (IOException e) {
			throw new NxException("PhraseSearchIndexMaker", "[ERROR] close PhraseSearchIndex",
					"An Exception is occurred during closing PhraseSearchIndex : " + indexId, e);
		}
	}
}
