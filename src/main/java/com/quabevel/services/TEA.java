package com.quabevel.services;

import java.io.UnsupportedEncodingException;

/**
 * Key, buffers and encoding are static, so any constructor call changes the key used by every
 * later encrypt and decrypt in the process.
 */
public class TEA {
	 private static final long DELTA = 2654435769L;
     /**
      * DELTA is the usual TEA round constant. UNDELTA is 32 × DELTA mod 2^32 (84941944608 − 19 ×
      * 4294967296 = 3337565984), the sum after the last encipher round, and decipher counts down
      * from it.
      */
     private static final long UNDELTA = 3337565984L;
     private static final long STEPS = 32;
     private static final String password = "PLACEHOLDER_KEY_";
    /** The string to encrypt (in long segments). */
	private static long [] encrypted;
    /** The string to decrypt (in long segments). */
	private static long [] decrypted;
    /** The user key (in long segments). */
    private static long [] key;
    /** The encoding format. */
    private static String encoding = "UTF-8";
 
    /**
     * Default constructor.
     * 
     * @param userKey
     *            The user key.
     * @param encodingFormat
     *            The encoding format.
     * @throws UnsupportedEncodingException
     *             if encoding is unsupported.
     */
    public  TEA(String userKey, String encodingFormat)
                throws UnsupportedEncodingException {
        // Only the first four little-endian words are used. A key under 9 bytes yields fewer than
        // four words and makes encipher throw ArrayIndexOutOfBoundsException; bytes past 16 are
        // ignored.
        key = convertByteArrayToLongArray(userKey.getBytes(encodingFormat));
        encoding = encodingFormat;
    }
   
    public TEA(String userKey)
    throws UnsupportedEncodingException {
        key = convertByteArrayToLongArray(userKey.getBytes(encoding));
    }
 
    /**
     * Encrypts the input string using TEA.
     * 
     * @param toEncrypt
     *            The string to encrypt.
     * @return The encrypted string as a byte array.
     * @throws UnsupportedEncodingException
     *             if encoding is unsupported.
     */
    public static byte[] encrypt(String toEncrypt)
                throws UnsupportedEncodingException {
    	
    	encrypted = new long[200] ;
    	// Without a prior constructor call, the built-in password becomes the key.
    	if (key == null) key = convertByteArrayToLongArray(password.getBytes(encoding));
    	
        long[] toEncryptNumbers = convertByteArrayToLongArray(toEncrypt
                    .getBytes(encoding));
        encrypted = new long[toEncryptNumbers.length];
 
        // Stepping by two is safe because convertByteArrayToLongArray always returns an even
        // count. Empty text gives no blocks and an empty result.
        for (int i = 0; i < toEncryptNumbers.length; i += 2) {
            long[] v = new long[] {toEncryptNumbers[i], toEncryptNumbers[i + 1]};
            long[] cipher = new long[2];
            encipher(v, cipher, key);
            encrypted[i] = cipher[0];
            encrypted[i + 1] = cipher[1];
        }
        // Output is 8 bytes per block: 5 bytes of text give 2 words and 8 bytes out, and 9 bytes
        // give 4 words and 16 bytes out.
        return convertLongArrayToByteArray(encrypted,false);
    }
 
    /**
     * Decrypts the input (encoded) bytes using TEA.
     * 
     * @param toDecrypt
     *            The data to decrypt (as a byte array).
     * @return The decrypted bytes.
     * @throws UnsupportedEncodingException
     *             if encoding is unsupported.
     */
    public static byte[] decrypt(byte[] toDecrypt)
                throws UnsupportedEncodingException {
        long[] decryptNumbers = convertByteArrayToLongArray(toDecrypt);
        decrypted = new long[decryptNumbers.length];
        
        if (key == null) key = convertByteArrayToLongArray(password.getBytes(encoding));
 
        for (int i = 0; i < decryptNumbers.length; i += 2) {
            long[] v = new long[] {decryptNumbers[i], decryptNumbers[i + 1]};
            long[] decipher = new long[2];
            decipher(v, decipher, key);
            decrypted[i] = decipher[0];
            decrypted[i + 1] = decipher[1];
        }
        return convertLongArrayToByteArray(decrypted,true);
    }
 
    /**
     * Encipher the data.
     * 
     * @param v
     *            Original data [2].
     * @param w
     *            Output data [2].
     * @param k
     *            The formatted key [4].
     */
    private static void encipher(long[] v, long[] w, long[] k) {
        long y = v[0];
        long z = v[1];
        long sum = 0;
        long delta = DELTA;
        long n = STEPS;
        long a = k[0];
        long b = k[1];
        long c = k[2];
        long d = k[3];
 
        while (n-- > 0) {
        	// Keeps sum within 32 bits on every round, matching TEA's unsigned arithmetic.
        	sum = (int)(sum + delta)& 0xFFFFFFFFL;
            // y and z always stay in 0..2^32-1, so >>> on the long works as an unsigned 32-bit
            // shift, and the left shift is truncated before the add.
            y = toUint32(y + ((toUint32(z << 4) + a) ^ (z + sum) ^ (toUint32(z >>> 5) + b)));
            z = toUint32(z + ((toUint32(y << 4) + c) ^ (y + sum) ^ (toUint32(y >>> 5) + d)));
        }
 
        w[0] = y;
        w[1] = z;
    }
 
