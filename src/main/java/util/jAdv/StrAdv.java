/*
 * Static string helpers with no shared mutable state: padding and cutting to fixed widths,
 * trimming chosen characters, turning text into words and line breaks, wrapping text to a maximum
 * line length, formatting BigDecimal amounts, converting strings to typed values and finding a
 * substring that stands as a separate word. Several build on each other. extendAroundPoint uses
 * extendLeft and extendRight, both of which pad with fillString. trimAnyOf relies on
 * startsWithOneOf and endsWithOneOf. wrapTxtToHtml calls wrap with the class constants. Null
 * handling differs per method and is noted on each.
 */
package util.jAdv;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.InvalidArgumentException;

public class StrAdv 
{
	public static final String LINE_SEPARATOR = "\n";
	public static final String LINE_SEPARATOR_WIN = "\r\n";
	/**
	 * Default separator set that wrapTxtToHtml hands to the word iterator: line breaks, tab, space
	 * and common punctuation.
	 */
	public static final String WORD_SEPARATORS = "\n\r\t ,./?\\|!*+-=:;";
	
	public static boolean isEmpty(String lval)
	{
		return lval==null || lval.length()==0;
	}

	/**
	 * Pads on the left up to ltoLength; null counts as empty, and a string already that long comes
	 * back unchanged, e.g. extendLeft("7", 3, '0') gives "007".
	 */
	public static String extendLeft(String lwhat, int ltoLength, char lwith)
	{
		if (lwhat==null) lwhat="";
		return (lwhat.length()<ltoLength) ? fillString(lwith, ltoLength-lwhat.length())+lwhat : lwhat;
	}
	
	/**
	 * Pads on the right up to ltoLength; a longer string is cut to ltoLength only when lcutExtra
	 * is set and is otherwise returned whole, and null stays null.
	 */
	public static String extendRight(String lwhat, int ltoLength, char lwith, boolean lcutExtra)
	{
		if (lwhat==null) return null;
		if (lwhat.length() < ltoLength){
			lwhat = lwhat +fillString(lwith, ltoLength - lwhat.length());
		}
		else if (lwhat.length() > ltoLength){
			if (lcutExtra)
				lwhat = lwhat.substring(0, ltoLength);
		}
		
		return lwhat;
	}

	/**
	 * ltoLength must not be negative, since StringBuffer rejects a negative capacity; zero yields
	 * an empty string.
	 */
	public static String fillString(char lwith, int ltoLength)
	{
		StringBuffer lsb = new StringBuffer(ltoLength);
		for(int i=0;i<ltoLength;i++)
			lsb.append(lwith);
		return new String(lsb);
	}
	
	/**
	 * Keeps letters and digits and turns each run of other characters into one space, e.g. "a, b!"
	 * becomes "a b". lpevIsSign starts true so leading separators add no space, and the final trim
	 * drops the space a trailing run leaves; null returns null.
	 */
	public static String wordString(String lstr)
	{
		String lnewStr = null;
		
		if (lstr!=null) 
		{
			lnewStr = "";
			boolean lpevIsSign = true;
			for(int i=0; i<lstr.length(); i++) 
			{
				char lch = lstr.charAt(i);
				if (Character.isLetter(lch) || Character.isDigit(lch))
				{
					lpevIsSign = false;
					lnewStr = lnewStr + (new Character(lch));
				} 
				else
				{
					if (!lpevIsSign)
					{
						lpevIsSign=true;
						lnewStr = lnewStr + " ";
					}
					
				}
			}
			lnewStr = lnewStr.trim();
		}
		
		return lnewStr;
	}

	public static String left(String lstr, int lcount)
	{
		return lstr==null ? null : lstr.substring(0, lstr.length()<lcount ? lstr.length() : lcount);
	}
	
