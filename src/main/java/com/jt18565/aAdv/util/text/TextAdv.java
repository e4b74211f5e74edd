/*
 * Plain string helpers used for searching text. findAll finds matches with indexOf and uses
 * findOneOf to stretch each match to the next separator. getLine uses lastIndexOf to cut a bounded
 * window of the line around a position.
 */
package com.jt18565.aAdv.util.text;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TextAdv {

    public static String removeZeros (String str, Charset charset) {
        if (str==null || str.length()<=0) { 
            return str;
        }
        
        // The character that marks a "zero" is whatever the charset decodes a run of zero bytes
        // into. Every occurrence of that character is dropped. If decoding gives an empty string,
        // the input comes back unchanged.
        String nullChar = new String(new byte[8], charset);
        if (nullChar.length()>0) {
            char nc = nullChar.charAt(0);
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<str.length(); i++) {
                if (str.charAt(i)!=nc) {
                    sb.append(str.charAt(i));
                }
            }
            str = sb.toString();
        }

        return str;
    }


    public static int findOneOf (String whre, String oneOfWhat, int startFrom) {
        if (whre==null || oneOfWhat==null || whre.length()==0 || oneOfWhat.length()==0) {
            return -1;
        }
        
        // Returns the first index at or after startFrom whose char occurs anywhere in oneOfWhat.
        // For example, "a b,c" with " ," from 2 gives 3.
        for (int i=startFrom; i<whre.length(); i++) {
            for (int j=0; j<oneOfWhat.length(); j++) {
                if (whre.charAt(i)==oneOfWhat.charAt(j)) {
                    return i;
                }
            }
        }
        
        return -1;
    }



    /**
    @param wordSeparators each match is extended to the right until reaching a char that is in wordSeparators
    @param caseSensitive false compares both texts in lower case*/
    public static List<WordPosition> findAll (String searchWhere, String searchWhat, int startWith, String wordSeparators, boolean caseSensitive) {
        List<WordPosition> ret = new ArrayList<WordPosition>();
        
        if (searchWhere==null || searchWhat==null || searchWhere.length()== 0 || searchWhat.length()==0 || wordSeparators==null || wordSeparators.length()==0) {
            return ret;
        }
        
        String compSW;
        String compSF;
        
        if (caseSensitive) {
            compSW = searchWhere;
            compSF = searchWhat;
        } else {
            compSW = searchWhere.toLowerCase(Locale.getDefault());
            compSF = searchWhat.toLowerCase(Locale.getDefault());
        }
        int index = compSW.indexOf(compSF, startWith);
        
        while (index>=0) {
            // The separator search starts right after the match, and end is exclusive. Example:
            // "Foo bar foobar", "foo", separators " ", case-insensitive. This gives "Foo" at 0..2,
            // then "foo" at 8..10, because with no separator after it the word stops at the match
            // length, not at the end of the text.
            int end = TextAdv.findOneOf(compSW, wordSeparators, index+compSF.length()); //compSW, not the other!
            if (end==-1) {
                end = index + compSF.length();
            }
            
            // Text is taken from the original string so its case is kept. WordPosition.end is
            // inclusive, hence end-1.
            ret.add(new WordPosition(searchWhere.substring(index, end), index, end-1));
             
            // The next search starts at end, so matches never overlap.
            index = compSW.indexOf(compSF, end);
        }
        
        return ret;
    }

    public static String getLine (String allCorrectText, int position, int maxLenForThisLine, String lineSeparatorStr) {
        // The line start is searched only before position. If no separator comes first, the line
        // begins at 0.
        int start = TextAdv.lastIndexOf(allCorrectText, lineSeparatorStr, 0, position);
        if (start==-1) { 
            start = 0; 
        } else {
            start += lineSeparatorStr.length();
        }
        
        int end = allCorrectText.indexOf(lineSeparatorStr, position+1);
        if (end==-1) { end = allCorrectText.length(); }
        // An overlong line is cut to a maxLen window starting maxLen/3 before position. Example:
        // 1000 chars with no separators, position 500 and max 90 gives 470..560, so position sits
        // 30 chars in.
        if (end-start>maxLenForThisLine && start<position-maxLenForThisLine/3) {
            start = position-maxLenForThisLine/3;
        }
        if (end-start>maxLenForThisLine) {
            end = start + maxLenForThisLine;
        }
        
        return allCorrectText.substring(start, end);
    }



    public static int lastIndexOf (String whre, String what, int fromIndexIncl, int endIndexExcl) {
        int ret = -1;
        
        // Only the start index is bounded by endIndexExcl, so a match may run past it, up to the
        // end of whre. An empty what matches at once and returns endIndexExcl-1.
        for (int i=endIndexExcl-1; i>=fromIndexIncl; i--) {
            ret = i;
            for (int j=what.length()-1; j>-1; j--) {
                if (i+j>=whre.length() || what.charAt(j)!=whre.charAt(i+j)) {
                    ret = -1;
                    break;
                }
            }
            if (ret>-1) {
                break;
            }
        }
        
        return ret;
    }





    public static boolean isAllDigits (CharSequence cs) {
        boolean ret= false;

        if (cs==null) { return ret; }
        
        // Character.isDigit also accepts non-ASCII Unicode digits. An empty sequence skips the
        // loop and returns true.
        for (int i=0; i<cs.length(); i++) {
            if (!Character.isDigit(cs.charAt(i))) {
                return ret;
            }
        }
        
        ret = true;
        
        return ret;
    }
}
