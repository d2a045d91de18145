package net.rbgrn.lightracer;

/**
 * Checks words against a list of profane terms.
 */
public class ProfanityChecker {
	static private final String[] badWords = new String[] { "ass", "damn", "shit", "fuck", "penis", "cock", "dick", "vagina", "pussy", "cunt", "gay", "homo", "nigger", "fag", "queer", "chink", "spic", "jew", "kike", "tit", "lesbian", "dyke", "lesbo" };

	/**
	 * Determines if the word contains any of the vulgar or offensive terms
	 */
	public static boolean checkProfane(String word) {
		boolean result = false;
		
		for (String badWord : badWords) {
			if (word.toLowerCase().contains(badWord)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
}