	/**
	 * With lfromCopToRubCop the value is divided by 100 through movePointLeft, which raises its
	 * scale by two. Without grouping the plain digits are returned and ldenomination is not used;
	 * null yields the text "null".
	 */
	public static String format(BigDecimal lval, boolean lfromCopToRubCop, boolean lseparateGroups, String ldenomination)
	{
		String lresult;
		if (lval==null) {
			lresult = "null";
			
		} else {
			
			if (lfromCopToRubCop) lval = lval.movePointLeft(2);
			lresult = lval.toPlainString();
			
			if (lseparateGroups){
			
				// Precision equals the scale, so no fraction digits are rounded away, and the ','
				// flag groups thousands with the default locale's separator. Example: 123456 with
				// conversion becomes 1234.56 with scale 2, so the pattern is "%1$,1.2f" plus the
				// denomination, printing 1,234.56 in an English locale.
				String lfmtStr = "%1$,1."+lval.scale()+"f";
				if (!StrAdv.isEmpty(ldenomination)) lfmtStr += " "+ldenomination;
				lresult = String.format(lfmtStr, lval);
			
			}
			
		}
		
		return lresult;
	}
	public static String formatRub(BigDecimal lval, boolean lfromCopToRubCop, boolean lseparateGroups)
	{
		return format(lval, lfromCopToRubCop, lseparateGroups, "руб.");
	}
	public static String formatCopToRub(BigDecimal lval)
	{
		return format(lval, true, true, "руб.");
	}

	/**
	 * Builds the result from lres (finished lines) and lline (the line being filled), taking words
	 * from WordIterator. A word that still fits is appended; one that does not fit flushes the
	 * current line first. A word ending with llineSeparator closes its line, and a separator goes
	 * between flushed lines only when lres does not already end with one. Lengths include any
	 * separator a word carries. lmaxLineLength must be positive, or the cutting loop below never
	 * shortens lline.
	 */
	public static String wrap(String 	lwhat, 
							  		  int 		lmaxLineLength,
							  		  String	llineSeparator,
							  		  String	lwordSeparators)
	{
		
		String lres = "";
		String lline = "";
		
		WordIterator lwI = new WordIterator(lwhat, llineSeparator, lwordSeparators) ;
		
		while(lwI.hasNext())
		{
			String lword = lwI.next();
			
			if (lline.length()+lword.length()<=lmaxLineLength) {
				lline = lline + lword;
				
				if (lword.endsWith(llineSeparator)){
					
					if (lres.length()>0 && !lres.endsWith(llineSeparator))
						lres += llineSeparator;
					lres += lline;
					lline = "";
					
				}
				
			} else {
				
				if (lline.length()>0) {
					if (lres.length()>0 && !lres.endsWith(llineSeparator))
						lres += llineSeparator;
					
					lres += lline;
					lline = "";
				}
				
				lline += lword;
				// A word longer than a whole line is cut into pieces of lmaxLineLength, each
				// flushed as its own line; with a maximum of 5, a 12-character word emits two
				// pieces of 5 and leaves 2 characters in lline.
				while(lline.length()>lmaxLineLength) {
					if (lres.length()>0 && !lres.endsWith(llineSeparator))
						lres += llineSeparator;
					lres += lline.substring(0, lmaxLineLength);
					lline = lline.substring(lmaxLineLength);
				}
				
				if (lword.endsWith(llineSeparator)){
					
					if (lres.length()>0 && !lres.endsWith(llineSeparator))
						lres += llineSeparator;
					lres += lline;
					lline = "";
					
				}
				
			}
			
		}
		
		if (lline.length()>0) {
			if (lres.length()>0 && !lres.endsWith(llineSeparator))
				lres += llineSeparator;
			
			lres += lline;
		}
		
		return lres;
	}

	/**
	 * Wraps with Windows line breaks, then replaces every \r\n in the result with a <p> tag.
	 */
	public static String wrapTxtToHtml(String 	lwhat, 
							  		  int 		lmaxLineLength)
	{
		return wrap(lwhat, lmaxLineLength, LINE_SEPARATOR_WIN, WORD_SEPARATORS).replaceAll(LINE_SEPARATOR_WIN, "<p>");
	}
	
	/**
	 * ltegNewLine goes to replaceAll as a replacement string, so '$' and '\' in it are read as
	 * group references and escapes.
	 */
	public static String wrapTxtToHtml(String 	lwhat, 
								  		  int 		lmaxLineLength,
								  		  String	ltegNewLine)
	{
		return wrap(lwhat, lmaxLineLength, LINE_SEPARATOR_WIN, WORD_SEPARATORS).replaceAll(LINE_SEPARATOR_WIN, ltegNewLine);
	}
	
	/**
	 * Cuts lstrToCheck at the first occurrence of lupToSubstring and keeps the match when
	 * lincludeSubstring is set, so ("a/b/c", "/", true) gives "a/". Without a match the string is
	 * returned whole, and a null in either argument gives null.
	 */
	public static String substring(String lstrToCheck, String lupToSubstring, boolean lincludeSubstring)
	{
		if (lstrToCheck!=null && lupToSubstring!=null)
		{
			int lfp = lstrToCheck.indexOf(lupToSubstring);
			if (lfp>-1)
			{
				if (lincludeSubstring) lfp += lupToSubstring.length();
				lstrToCheck = lstrToCheck.substring(0, lfp);
			}
		} else
			lstrToCheck = null;
		
		return lstrToCheck;
	}
	
