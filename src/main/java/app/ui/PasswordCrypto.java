package app.ui;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's cipher (AES with the app's own key): it encrypts the login password when the
 * settings ask for it, and the rates file that the server sends.
 */
public class PasswordCrypto {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static SecretKeySpec key;

    public static synchronized void init() {
        if (key == null) {
            key = new SecretKeySpec("driver.app.rates".getBytes(StandardCharsets.UTF_8), "AES");
        }
    }

    /**
     * @return a cipher that encrypts with the app's key
     */
    public static Cipher getCipher() throws GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE);
    }

    /**
     * @return a cipher that decrypts what getCipher encrypted (the rates file read back)
     */
    public static Cipher getDecipher() throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE);
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        init();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        return cipher;
    }

    public static Encryptor getEncryptor() {
        return new Encryptor();
    }

    public static class Encryptor {
        /**
         * @return the text encrypted, in Base64
         */
        public String encrypt(String text) throws GeneralSecurityException {
            byte[] data = getCipher().doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }
    }
}
