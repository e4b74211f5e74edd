/*
 * Splits a string into extents, each holding a leading run of separator characters, the following
 * run of word characters and the trailing run of separators. Each next() call cuts those three
 * runs off the front of the held string, so hasNext() and next() share that shrinking state. When
 * a line separator is given, a trailing run is cut just after its first line separator and the
 * rest goes back to the front of the string, so an extent's postfix never runs past a line break
 * while text remains.
 */
package util.jAdv;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class WordExtentIterator implements Iterator<WordExtentIterator.WordExtent> {

	private String str = null;
	/**
	 * Default separator set; both constructors replace it with their own argument.
	 */
	private String separators = "\n\r\t ,./?\\|!*+-=:;";
	private String lineSeparator = null;

	public static class WordExtent {
		private String prefix = null;
		private String word = null;
		private String postfix = null;
		
		public WordExtent() {
		}
		
		public WordExtent(String lword) {
			word = lword;
		}
		
		public WordExtent(String lprefix, String lword, String lpostfix) {
			prefix = lprefix;
			word = lword;
			postfix = lpostfix;
		}

		public String getPostfix() {
			return postfix;
		}

		public String getPrefix() {
			return prefix;
		}

		public String getWord() {
			return word;
		}
		
		@Override
		public String toString() {
			return super.toString() + " prefix=\"" + prefix + "\"" +
					", word=\"" + word + "\"" +
					", postfix=\"" + postfix + "\"";
		}
		
	}

	public WordExtentIterator(String lstrToIterate, String llineSeparator, String lwordSeparators) {
		str = lstrToIterate;
		separators = lwordSeparators;
		lineSeparator = llineSeparator;
	}

	public WordExtentIterator(String lstrToIterate, String llineSeparator) {
		this(lstrToIterate, llineSeparator, "\n\r\t ,./?\\|!*+-=:;");
	}

	@Override
	public boolean hasNext() {
		// True only if some character remains that is not a separator; a string of nothing but
		// separators gives false, though next() would still return one extent with an empty word
		// for it.
		boolean lval = false;

		if (!StrAdv.isEmpty(str)) {

			for (int i = 0; i < str.length(); i++) {
				char lsCh = str.charAt(i);
				boolean lequals = false;
				for (int j = 0; j < separators.length(); j++) {
					if (lsCh == separators.charAt(j)) {
						lequals = true;
						break;
					}
				}
				if (!lequals) {
					lval = true;
					break;
				}
			}

		}

		return lval;
	}

	@Override
	public WordExtent next() {
		if (StrAdv.isEmpty(str)) {
			throw new NoSuchElementException();
		}
		
		String lpref = cutSeparators();
		String lword = cutWord();
		String lpostf = cutSeparators();
		
		// Separators following the first line separator are pushed back so they become the next word's prefix
		if (lineSeparator != null) {
			int lstraySeparator = lpostf.indexOf(lineSeparator);
			// Example with "\n": postfix ", \n " and remaining text "b" give index 2, below 3, so
			// the string becomes " b" and the postfix shrinks to ", \n".
			if (lstraySeparator >= 0 && lstraySeparator < lpostf.length() - 1 && !StrAdv.isEmpty(str)) {
				str = lpostf.substring(lstraySeparator + lineSeparator.length()) + str;
				lpostf = lpostf.substring(0, lstraySeparator + lineSeparator.length());
			}
		}
		
		return new WordExtent(lpref, lword, lpostf);
	}

	/**
	 * Removes the leading run of separator characters from the held string and returns it, or ""
	 * if the string is empty or starts with a word character.
	 */
	private String cutSeparators() {
		String lval = "";
		
		if (StrAdv.isEmpty(str)) {
			return lval;
		}
		
		for (int i = 0; i < str.length(); i++) {
			char lsCh = str.charAt(i);
			boolean lequals = false;
			for (int j = 0; j < separators.length(); j++) {
				if (lsCh == separators.charAt(j)) {
					lequals = true;
					break;
				}
			}
			if (!lequals) {
				break;
			}
			lval += lsCh;
		}
		
		if (lval.length() == str.length()) {
			str = "";
		} else {
			str = str.substring(lval.length());
		}
		
		return lval;
	}
	
	/**
	 * Counterpart of cutSeparators: removes and returns the leading run of non-separator
	 * characters, stopping at the first separator.
	 */
	private String cutWord() {
		String lval = "";
		
		if (StrAdv.isEmpty(str)) {
			return lval;
		}
		
		for (int i = 0; i < str.length(); i++) {
			char lsCh = str.charAt(i);
			boolean lequals = false;
			for (int j = 0; j < separators.length(); j++) {
				if (lsCh == separators.charAt(j)) {
					lequals = true;
					break;
				}
			}
			if (lequals) {
				break;
			}
			lval += lsCh;
		}
		
		if (lval.length() == str.length()) {
			str = "";
		} else {
			str = str.substring(lval.length());
		}
		
		return lval;
	}	
	
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("Удаление не поддерживается.");
	}

	/**
	 * Prints every extent of a sample text split on "\n" line breaks.
	 */
	public static void main(String[] args) {
		Iterator<WordExtent> lsI = new WordExtentIterator("; 678**!! hjkk/.,\n" +
				",mmnvhgy hjj.hjjo,7", "\n");
		while (lsI.hasNext()) {
			System.out.println(lsI.next());
		}
	}

}