    /**
     * String.valueOf turns null into "null"; an exception thrown by the object's toString is
     * swallowed and leaves the empty string.
     */
    public static String toStringSafe(Object obj)
    {
    	String s = ""; 
    	
    	try{
    		s = String.valueOf(obj);
    	}catch(Exception e){
    		
    	}
    	
    	return s;
    }
    
	public static String trimSafe(String lsv)
	{
		return lsv==null ? null : lsv.trim();
	}
	
	/**
	 * Strips characters of lanyOf from both ends one at a time, so " ,gggu, ." with " ,." becomes
	 * "gggu". A string made only of them ends as "", where both helpers return false and stop the
	 * loops; they also return false for a null or empty lanyOf.
	 */
	public static String trimAnyOf(String lsv, String lanyOf)
	{
		if (lsv!=null)
		{
			while(startsWithOneOf(lsv, lanyOf)) lsv = lsv.substring(1);
			while(endsWithOneOf(lsv, lanyOf)) lsv = lsv.substring(0, lsv.length()-1);
		}
		
		return lsv;
	}
	
	public static boolean startsWithOneOf(String lsv, String lwhat)
	{
		if (lwhat!=null && lsv!=null && lsv.length()!=0 && lwhat.length()!=0)
		{
			for(int i=0; i<lwhat.length(); i++)
				if (lsv.charAt(0) == lwhat.charAt(i)) return true;
		}
		
		return false;
	}

	public static boolean endsWithOneOf(String lsv, String lwhat)
	{
		if (lwhat!=null && lsv!=null && lsv.length()!=0 && lwhat.length()!=0)
		{
			for(int i=0; i<lwhat.length(); i++)
				if (lsv.charAt(lsv.length()-1) == lwhat.charAt(i)) return true;
		}
		
		return false;
	}
	
	/**
	 * Turns every bare \n into \r\n and keeps existing \r\n pairs, cutting ls after each \n and
	 * collecting the rewritten head in strLeft. Trace for "a\nb\r\nc": "a" gets \r\n added,
	 * "b\r\n" is copied as is, and "c" is appended last.
	 */
	public static String makeWinNewLines(String ls)
	{
		
		if (ls!=null)
		{
			String strLeft=""; int lpN = ls.indexOf('\n');
			
			while(lpN>-1)
			{
				
				// Position 0 means the \n is at the start or directly follows the previous \n, so
				// there is no \r before it to check.
				if (lpN==0)
					strLeft += "\r\n";
				else if (ls.charAt(lpN-1)=='\r')
					strLeft += ls.substring(0, lpN+1);
				else
					strLeft += ls.substring(0, lpN)+"\r\n";
				
				if (lpN<ls.length()-1)
					ls = ls.substring(lpN+1);
				else
					ls = "";
				
				lpN = ls.indexOf('\n');
			}
			
			ls = strLeft+ls;
		}
		
		return ls;
	}
	
	public static String UpperFirst(String lstr){
		return isEmpty(lstr) ? lstr : lstr.substring(0,1).toUpperCase()+lstr.substring(1);
	}
	
	/**
	 * Aligns a number on its decimal point, looking for '.' first and then ','. The part up to and
	 * including the point is left-padded to ltotalLen - ldecLen characters, then the whole is
	 * right-padded to ltotalLen and never cut. Without a point the value is only left-padded, and
	 * null yields a full fill string.
	 */
	public static String extendAroundPoint(String lwhat, 
							    		   int ltotalLen, int ldecLen, 
							    		   char lwith)
	{
		String lresult;
		
		if (lwhat==null){
			lresult = fillString(lwith, ltotalLen);
		} else {
			
			int ldp = lwhat.indexOf(".");
			if (ldp==-1) ldp = lwhat.indexOf(",");
			
			if (ldp==-1){
				lresult = extendLeft(lwhat, ltotalLen, lwith);
			} else {
				// Example: "3.5" with total 8, 3 decimals and ' ' is padded left to 8-3+1 = 6 as "
				// 3.5", then right to "   3.5  ", which puts the point at index 4.
				lresult = extendLeft(lwhat, (ltotalLen - ldecLen) + (lwhat.length()-ldp-1), lwith);
				lresult = extendRight(lresult, ltotalLen, lwith, false);
			}
			
		}
		
		return lresult;
	}
	
