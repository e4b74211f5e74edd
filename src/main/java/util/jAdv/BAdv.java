/*
 * Static helpers that convert int and long values to and from byte arrays with the most
 * significant byte first, render bytes as binary or hex text, XOR byte arrays and copy with
 * padding. Encoding and decoding use the same byte order, so toLong(toBytes(v)) returns v. main
 * runs the helpers on sample values and prints each result. Bounds are left to the array index
 * checks of the JVM.
 */
package util.jAdv;

public class BAdv {

	public static void main(String[] args) {
		byte lb = (byte)0x81;
		// Masking undoes sign extension: (byte)0x81 is -127, and lb&0xFF gives 129.
		int li = lb&0x00FF;
		int li2 = 0x8100|0x81;
		
		System.out.println("b= "+toBinaryString(lb)+
				           " i= "+Integer.toBinaryString(li)+
				           " i2= "+Integer.toBinaryString(li2)+
				           " i&FF= "+toBinaryString((byte)(li2&0x00FF))+
				           " (i2>>>8)&FF= "+toBinaryString((byte)((li2>>>8)&0x00FF)));
		
		byte[] lbuf = new byte[8];
		byte[] lbuf2 = new byte[8];
		byte[] loutBuf = new byte[8];
		
		long lv = 0x916600FFAACC0173L;
		long lv2 = 0xD12600FF2B4E0161L;
		
		toBytes(lv, lbuf);
		long lv3 = toLong(lbuf);		
			
		System.out.println(Long.toBinaryString(lv));
		System.out.println(toBinaryString(lbuf,false));
		System.out.println(Long.toBinaryString(lv3));
		
		toBytes(lv2, lbuf2);
		// xor loops over loutBuf.length, so both inputs need at least 8 bytes here.
		xor(lbuf, lbuf2, loutBuf);
		
		System.out.println();
		System.out.println(toBinaryString(lbuf,true));
		System.out.println(toBinaryString(lbuf2,true));
		System.out.println(toBinaryString(loutBuf,true));
		System.out.println(String.format("%1$d  %2$4.2f",new Long(100010001000L), new Double(9.89076)));
		// test arraycopy
		System.out.println(toBinaryString(lbuf,true));
		arraycopy(lbuf, 0, 0, loutBuf, 0, 8, (byte)0);
		System.out.println(toBinaryString(loutBuf,true));
		// Copies lbuf[1..3] into loutBuf[2..4], then fills loutBuf[5] and loutBuf[6] with 0xFF
		// because length 5 exceeds srclen 3 by two; loutBuf[7] keeps its old value.
		arraycopy(lbuf, 1, 3, loutBuf, 2, 5, (byte)0xFF);
		System.out.println(toBinaryString(loutBuf,true));
		arraycopy(lbuf, 1, 3, loutBuf, 2, 5, (byte)0);
		System.out.println(toBinaryString(loutBuf,true));
		// Copies lbuf[1..4] into loutBuf[2..5], then fills loutBuf[6] and loutBuf[7].
		arraycopy(lbuf, 1, 4, loutBuf, 2, 6, (byte)0xFF);
		System.out.println(toBinaryString(loutBuf,true));
		arraycopy(lbuf, 1, 4, loutBuf, 2, 6, (byte)0);
		System.out.println(toBinaryString(loutBuf,true));
		// srclen equals length, so all 8 bytes are copied and nothing is filled.
		arraycopy(lbuf, 0, 8, loutBuf, 0, 8, (byte)0);
		System.out.println(toBinaryString(loutBuf,true));
		
		// test toBytes Int
		
		int iv = 0xFF00FF09;
		System.out.println(Integer.toHexString(iv));
		byte[] livb = toBytes(iv);
		System.out.println(toBinaryString(livb,true));
		System.out.println(Integer.toHexString(toInt(livb, 0)));
		
		lv = 0xFF00FF09090880FEL;
		System.out.println(Long.toHexString(lv));
		System.out.println(toBinaryString(toBytes(lv),true));
		
		System.out.println(toBinaryString(toBytes(iv, 0xAF0104FF),true));
	}
	
	/**
	 * Returns a new array in reverse order, e.g. {1,2,3} becomes {3,2,1}; the input is not
	 * changed.
	 */
	public static byte[] reverceBytes(byte[] larr)
	{
		byte[] lnew = new byte[larr.length];
		
		for(int i=0; i < larr.length;i++){
			lnew[i] = larr[larr.length-1-i];
		}
		
		return lnew;
		
	}
	
	/**
	 * Byte i takes the value shifted right by (7-i)*8 bits, so for 0x0102030405060708L lbuf[lpos]
	 * is 0x01 and lbuf[lpos+7] is 0x08; lbuf needs 8 bytes free from lpos.
	 */
	public static void toBytes(long lval, byte[] lbuf, int lpos)
	{
		for(int i=0; i < 8; i++){
			lbuf[lpos+i] = (byte)((lval >>> (8-1-i)*8)&0x00FF);
		}
	}
	
	public static void toBytes(long lval, byte[] lbuf)
	{
		toBytes(lval, lbuf, 0);
	}
	
	public static byte[] toBytes(long lval)
	{
		byte[] lbuf = new byte[8];
		toBytes(lval,lbuf);
		return lbuf;
	}
	
