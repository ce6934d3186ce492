/*
 * Chooses the concrete search index class from the index setting's extractor name, matched without
 * regard to case. FIELD, PHRASE, EPHRASE and USEREXTRACTOR each select their own class; any other
 * value, including null, falls back to the text implementation. getIndexMaker and getIndexService
 * apply the same mapping, one building index makers and the other building search services.
 */
package m2.core.index.search;

import aiur.nexus.common.NxException;

import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.IndexSettingType;
import m2.core.schema.DocumentSchema;
import m2.core.service.bannedword.BannedWordManager;
import m2.core.service.index.IndexManager;
import m2.core.service.stopword.FieldStopwordManager;
import m2.core.service.stopword.StopwordManager;
import m2.core.service.synonym.SynonymManager;

public class SearchIndexServiceFactory
{
	private final static String FIELD = "FIELD";
	private final static String PHRASE = "PHRASE";
	private final static String EPHRASE = "EPHRASE";
	private final static String USEREXTRACTOR = "USEREXTRACTOR";

	public static SearchIndexMaker getIndexMaker(final CollectionSettingType setting, final IndexSettingType s,
			final DocumentSchema schema, final String baseDir) throws NxException
	{
		// equalsIgnoreCase returns false for null, so a missing extractor selects the text maker.
		final String extractor = s.getExtractor();
		if (FIELD.equalsIgnoreCase(extractor))
			return new FieldSearchIndexMaker(setting, s, schema, baseDir);
		else if (PHRASE.equalsIgnoreCase(extractor))
			return new PhraseSearchIndexMaker(setting, s, schema, baseDir);
		else if (EPHRASE.equalsIgnoreCase(extractor))
			return new EPhraseSearchIndexMaker(setting, s, schema, baseDir);
		else if (USEREXTRACTOR.equalsIgnoreCase(extractor))
			return new TextSearchIndexMaker(setting, s, schema, baseDir, s.getUserExtractor().getIndexClass());
		else
			return new TextSearchIndexMaker(setting, s, schema, baseDir);
	}

	/**
	 * Only text services receive the IndexManager. For USEREXTRACTOR they also receive the user
	 * extractor's index and search class names, and the user extractor is read only in that
	 * branch.
	 */
	public static SearchIndexService getIndexService(final CollectionSettingType setting, final IndexSettingType s,
			final DocumentSchema schema, final boolean create, final SynonymManager synonymManager,
			final StopwordManager stopwordManager, FieldStopwordManager fieldStopwordManager,
			final BannedWordManager bannedWordManager, final IndexManager indexManager, final String baseDir)
			throws NxException
	{
		final String extractor = s.getExtractor();
		if (FIELD.equalsIgnoreCase(extractor))
			return new FieldSearchIndexService(setting, s, schema, create, synonymManager, stopwordManager, fieldStopwordManager, bannedWordManager, baseDir);
		else if (PHRASE.equalsIgnoreCase(extractor))
			return new PhraseSearchIndexService(setting, s, schema, create, synonymManager, stopwordManager, fieldStopwordManager, bannedWordManager, baseDir);
		else if (EPHRASE.equalsIgnoreCase(extractor))
			return new EPhraseSearchIndexService(setting, s, schema, create, synonymManager, stopwordManager, fieldStopwordManager, bannedWordManager, baseDir);
		else if (USEREXTRACTOR.equalsIgnoreCase(extractor))
			return new TextSearchIndexService(setting, s, schema, create, synonymManager, stopwordManager,
					fieldStopwordManager, bannedWordManager, indexManager, baseDir,
					s.getUserExtractor().getIndexClass(), s.getUserExtractor().getSearchClass());
		else
			return new TextSearchIndexService(setting, s, schema, create, synonymManager, stopwordManager, fieldStopwordManager, bannedWordManager, indexManager, baseDir);
	}
}
