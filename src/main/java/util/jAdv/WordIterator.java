/*
 * Turns the extents of WordExtentIterator into strings, either the bare word or the word with its
 * surrounding separators. Joined in order, untrimmed results give back the consumed text, since
 * separators pushed back after a line break reappear as a later prefix.
 */
package util.jAdv;

import java.util.Iterator;

public class WordIterator implements Iterator<String> {

	private boolean trimWords = true;
	private WordExtentIterator iterator = null;
	
	public WordIterator(String lstrToIterate, String llineSeparator, String lwordSeparators) {
		iterator = new WordExtentIterator(lstrToIterate, llineSeparator, lwordSeparators);
		// Giving a line separator always means untrimmed output.
		trimWords = false;
	}

	public WordIterator(String lstrToIterate, boolean ltrimWords, String lwordSeparators) {
		iterator = new WordExtentIterator(lstrToIterate, null, lwordSeparators);
		trimWords = ltrimWords;
	}

	public WordIterator(String lstrToIterate, boolean ltrimWords) {
		this(lstrToIterate, ltrimWords, "\n\r\t ,./?\\|!*+-=:;");
	}
	
	public WordIterator(String lstrToIterate, String llineSeparator) {
		this(lstrToIterate, llineSeparator, "\n\r\t ,./?\\|!*+-=:;");
	}
	
	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public String next() {
		String lval = "";
		WordExtentIterator.WordExtent lext = iterator.next();
		if (trimWords) {
			lval = lext.getWord();
		} else {
			// A null prefix, word or postfix is skipped instead of being appended as "null".
			if (lext.getPrefix() != null) lval += lext.getPrefix();
			if (lext.getWord() != null) lval += lext.getWord();
			if (lext.getPostfix() != null) lval += lext.getPostfix();
		}
		return lval;
	}

	@Override
	public void remove() {
		iterator.remove();
	}

}
