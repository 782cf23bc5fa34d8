package com.beldeza.tsp;

/**
 * Various utilities
 */
public class Utility {

	/**
	 * Returns the requested number of characters (or the entire
	 * string if it is shorter), and does not throw an exception
	 * for nulls or bad length.
	 * @param target The String object to be trimmed, returned intact 
	 * 		if shorter than the desired number of characters.
	 * @param want The desired length
	 * @return The first <code>want</code> characters of the String
	 */
	public static String stringGetFirstPortion(String target, int want) {
		if (target==null) {
			return null;
		} else if (target.length()<= want) {
			return target;
		} else {
			return target.substring(0, want);
		}
	
	}

	
	/**
	 * Checks whether this non-null string has characters 
	 * other than whitespace.
	 * @param s		The String to be check
	 * @return true if there is not at least one non-whitespace character
	 */
	public static final boolean isEmpty(String s) {
		return (s == null) ? true :  (s.trim().length() == 0);
	}

}
