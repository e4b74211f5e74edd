/*
 * Contract for a chunk cipher. A key is set, then byte chunks are encrypted or decrypted, either
 * into new arrays or into buffers the caller supplies, with optional offset and length. Whole
 * files are processed with progress sent to an EncryptionListener, and can be resumed from a byte
 * position together with the MAC value reached there. Decryption calls can also throw
 * MessageAuthenticationException, which is declared apart from EncryptionException.
 */
package util.cipher;

import java.io.IOException;

public interface Encrypter {
	public byte[] encryptChunk(byte[] copy) throws EncryptionException;
	
	/**
	 * Reads len bytes from src starting at srcOffset into the caller's res buffer.
	 */
	public int decryptChunk(	byte[] src,
							int srcOffset, 
							int len, 
							byte[] res)
					throws EncryptionException, MessageAuthenticationException;
	public byte[] decryptChunk(	final byte[] srcData,  final int off, int len) throws EncryptionException, MessageAuthenticationException;

	public byte[] decryptChunk(byte[] encryptedChunk) throws EncryptionException, MessageAuthenticationException;

	public void encryptChunk(byte[] original, byte[] encrypted) throws EncryptionException;

	public void encryptChunk(byte[] copy, int off, int len, byte[] res) throws EncryptionException;

	public byte[] encryptChunk(byte[] src, int off, int len) throws EncryptionException;
	

	public void setKey(byte[] encryptionKey);
	
	public boolean encryptFile(String src, String dst, EncryptionListener listener, long resumeFrom, long lastMAC) throws EncryptionException, IOException;
	
	public boolean decryptFile(String srcName, String dstName, EncryptionListener listener, long resumeFrom, long lastMAC) throws EncryptionException, IOException, MessageAuthenticationException;
    
}
