/*
 * Holds one TextAdv.findAll match: the text and its start and inclusive end offsets. The
 * constructor leaves line, context and formatter at their defaults.
 */
package com.jt18565.aAdv.util.text;

public class WordPosition {
    public String word;
    public int start;
    public int end;
    public int line;
    public String context;
    public Object formatter;
    
    public WordPosition (String word, int start, int end) {
        this.word = word;
        this.start = start;
        this.end = end;
    }
    
    @Override
    public String toString () {
        return word + " (" + start + " " + end + " " + line + ")";
    }

}
