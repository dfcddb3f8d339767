package de.jalvivik.util;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Input filter for nicknames: keeps ASCII letters, digits, the German umlauts and sharp s, and
 * '-', '_' and '.'; drops any other character.
 */
public class LoginFilter implements InputFilter {
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
			int dend) {
		SpannableStringBuilder filtered = null;
		
		// Backwards, so deleting a character leaves the offsets of the ones still to check.
		for (int i = end - 1; i >= start; i--) {
			if (!isAllowed(source.charAt(i))) {
				if (filtered == null) {
					// The copy is made only at the first disallowed char, so input with none
					// allocates nothing and returns null.
					filtered = new SpannableStringBuilder(source, start, end);
				}
				// Offsets are relative to start. For "a!b" with start 0, index 1 is deleted,
				// leaving "ab".
				filtered.delete(i - start, i - start + 1);
			}
		}
		
		// null keeps the source unchanged
		return filtered;
	}
	
	private static boolean isAllowed(char c) {
		// Chars are checked one by one, so a decomposed umlaut keeps its base letter and loses the
		// combining mark.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| "äöüÄÖÜß-_.".indexOf(c) != -1;
	}
}
