package com.zalretra.lightracer3dbasic;

/**
 * Utility class to check text for profane words.
 */
public class ProfanityChecker {
	private static final String[] badWords = {"ass", "damn", "shit", "fuck", "penis", "cock", 
		"dick", "vagina", "pussy", "cunt", "gay", "homo", "nigger", "fag", "queer", "chink", 
		"spic", "jew", "kike", "tit", "lesbian", "dyke", "lesbo"};
	
	/**
	 * See if text contains any profane words
	 * 
	 * @param word the word to check
	 * @return true for profane, false otherwise
	 */
	public static boolean checkProfane(String word) {
		boolean result = false;
		for (String bad : badWords) {
			// Matching is a case-insensitive substring test, so any word containing a listed
			// entry counts as profane. A null word throws.
			if (word.toLowerCase().contains(bad)) {
				result = true;
				// Stops at the first match since one hit decides the result.
				break;
			}
		}
		return result;
	}
}
