/*
 * The vault's cryptography: random bytes, AES-GCM sealing of byte strings into one Base64 text
 * (a 12-byte IV followed by the ciphertext and its 128-bit tag), and PBKDF2 key derivation from a
 * PIN or recovery code.
 */
package eg.yasser.vault;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private static final SecureRandom RNG = new SecureRandom();
    private static final int IV_LEN = 12;
    private static final int PBKDF2_ROUNDS = 120000;

    private Crypto() {}

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    /** IV + ciphertext + tag, Base64 without line breaks. */
    static String seal(SecretKey key, byte[] plain) {
        try {
            byte[] iv = random(IV_LEN);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain);
            byte[] all = new byte[IV_LEN + ct.length];
            System.arraycopy(iv, 0, all, 0, IV_LEN);
            System.arraycopy(ct, 0, all, IV_LEN, ct.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plaintext, or null when the data is missing, damaged or sealed under another key. */
    static byte[] open(SecretKey key, String sealed) {
        if (key == null || sealed == null) return null;
        try {
            byte[] all = Base64.decode(sealed, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, IV_LEN));
            return c.doFinal(Arrays.copyOfRange(all, IV_LEN, all.length));
        } catch (Exception e) {
            return null;
        }
    }

    /** A 256-bit AES key by PBKDF2-HMAC-SHA256. */
    static SecretKey fromPassphrase(String pass, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, PBKDF2_ROUNDS, 256);
            byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(k, "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
