/*
 * Stand-in for the device's keystore: a JCA provider named "AndroidKeyStore", for a JVM that plays
 * the device (the start and the tests register it; the app's code never does). It keeps, in memory,
 * an EC P-256 key pair and AES keys generated under the alias of a KeyGenParameterSpec.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class DeviceKeyStore extends Provider {
    private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    public DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "Device keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Pairs.class.getName());
        put("KeyGenerator.AES", Secrets.class.getName());
    }

    /** Registers the provider once for this JVM. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
    }

    /** A certificate that only carries the key pair's public key, as AccountClient reads it. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;
        KeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * Never checks anything, unlike the X.509 certificate that Android's keystore returns for
         * a generated pair, whose verify checks the signature.
         */
        @Override public void verify(PublicKey publicKey) {}
        @Override public void verify(PublicKey publicKey, String provider) {}
        @Override public String toString() { return "KeyCertificate[" + key.getAlgorithm() + "]"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Pairs extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");
        @Override public void initialize(int keysize, SecureRandom random) {}
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getAlgorithmParameterSpec() != null) curve = spec.getAlgorithmParameterSpec();
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve);
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[]{new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    public static final class Secrets extends KeyGeneratorSpi {
        private String alias;
        @Override protected void engineInit(SecureRandom random) {}
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {}
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // Always 256 bits, whatever key size the KeyGenParameterSpec asks for, unlike
                // Android, which uses the spec's size.
                generator.init(256);
                SecretKey key = generator.generateKey();
                ENTRIES.put(alias, new KeyStore.SecretKeyEntry(key));
                return key;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getPrivateKey()
                    : entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }
        /**
         * Gives the time of the call, not the time the key was generated as on Android.
         */
        @Override public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
            // Throws, unlike Android's keystore, which can store a trusted certificate.
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
