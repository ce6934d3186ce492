/*
 * Stand-in for the character class helpers of the Japanese morphological analyzer of
 * com.diquest.jpiana (outside code that cannot be had).
 */
package com.diquest.jpiana.util;

public class JapaneseUtil {

	/**
	 * Han ideographs (with the iteration mark 々).
	 */
	public static boolean isKanji(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}

	/**
	 * Full- and half-width katakana, with the long sound mark ー; the middle dot ・ is not one.
	 */
	public static boolean isKatakana(char c) {
		return (c >= '\u30A1' && c <= '\u30FF' && c != '\u30FB') || (c >= '\u31F0' && c <= '\u31FF')
				|| (c >= '\uFF66' && c <= '\uFF9F');
	}

	public static boolean isHiragana(char c) {
		return c >= '\u3041' && c <= '\u309F';
	}

	/**
	 * Latin letters, ASCII or full width.
	 */
	public static boolean isAlpha(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '\uFF21' && c <= '\uFF3A')
				|| (c >= '\uFF41' && c <= '\uFF5A');
	}

	/**
	 * Digits, ASCII or full width.
	 */
	public static boolean isNum(char c) {
		return (c >= '0' && c <= '9') || (c >= '\uFF10' && c <= '\uFF19');
	}
}
