/*
 * Builds a new TermExtractor from a name and an option string, choosing among n-gram, Korean,
 * English, Japanese, Chinese, BL1, field and whitespace implementations, or loading a named class
 * by reflection. createTermExtractor tests its branches top to bottom and returns the first match,
 * so a name paired with an option that none of its branches list ends in NxException. Only the BL1
 * branches read symbolMapOption, and closeExtractor just forwards to the extractor's close.
 */
package m2.core.index.extractor;

import aiur.nexus.common.NxException;

import m2.core.index.extractor.BL1.BL1Extractor;
import m2.core.index.extractor.chinese.ChineseExtractor;
import m2.core.index.extractor.english.EnglishExtractor;
import m2.core.index.extractor.japanese.JapaneseExtractor;
import m2.core.index.extractor.korean.KoreanExtractorExtend;
import m2.core.index.extractor.korean.KoreanExtractorNoun;
import m2.core.index.extractor.korean.KoreanExtractorSimple;

public class TermExtractorFactory {
	/**
	 * extractor must be non-null because it is dereferenced first, while option may be null. Names
	 * compare case-insensitively, except the BL1 prefix test, which is case-sensitive.
	 */
	public static TermExtractor createTermExtractor(String extractor,
			String option, boolean symbolMapOption) throws NxException {
		// Turning null into empty lets every option.equalsIgnoreCase call below run without a
		// NullPointerException, and a missing option then selects the default branches.
		if (option == null)
			option = "";

		// WHITE_SPACE, PHRASE and FIELD ignore the option, so they are built whatever option
		// string is passed.
		if (extractor.equalsIgnoreCase("WHITE_SPACE")) {
			return new WhiteSpaceExtractor();
		} else if ((extractor.equalsIgnoreCase("BIGRAM") || extractor
				.equalsIgnoreCase("2GRAM"))
				&& option.equalsIgnoreCase("")) {
			// Each n-gram size maps the empty option to NgramExtractor, ENG to NgramExtractorNEng
			// and STEM to NgramExtractorStem, passing the size. For example, BIGRAM with STEM
			// gives NgramExtractorStem(2), while BIGRAM with MODEL reaches the exception.
			return new NgramExtractor(2);
		} else if ((extractor.equalsIgnoreCase("BIGRAM") || extractor
				.equalsIgnoreCase("2GRAM"))
				&& option.equalsIgnoreCase("ENG")) {
			return new NgramExtractorNEng(2);
		} else if ((extractor.equalsIgnoreCase("BIGRAM") || extractor
				.equalsIgnoreCase("2GRAM"))
				&& option.equalsIgnoreCase("STEM")) {
			return new NgramExtractorStem(2);
		} else if ((extractor.equalsIgnoreCase("TRIGRAM") || extractor
				.equalsIgnoreCase("3GRAM"))
				&& option.equalsIgnoreCase("")) {
			return new NgramExtractor(3);
		} else if ((extractor.equalsIgnoreCase("TRIGRAM") || extractor
				.equalsIgnoreCase("3GRAM"))
				&& option.equalsIgnoreCase("ENG")) {
			return new NgramExtractorNEng(3);
		} else if ((extractor.equalsIgnoreCase("TRIGRAM") || extractor
				.equalsIgnoreCase("3GRAM"))
				&& option.equalsIgnoreCase("STEM")) {
			return new NgramExtractorStem(3);
		} else if ((extractor.equalsIgnoreCase("QUADGRAM") || extractor
				.equalsIgnoreCase("4GRAM"))
				&& option.equalsIgnoreCase("")) {
			return new NgramExtractor(4);
		} else if ((extractor.equalsIgnoreCase("QUADGRAM") || extractor
				.equalsIgnoreCase("4GRAM"))
				&& option.equalsIgnoreCase("ENG")) {
			return new NgramExtractorNEng(4);
		} else if ((extractor.equalsIgnoreCase("QUADGRAM") || extractor
				.equalsIgnoreCase("4GRAM"))
				&& option.equalsIgnoreCase("STEM")) {
			return new NgramExtractorStem(4);
		} else if ((extractor.equalsIgnoreCase("PHRASE"))) {
			return new KoreanPhraseExtractor(false, false, false);
		} else if (extractor.equalsIgnoreCase("KOREAN_EXTEND")
				&& option.equalsIgnoreCase("")) {
			// The Korean variants use the no-argument constructor for the empty option, (true,
			// false) for STEM and (false, true) for MODEL. KOREAN_EXTEND's MODEL branch sits
			// further down but follows the same pattern.
			return new KoreanExtractorExtend();
		} else if (extractor.equalsIgnoreCase("KOREAN_EXTEND")
				&& option.equalsIgnoreCase("STEM")) {
			return new KoreanExtractorExtend(true, false);
		} else if (extractor.equalsIgnoreCase("KOREAN")
				&& option.equalsIgnoreCase("")) {
			return new KoreanExtractorSimple();
		} else if (extractor.equalsIgnoreCase("KOREAN")
				&& option.equalsIgnoreCase("STEM")) {
			return new KoreanExtractorSimple(true, false);
		} else if (extractor.equalsIgnoreCase("KOREAN")
				&& option.equalsIgnoreCase("MODEL")) {
			return new KoreanExtractorSimple(false, true);
		} else if (extractor.equalsIgnoreCase("KOREAN_EXTEND")
				&& option.equalsIgnoreCase("MODEL")) {
			return new KoreanExtractorExtend(false, true);
		} else if (extractor.equalsIgnoreCase("KOREAN_NOUN")
				&& option.equalsIgnoreCase("")) {
			return new KoreanExtractorNoun();
		} else if (extractor.equalsIgnoreCase("KOREAN_NOUN")
				&& option.equalsIgnoreCase("STEM")) {
			return new KoreanExtractorNoun(true, false);
		} else if (extractor.equalsIgnoreCase("KOREAN_NOUN")
				&& option.equalsIgnoreCase("MODEL")) {
			return new KoreanExtractorNoun(false, true);
		} else if (extractor.equalsIgnoreCase("ENGLISH")
				&& option.equalsIgnoreCase("")) {
			return new EnglishExtractor(false);
		} else if (extractor.equalsIgnoreCase("ENGLISH")
				&& option.equalsIgnoreCase("STEM")) {
			return new EnglishExtractor(true);
		} else if ((extractor.equalsIgnoreCase("ENGLISH") || extractor
				.equalsIgnoreCase("EPHRASE"))
				&& option.equalsIgnoreCase("")) {
			// EPHRASE builds the same EnglishExtractor as ENGLISH, passing true only for STEM.
			return new EnglishExtractor(false);
		} else if ((extractor.equalsIgnoreCase("ENGLISH") || extractor
				.equalsIgnoreCase("EPHRASE"))
				&& option.equalsIgnoreCase("STEM")) {
			return new EnglishExtractor(true);
		} else if (extractor.equalsIgnoreCase("JAPANESE")
				&& option.equalsIgnoreCase("")) {
			// Japanese and Chinese accept only the empty option, and any other option raises
			// NxException. JAPANESE_EXTEND differs from JAPANESE only in the second constructor
			// argument.
			return new JapaneseExtractor(false, false, true);
		} else if (extractor.equalsIgnoreCase("JAPANESE_EXTEND")
				&& option.equalsIgnoreCase("")) {
			return new JapaneseExtractor(false, true, true);
		} else if (extractor.equalsIgnoreCase("CHINESE")
				&& option.equalsIgnoreCase("")) {
			return new ChineseExtractor(false);
		} else if (extractor.startsWith("BL1") && option.equalsIgnoreCase("")
				&& !symbolMapOption) {
			// the character set name follows the first underscore
			String charSet = extractor.substring(extractor.indexOf("_") + 1);
			// With no underscore, indexOf returns -1 and the substring starts at 0, so the whole
			// name becomes the character set: BL1 gives BL1, while BL1_X gives X. Across these
			// four branches the second argument is true for STEM, and the third mirrors
			// symbolMapOption.
			return new BL1Extractor(charSet, false, false);
		} else if (extractor.startsWith("BL1") && option.equalsIgnoreCase("STEM")
				&& !symbolMapOption) {
			String charSet = extractor.substring(extractor.indexOf("_") + 1);
			return new BL1Extractor(charSet, true, false);
		} else if (extractor.startsWith("BL1") && option.equalsIgnoreCase("")
				&& symbolMapOption) {
			String charSet = extractor.substring(extractor.indexOf("_") + 1);
			return new BL1Extractor(charSet, false, true);
		} else if (extractor.startsWith("BL1") && option.equalsIgnoreCase("STEM")
				&& symbolMapOption) {
			String charSet = extractor.substring(extractor.indexOf("_") + 1);
			return new BL1Extractor(charSet, true, true);
		} else if (extractor.equalsIgnoreCase("FIELD")) {
			return new FieldExtractor();
		} else if (extractor.equalsIgnoreCase("USEREXTRACTOR")) {
			// The option string is reused here as the fully qualified name of the class to load.
			return getUserExtractor(option);
		} else
			throw new NxException("TermExtractorFactory",
					"[ERROR] create TermExtractor",
					"Unknwon TermExtractor [extractor:" + extractor
							+ ", option:" + option + "]");
	}