    /**
     * Decipher the data.
     * 
     * @param v
     *            Encoded data [2].
     * @param w
     *            Output data [2].
     * @param k
     *            The formatted key [4].
     */
    private static void decipher(long[] v, long[] w, long[] k) {
        long y = v[0];
        long z = v[1];
        long sum = UNDELTA;
        long delta = DELTA;
        long n = STEPS;
        long a = k[0];
        long b = k[1];
        long c = k[2];
        long d = k[3];
 
        while (n-- > 0) {
            // Rounds run in reverse order: z is undone before y, mirroring encipher.
            z = toUint32(z - ((toUint32(y << 4) + c) ^ (y + sum) ^ (toUint32(y >>> 5) + d)));
            y = toUint32(y - ((toUint32(z << 4) + a) ^ (z + sum) ^ (toUint32(z >>> 5) + b)));
            // sum goes negative after a few rounds and is never masked. This does no harm because
            // +, - and ^ only carry upward, and toUint32 keeps only the low 32 bits.
            sum -= delta;
        }
 
        w[0] = y;
        w[1] = z;
    }
 
    /**
     * Convert byte array to long array (little endian, four bytes per long,
     * padded to an even number of longs).
     * 
     * @param bytes
     *            The byte array.
     * @return The long array.
     */
    private static long[] convertByteArrayToLongArray(byte[] bytes) {
        // For example, 5 bytes give ceil(1.25) = 2 words, and 9 bytes give 3 words, raised to 4 so
        // that the cipher always sees whole 64-bit blocks. Missing bytes are zero.
        long[] sums = new long[(int) Math.ceil(bytes.length / 4.0)];
        if(sums.length % 2 != 0) sums = new long[(int) Math.ceil(bytes.length / 4.0) + 1];
        for (int i = 0; i < bytes.length; i += 4) {
            int i4 = i + 3 >= bytes.length ? 0 : bytes[i + 3];
            int i3 = i + 2 >= bytes.length ? 0 : bytes[i + 2];
            int i2 = i + 1 >= bytes.length ? 0 : bytes[i + 1];
            int i1 = i >= bytes.length ? 0 : bytes[i];
 
            // The 0xFFL masks undo sign extension of Java bytes, so byte -1 becomes 255. Byte i
            // goes into the low 8 bits.
            sums[i / 4] = toUint32(((0xFFL & i4) << 24) + ((0xFFL & i3) << 16)
                        + ((0xFFL & i2) << 8) + (0xFFL & i1));
        }
        return (sums);
    }
    
    /**
     * Convert long array to byte array.
     * 
     * @param longs
     *            The long array to convert.
     * @param unserialize
     *            When true, zero bytes of the last two longs (the padding) are dropped.
     * @return The byte array.
     */
    private static byte[] convertLongArrayToByteArray(long[] longs, boolean unserialize) {
        byte[] bytes = new byte[longs.length*4];
        int tolerance = 0;
        for (int i = 0; i < longs.length; i++) {
        		byte bi0 = (byte) (longs[i] & 0xFF);
            	byte bi1 = (byte) ((longs[i] & 0xFF00) >> 8);
            	byte bi2 = (byte) ((longs[i] & 0xFF0000) >> 16);
            	byte bi3 = (byte) ((longs[i] & 0xFF000000) >> 24);
            
            // Only decrypt passes unserialize. The last two words (8 bytes) are the ones that can
            // hold zero padding.
            if(longs.length > 1 && i >= longs.length - 2 && unserialize) {
	            	System.out.println("LAST Chunck of four");
	            	if(bi3 != 0)
	            		bytes[i*4 + 3] = bi3;
	            	else tolerance++;
	            	
	            	if(bi2 != 0)
	            		bytes[i*4 + 2] = bi2;
	            	else tolerance++;
	            	
	            	if(bi1 != 0)
	            		bytes[i*4 + 1] = bi1;
	            	else tolerance++;
	            	
	            	if(bi0 != 0)
	            		bytes[i*4] = bi0;
	            	else tolerance++;
	            	
            	} else {
                    bytes[i*4] = bi0;
                    bytes[i*4 + 1] = bi1;
                    bytes[i*4 + 2] = bi2;
                    bytes[i*4 + 3] = bi3;
            	}
        }
        // The result shrinks by one byte for each zero byte counted in those last words.
        byte[] tmp = new byte[bytes.length - tolerance];
        
        for(int i = 0; i < tmp.length; i ++)
        		tmp[i] = bytes[i];
        
        return (tmp);
    }
 
    /**
     * Truncates the value to 32 bits.
     * 
     * @param n
     *            The input.
     * @return The equivalent unsigned long value.
     */
    private static long toUint32(long n) {
        // The int cast keeps the low 32 bits and the mask reads them as unsigned, so -1 becomes
        // 4294967295 and 2^32 + 5 becomes 5.
        return ((int) n) & 0xFFFFFFFFL;
    }
	

}
