/*
 * Encrypts text with AES in CBC mode with no cipher padding, padding the input with spaces to a
 * 16-byte multiple itself and returning the ciphertext as lowercase hex. The constructor builds
 * the key and IV specs from the strings' default-charset bytes and gets the cipher once. encrypt
 * then re-initializes that cipher on each call. Failures are printed, and encrypt returns an empty
 * string.
 */
package free.data.mobile.utils;

import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private Cipher cipher;
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;
    private String iv,key;
    
    public AesCipher(String iv, String key) {
    	try {
			this.iv = iv;
			this.key = key;
			ivSpec = new IvParameterSpec(iv.getBytes());
			keySpec = new SecretKeySpec(key.getBytes(), "AES");
			try {
				// If this lookup fails, cipher stays null, so encrypt's init throws and is caught
				// there, giving "".
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			}
    	} catch(Exception e) {
    		
    	}
    }

    public String encrypt(String text) {
        String encryptedText = "";
    	try {
			// Re-initializing on every call restarts the CBC chain from the same IV. A key that is
			// not 16, 24 or 32 bytes, or an IV that is not 16 bytes, makes init throw, which the
			// catch-all turns into "".
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			encryptedText = toHex(cipher.doFinal(padWithSpaces(text).getBytes()));

		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return encryptedText;
    }
    
    private static String padWithSpaces(String str) {
        int padAmount = 0;
        int blockSize = 16;

        // Whole blocks still get a full block of padding. For example, 5 bytes gets 11 spaces to
        // make 16, and 16 bytes gets 16 more spaces to make 32.
        padAmount = 16 - str.getBytes().length % blockSize;

        for (int i = 0; i < padAmount; ++i)
            str += " ";

        return str;
    }
    
    public static String toHex(byte[] buf)
    {
        if (buf == null)
            return (null);
            
        String dump = "";

	for(int idx = 0, len = buf.length; idx < len; ++idx) {

            // Masking with 0xFF makes negative bytes print as 00-ff, and values below 0x10 get a
            // leading zero, so 0x0a gives "0a", not "a".
            if ((buf[idx] & 0xFF) < 0x10) {
                dump += "0" + Integer.toHexString(buf[idx] & 0xFF);
            } else {
                dump += Integer.toHexString(buf[idx] & 0xFF);
            }
        }

        return (dump);
    }
}