	private static TermExtractor getUserExtractor(String className)
			throws NxException {
		Object userExtractor;
		try {
			// Rejecting a null or empty name here keeps Class.forName from being called without a
			// class name.
			if (className == null || className.equals("")) {
				throw new NxException("TermExtractorFactory",
						"[ERROR] Name of user extractor is not defined.",
						className);
			}
			// newInstance needs an accessible no-argument constructor and otherwise throws
			// InstantiationException or IllegalAccessException, which are handled below.
			userExtractor = Class.forName(className).newInstance();

			// This rejects loaded classes that do not implement TermExtractor, so the cast on the
			// return line cannot fail.
			if (!(userExtractor instanceof TermExtractor))
				throw new NxException("TermExtractorFactory",
						"Specified class is not instance of user extractor.",
						className);
		} catch (InstantiationException e1) {
			// Each reflection failure is printed to standard output and then rethrown as
			// NxException with the class name and the original message. Callers therefore see
			// these checked failures as NxException.
			System.out
					.println("[TermExtractorFactory] : Cannot Instantiate specified class : "
							+ className);
			throw new NxException("TermExtractorFactory",
					"Cannot Instantiate specified class : " + className,
					e1.getMessage());
		} catch (IllegalAccessException e2) {
			System.out
					.println("[TermExtractorFactory] : Illegal access : "
							+ className);
			throw new NxException("TermExtractorFactory", "Illegal access : "
					+ className, e2.getMessage());
		} catch (ClassNotFoundException e3) {
			System.out.println("[TermExtractorFactory] : Class not found : "
					+ className);
			throw new NxException("TermExtractorFactory", "Class not found : "
					+ className, e3.getMessage());
		}
		return (TermExtractor) userExtractor;
	}

	public static void closeExtractor(TermExtractor extractor) {
		// There is no null check, so a null extractor throws NullPointerException here.
		extractor.close();
	}
}