	public static String toLowerCase(String ls)
	{
		return ls==null ? null : ls.toLowerCase();
	}
	
	/**
	 * Removes every character of lwhere that occurs in lwhat, wherever it stands; if either is
	 * null or empty, lwhere comes back unchanged.
	 */
	public static String trimEverywhere(String lwhere, String lwhat)
	{	
		String lnew; 
		
		if (isEmpty(lwhere) || isEmpty(lwhat))
			lnew = lwhere;
		else
		{
			lnew = "";
			for(int i=0; i<lwhere.length(); i++)
			{
				if (lwhat.indexOf(lwhere.charAt(i)) == -1) lnew += lwhere.charAt(i);
			}
		}
		
		return lnew;	
	}
	
	/**
	 * Drops the leading run of lwhat; a string made only of that character becomes empty.
	 */
	public static String trimLeft(String lwhere, char lwhat)
	{
		if (!isEmpty(lwhere))
		{
			int i;
			for(i=0; i<lwhere.length(); i++)
			{
				if (lwhere.charAt(i)!=lwhat) break;
			}
			
			lwhere = lwhere.substring(i);
		}
		
		return lwhere;	
	}
	
	/**
	 * Appends lwhat only to a non-empty lto; a null or empty lto gives "", not null.
	 */
	public static String addToNotEmpty(String lto, String lwhat)
	{
		return isEmpty(lto) ? "" : lto+lwhat;
	}

	/**
	 * Returns the last lcount characters; a string no longer than lcount, or null, is returned as
	 * is.
	 */
	public static String right(String lofWhat, int lcount)
	{
		return (lofWhat==null || lofWhat.length()<=lcount) ? lofWhat : lofWhat.substring(lofWhat.length()-lcount);
	}
	
	/**
	 * Looks up the format by target class; with no map or no entry the format is null, and the
	 * date and time branches cannot parse with a null format.
	 */
	public static <T> T toObject(Class<T> ltargetClass, String lval, Map<Class<?>, String> lformatMap) throws InvalidArgumentException
	{
		String lformat=null;
		if (lformatMap!=null){
			lformat = lformatMap.get(ltargetClass);
		}
		return toObject(ltargetClass, lval, lformat);
	}
	/**
	 * A String target gets lstrVal unchanged, even when null or empty. For any other target,
	 * including primitive classes, a null or empty value gives null. Primitives parse through
	 * their wrapper types, and char takes the first character. Date, Time and Timestamp parse with
	 * a SimpleDateFormat built from lformat, and any other class needs a public constructor taking
	 * one String. Every failure is rethrown as InvalidArgumentException naming the text and the
	 * class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T toObject(Class<T> ltargetClass, String lstrVal, String lformat) throws InvalidArgumentException
	{
		Object lobj = lstrVal;
		if (!ltargetClass.equals(String.class))
			try{
				if (lstrVal==null || lstrVal.isEmpty())
				{
					lobj = null;
					lstrVal = null;
				}
				else 
					if (ltargetClass.isPrimitive())
					{
						// Boolean.valueOf never fails: only "true", in any letter case, gives
						// true, and everything else gives false.
						if (ltargetClass==boolean.class) lobj = Boolean.valueOf(lstrVal).booleanValue();
						else if (ltargetClass==byte.class) lobj = new Byte(lstrVal).byteValue();
						else if (ltargetClass==char.class) lobj = new Character(lstrVal.charAt(0)).charValue();
						else if (ltargetClass==double.class) lobj = new Double(lstrVal).doubleValue();
						else if (ltargetClass==float.class) lobj = new Float(lstrVal).floatValue();
						else if (ltargetClass==int.class) lobj = new Integer(lstrVal).intValue();
						else if (ltargetClass==long.class) lobj = new Long(lstrVal).longValue();
						else if (ltargetClass==short.class) lobj = new Short(lstrVal).shortValue();
						else{
							Constructor<T> lc = ltargetClass.getConstructor(new Class[]{String.class});
							lobj = lc.newInstance(lstrVal);
						}
					}
				else 
					if (ltargetClass.equals(Date.class)){
						lobj = new Date((new SimpleDateFormat(lformat)).parse(lstrVal).getTime());
					}
				else 
					if (ltargetClass.equals(Time.class)){
						lobj = new Time((new SimpleDateFormat(lformat)).parse(lstrVal).getTime());
					}
				else 
					if (ltargetClass.equals(Timestamp.class)){
						lobj = new Timestamp((new SimpleDateFormat(lformat)).parse(lstrVal).getTime());
					}
				else{
					Constructor<T> lc = ltargetClass.getConstructor(new Class[]{String.class});
					lobj = lc.newInstance(lstrVal);
				}
				
			}catch(Exception le){
				throw new InvalidArgumentException("Ошибка при преобразовании строки \""+lstrVal+"\" в объект типа "+ltargetClass.getName(), le);
			}

		return (T)lobj;
	}
	
	/**
	 * Returns the index of the first occurrence of lwhat whose preceding character is in
	 * lwordSeparatorsLeft and whose following character is in lwordSeparatorsRight. The start and
	 * end of the string count as boundaries, and a null or empty separator set leaves that side
	 * unchecked. After a rejected match the search resumes at its end, so overlapping occurrences
	 * are skipped. -1 means no match or a null argument.
	 */
	public static int indexOfWord(String lwhere, String lwhat, String lwordSeparatorsLeft, String lwordSeparatorsRight)
	{
		int lps = -1;
		
		if (lwhat!=null && lwhere!=null)
		{
			lps = lwhere.indexOf(lwhat);
			
			// In the main example with ":" and "/", "WithdrawalOfSecurity" fails on the 'f' before
			// it, "SecurityDepoPartitions" fails on the 'D' after it, and the match in
			// "dko:Security/" is returned.
			while(lps>=0)
			{
				if (isEmpty(lwordSeparatorsLeft) || lps==0 || lwordSeparatorsLeft.indexOf(lwhere.substring(lps-1, lps)) >= 0)
				{
					if (isEmpty(lwordSeparatorsRight) || lwhat.length() + lps >= lwhere.length() || lwordSeparatorsRight.indexOf(lwhere.substring(lwhat.length()+lps, lwhat.length()+lps+1)) >= 0)
						break;
					else
						lps = lwhere.indexOf(lwhat, lwhat.length()+lps);
				}
				else
					lps = lwhere.indexOf(lwhat, lwhat.length()+lps);
			}
		}
		
		return lps;
	}
	
