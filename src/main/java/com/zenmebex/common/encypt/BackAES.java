package com.zenmebex.common.encypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the request and reply bodies exchanged with the backend: AES/ECB/PKCS5Padding under the
 * UTF-8 bytes of the key (16, 24 or 32 bytes), text in UTF-8, cipher text carried as Base64. The
 * mode argument is part of the call form; 0 is the only mode in use and selects this one.
 */
public class BackAES {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String CHARSET = "UTF-8";

    /**
     * @return the Base64 text of the cipher text, as bytes
     */
    public static byte[] encrypt(String plain, String key, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(CHARSET), "AES"));
        byte[] encrypted = cipher.doFinal(plain.getBytes(CHARSET));
        return Base64.encode(encrypted).getBytes(CHARSET);
    }

    /**
     * @param cipherText Base64 text as produced by encrypt
     */
    public static String decrypt(String cipherText, String key, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(CHARSET), "AES"));
        byte[] decrypted = cipher.doFinal(Base64.decode(cipherText));
        return new String(decrypted, CHARSET);
    }
}
