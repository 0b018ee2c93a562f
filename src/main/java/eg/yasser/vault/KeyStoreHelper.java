/*
 * The fingerprint key: an AES key in the AndroidKeyStore that can only be used after the user
 * authenticates with a biometric. SetupActivity seals the master key with an encrypt cipher on it,
 * UnlockActivity opens that wrap with a decrypt cipher on the same key.
 */
package eg.yasser.vault;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class KeyStoreHelper {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "vault_bio_key";

    private KeyStoreHelper() {}

    private static KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance(STORE);
        ks.load(null);
        return ks;
    }

    static boolean hasKey() {
        try {
            return store().containsAlias(ALIAS);
        } catch (Exception e) {
            return false;
        }
    }

    /** The key, or null when it was never made. */
    static SecretKey get() throws Exception {
        return (SecretKey) store().getKey(ALIAS, null);
    }

    /** An AES/GCM cipher in ENCRYPT_MODE with a fresh 12-byte IV, making the key when missing. */
    static Cipher encryptCipher() throws Exception {
        if (!hasKey()) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
            kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)
                    .build());
            kg.generateKey();
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, get());
        return c;
    }
}