	/**
	 * Prints sample results of trimAnyOf, wordString and indexOfWord, the last with each
	 * combination of separator sets.
	 */
	public static void main(String[] args){ 
		
		System.out.println("|"+trimAnyOf(" ,gggu, .", " ,.")+"|");
		System.out.println("|"+trimAnyOf(" ,, .", " ,.")+"|");
		System.out.println("|"+trimAnyOf("   ,  gggu  , ,., .", " ,.")+"|");
		System.out.println("|"+trimAnyOf("   ,  33 09000, ,., .", " ,.")+"|");
		System.out.println(wordString("Открытое  акционерное общество \"Пример-Трейд\""));
		System.out.println(indexOfWord("/dko:DKO510/dko:WithdrawalOfSecurity/dko:SecurityDepoPartitions/dko:Security/@SecurityRegNum", "Security", null, null));
		System.out.println(indexOfWord("/dko:DKO510/dko:WithdrawalOfSecurity/dko:SecurityDepoPartitions/dko:Security/@SecurityRegNum", "Security", null, "/"));
		System.out.println(indexOfWord("/dko:DKO510/dko:WithdrawalOfSecurity/dko:SecurityDepoPartitions/dko:Security/@SecurityRegNum", "Security", ":", null));
		System.out.println(indexOfWord("/dko:DKO510/dko:WithdrawalOfSecurity/dko:SecurityDepoPartitions/dko:Security/@SecurityRegNum", "Security", ":", "/"));
		
	}
	
	/**
	 * Lists the positions of characters in lnumber that are missing from lagainst, so ("12a4",
	 * "0123456789") gives [2]. A string with only allowed characters gives an empty list, and null
	 * gives null. lagainst must be non-null when lnumber has characters.
	 */
	public static List<Integer> checkSymbols(String lnumber, String lagainst)
	{
		List<Integer> lpL = null;
		
		if (lnumber==null)
			lpL = null;
		else
		{
			lpL = new ArrayList<Integer>();
			for(int i=0; i<lnumber.length(); i++)
				if (lagainst.indexOf(lnumber.charAt(i))==-1)
				{
					lpL.add(new Integer(i));
				}
		}
		
		return lpL;
	}
}
