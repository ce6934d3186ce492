/*
 * Stand-in for the language codes of the licensed linguistics platform com.basistech.rlp (outside
 * code that cannot be had; see rlp.RLPEnvironment). The languages are the ISO 639 ones the JVM
 * knows.
 */
package com.basistech.util;

import java.util.Locale;

public final class LanguageCode {

	private static final LanguageCode[] VALUES;

	static {
		String[] codes = Locale.getISOLanguages();
		VALUES = new LanguageCode[codes.length];
		for (int i = 0; i < codes.length; i++)
			VALUES[i] = new LanguageCode(codes[i]);
	}

	private final Locale locale;

	private LanguageCode(String iso639) {
		locale = new Locale(iso639);
	}

	public static LanguageCode[] values() {
		return VALUES.clone();
	}

	/**
	 * The language of a two- or three-letter ISO 639 code (any case); null for an unknown code.
	 */
	public static LanguageCode lookupByISO639(String code) {
		for (LanguageCode l : VALUES) {
			if (l.locale.getLanguage().equalsIgnoreCase(code))
				return l;
			try {
				if (l.locale.getISO3Language().equalsIgnoreCase(code))
					return l;
			} catch (java.util.MissingResourceException e) {
			}
		}
		return null;
	}

	public String languageName() {
		return locale.getDisplayLanguage(Locale.ENGLISH);
	}

	@Override
	public String toString() {
		return languageName();
	}
}