	/**
	 * Same scheme over Integer.SIZE/8 = 4 bytes: 0xFF00FF09 becomes FF 00 FF 09.
	 */
	public static void toBytes(int lval, byte[] lbuf, int lpos)
	{
		int lbyteCount = Integer.SIZE/8;
		for(int i=0; i < lbyteCount; i++){
			lbuf[lpos+i] = (byte)((lval >>> (lbyteCount-1-i)*8)&0x000000FF);
		}
	}
	
	public static void toBytes(int lval, byte[] lbuf)
	{
		toBytes(lval, lbuf, 0);
	}
	
	public static byte[] toBytes(int lval)
	{
		byte[] lbuf = new byte[4];
		toBytes(lval,lbuf,0);
		return lbuf;
	}
	
	/**
	 * Each byte is masked so its sign does not fill higher bits, and it is widened to long before
	 * shifting, because an int shift by 56 would shift by only 24. A null array yields 0; fewer
	 * than 8 bytes throws.
	 */
	public static long toLong(byte[] lbuf)
	{
		long lval = 0;
		
		if(lbuf != null){
			for(int i=0; i < 8; i++){
				lval |= ((long)(lbuf[i]&0x00FF)) << (8-1-i)*8;
			}
			return lval;
		} else {
			return lval;
		}
	}
	
	/**
	 * Reads 4 bytes from lpos in the same order; a null array yields 0.
	 */
	public static int toInt(byte[] lbuf, int lpos)
	{
		int lval = 0;
		int lbyteCount = Integer.SIZE/8;
		
		if(lbuf != null){
			for(int i=0; i < lbyteCount; i++){
				lval |= ((lbuf[lpos+i]&0x000000FF)) << (lbyteCount-1-i)*8;
			}
			return lval;
		} else {
			return lval;
		}
	}
	
	/**
	 * lval1 fills bytes 0-3 and lval2 fills bytes 4-7, matching toBytes of the long
	 * (lval1<<32)|(lval2&0xFFFFFFFFL).
	 */
	public static byte[] toBytes(int lval1, int lval2)
	{
		byte[] lbuf = new byte[8];
		toBytes(lval1,lbuf,0);
		toBytes(lval2,lbuf,4);
		return lbuf;
	}
		
	/**
	 * The mask walks from 0x80 down to 0x01, so the result is always 8 characters with leading
	 * zeros, e.g. "10000001" for (byte)0x81, unlike Integer.toBinaryString.
	 */
	public static String toBinaryString(byte lb)
	{
		int lu = 0x80;
		String lbs = "";
		int li = lb&0x00FF;
		
		for(byte p=0;p < 8;p++){
			if((li&lu) == lu){
				lbs += "1";
			} else {
				lbs += "0";
			}
			lu >>>= 1;
		}
		return lbs;
	}
	
	/**
	 * With lsplitBytes, a space goes between bytes but not before the first, since ls is still
	 * empty then.
	 */
	public static String toBinaryString(byte[] lval, boolean lsplitBytes)
	{
		String ls = "";
		String lbs;
		
		for(byte lb: lval){
			lbs = toBinaryString(lb);
			if(lsplitBytes && ls.length()>0){
				ls += " "+lbs;
			} else {
				ls += lbs;
			}
			
		}
	
		return ls;
	}
	
	/**
	 * Pads each byte to two lowercase digits, e.g. 0x0A gives "0a".
	 */
	public static String toHexString(byte[] lval, boolean lsplitBytes)
	{
		String ls = "";
		String lbs;
		
		for(byte lb: lval){
			lbs = Integer.toHexString(lb&0x00FF);
			if(lbs.length() == 1){
				lbs = "0"+lbs;
			}
			if(lsplitBytes && ls.length()>0){
				ls += " "+lbs;
			} else {
				ls += lbs;
			}
			
		}
	
		return ls;
	}
	
	/**
	 * Converts only the first len bytes, so len must not exceed lval.length.
	 */
	public static String toHexString(byte[] lval, int len, boolean lsplitBytes, boolean lupperCase)
	{
		String ls = "";
		String lbs;
		
		for(int i=0; i < len; i++){
			lbs = Integer.toHexString(lval[i]&0x00FF);
			if(lbs.length() == 1){
				lbs = "0"+lbs;
			}
			if(lsplitBytes && ls.length()>0){
				ls += " "+lbs;
			} else {
				ls += lbs;
			}
			
		}
		
		if(lupperCase){
			ls = ls.toUpperCase();
		}
		
		return ls;
	}
	
	/**
	 * The loop runs over loutBuf.length, so each input must be at least that long.
	 */
	public static void xor(byte[] linBuf1, byte[] linBuf2, byte[] loutBuf)
	{
		for(int i=0;i<loutBuf.length;i++){
			loutBuf[i] = (byte)(linBuf1[i]^linBuf2[i]);
		}
	}
	
	/**
	 * Always copies srclen bytes, even when length is smaller, then fills dest from destPos+srclen
	 * up to destPos+length-1 with fillin.
	 */
	public static void arraycopy(byte[] src,
            int srcPos,
            int srclen,
            byte[] dest,
            int destPos,
            int length,
            byte fillin)
	{
		System.arraycopy(src, srcPos, dest, destPos, srclen);
		if(srclen < length){
			for(int i=srclen; i < length; i++){
				dest[destPos+i] = fillin;
			}
		}
	}

}
