/*
 * Builds the full-text index for each document. For every configured index field, each value is
 * optionally passed through the symbol map and split into lines. Each line is then broken into
 * terms, and the terms are handed to the run writer after the document id has been registered with
 * it. The term extractor is built once in the constructor, from the index settings or a user
 * class, and is released in close only after the parent has closed.
 */
package m2.core.index.search;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.IndexSettingType;
import m2.core.index.extractor.LineExtractor;
import m2.core.index.extractor.TermExtractor;
import m2.core.index.extractor.TermExtractorFactory;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;

public class TextSearchIndexMaker extends SearchIndexMaker {
    private final TermExtractor extractor;
    private final LineExtractor lineExtractor;

    public TextSearchIndexMaker(CollectionSettingType cs, IndexSettingType s,
            DocumentSchema schema, String baseDir) throws NxException {
        super(cs, s, schema, baseDir);
        try {
            // The extractor comes from the index setting's extractor name, its option string and
            // its symbol-map flag; a factory failure is rewrapped with the index id.
            extractor = TermExtractorFactory.createTermExtractor(s
                    .getExtractor(), s.getExtractorOption(), s
                    .isUseExtractorSymbolMap());
            lineExtractor = new LineExtractor();
        } catch (NxException e) {
            throw new NxException("TextSearchIndexMaker",
                    "[ERROR] initialize TextSearchIndexMaker",
                    "Cannot create TextSearchIndexMaker instance : "
                            + s.getId(), e);
        }
    }

    public TextSearchIndexMaker(CollectionSettingType cs, IndexSettingType s,
            DocumentSchema schema, String baseDir, String userClass)
            throws NxException {
        super(cs, s, schema, baseDir);
        try {
            // Same as the other constructor, except that userClass takes the place of the
            // extractor option from the settings.
            extractor = TermExtractorFactory.createTermExtractor(s
                    .getExtractor(), userClass, s.isUseExtractorSymbolMap());
            lineExtractor = new LineExtractor();
        } catch (NxException e) {
            throw new NxException("TextSearchIndexMaker",
                    "[ERROR] initialize TextSearchIndexMaker",
                    "Cannot create TextSearchIndexMaker instance : "
                            + s.getId(), e);
        }
    }

    public void addDocument(int docid, Document d) throws NxException {
        // The document id goes to the writer before any of its terms, so every term added below,
        // from every field, follows it.
        runWriter.addDocument(docid);
        for (int i = 0; i < numIndexField; i++) {
            // For a multi-valued field, each value is indexed on its own, but all values land
            // under the same document id.
            if (indexField[i].isMultiple()) {
                char values[][] = d.getMultiChar(indexField[i],
                        indexFieldPosition[i]);
                for (int v = 0; v < values.length; v++) {
                    if (useSymbolMap) {
                        // The mapped value replaces the entry in the array returned by the
                        // document.
                        values[v] = symbolMap.get(values[v]);
                    }
                    indexString(extractor, values[v]);
                }
            } else {
                char value[] = d
                        .getChar(indexField[i], indexFieldPosition[i]);
                if (useSymbolMap) {
                    value = symbolMap.get(value);
                }
                indexString(extractor, value);
            }
        }
    }

    /**
     * One buffer is reused for every term of every call: each term overwrites the last, and
     * addCharTerm receives this same object each time.
     */
    private CharVector termBuffer = new CharVector();

    private void indexString(TermExtractor extractor, char term[])
            throws NxException {
        lineExtractor.setInput(term);
        CharVector line = new CharVector();
        while (lineExtractor.next(line)) {
            extractor.setInput(line.vector, line.start, line.length, true);
            while (extractor.next(termBuffer)) {
                // Terms longer than 128 characters are dropped silently; for example, a
                // 200-character token never reaches the writer.
                if (termBuffer.length > 128) {
                    continue;
                }
                runWriter.addCharTerm(termBuffer);
            }
            // After the regular terms run out, any remnant terms are drained with the same
            // 128-character limit.
            while (extractor.nextRemnant(termBuffer)) {
                if (termBuffer.length > 128) {
                    continue;
                }
                runWriter.addCharTerm(termBuffer);
            }
        }
    }

    public void close() throws NxException {
        // The parent is closed first; the extractor is then closed through the factory that
        // created it.
        super.close();
        TermExtractorFactory.closeExtractor(extractor);
    }

}
