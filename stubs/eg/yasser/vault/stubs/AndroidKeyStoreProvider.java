/*
 * STAND-IN for the device's AndroidKeyStore, which Robolectric doesn't serve: a JCA provider under
 * the same name with an in-memory key store and an AES key generator that files each key under
 * the alias of its KeyGenParameterSpec. The keys and the AES-GCM done with them are real; what the
 * device adds (hardware backing, the biometric gate on each use) is not modelled here, that gate is
 * ShadowBiometricPrompt's. Tests and the start put it in place with install() before the app runs.
 */
package eg.yasser.vault.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, SecretKey> KEYS = new HashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory stand-in for the device key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Registers the provider once and empties the store, as on a fresh device. */
    public static void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreProvider());
        synchronized (KEYS) { KEYS.clear(); }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            synchronized (KEYS) { return KEYS.get(alias); }
        }
        @Override public boolean engineContainsAlias(String alias) {
            synchronized (KEYS) { return KEYS.containsKey(alias); }
        }
        @Override public void engineDeleteEntry(String alias) {
            synchronized (KEYS) { KEYS.remove(alias); }
        }
        @Override public Enumeration<String> engineAliases() {
            synchronized (KEYS) { return Collections.enumeration(KEYS.keySet()); }
        }
        @Override public int engineSize() {
            synchronized (KEYS) { return KEYS.size(); }
        }
        @Override public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            synchronized (KEYS) { KEYS.put(alias, (SecretKey) key); }
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {
            spec = (KeyGenParameterSpec) params;
            if (r != null) random = r;
        }
        @Override protected void engineInit(SecureRandom r) {
            throw new IllegalStateException("a KeyGenParameterSpec names the key");
        }
        @Override protected void engineInit(int keySize, SecureRandom r) { engineInit(r); }

        @Override protected SecretKey engineGenerateKey() {
            byte[] k = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(k);
            SecretKey key = new SecretKeySpec(k, "AES");
            synchronized (KEYS) { KEYS.put(spec.getKeystoreAlias(), key); }
            return key;
        }
    }
}
