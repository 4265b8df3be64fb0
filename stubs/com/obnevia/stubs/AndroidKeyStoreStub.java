// Stand-in for Android's AndroidKeyStore provider, a device part Robolectric lacks: a JCA provider
// of that name whose KeyStore and EC KeyPairGenerator keep real JDK EC keys in one in-memory map,
// enough for P256Keys.ensureAndroidSigningKey and P256Keys.loadAndroidPrivateKey.
package com.obnevia.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Registers, once per JVM through install, a JCA provider named AndroidKeyStore whose EC
 * KeyPairGenerator makes ordinary JDK key pairs on the spec's curve (secp256r1 when none is given)
 * and files each under the spec's alias in one static map that every KeyStore instance of the
 * provider reads. Unlike Android's store, nothing survives the process, private keys are plain
 * software keys, EC is the only generator offered, and of the KeyGenParameterSpec only the alias
 * and curve are used, so purposes and other limits are not enforced.
 */
public final class AndroidKeyStoreStub extends Provider {

    private static final String STR_NAME = "AndroidKeyStore";
    private static final Map<String, KeyStore.PrivateKeyEntry> objEntries = new ConcurrentHashMap<>();

    private AndroidKeyStoreStub() {
        super(STR_NAME, "1.0", "in-memory stand-in for AndroidKeyStore");
        putService(new StubService(this, "KeyStore", STR_NAME, StubKeyStoreSpi.class, StubKeyStoreSpi::new));
        putService(new StubService(this, "KeyPairGenerator", "EC", StubKeyPairGeneratorSpi.class, StubKeyPairGeneratorSpi::new));
    }

    public static synchronized void install() {
        if (Security.getProvider(STR_NAME) == null) {
            Security.addProvider(new AndroidKeyStoreStub());
        }
    }

    /**
     * Builds the SPI directly, so no class has to be found by name.
     */
    private static final class StubService extends Provider.Service {
        private final Supplier<Object> objFactory;

        StubService(Provider objProvider, String strType, String strAlgorithm, Class<?> objClass, Supplier<Object> objFactory) {
            super(objProvider, strType, strAlgorithm, objClass.getName(), null, null);
            this.objFactory = objFactory;
        }

        @Override public Object newInstance(Object objParameter) { return objFactory.get(); }
    }

    private static final class StubKeyPairGeneratorSpi extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec objSpec;

        @Override
        public void initialize(AlgorithmParameterSpec objParameterSpec, SecureRandom objRandom) throws InvalidAlgorithmParameterException {
            if (!(objParameterSpec instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            objSpec = (KeyGenParameterSpec) objParameterSpec;
        }

        @Override public void initialize(int intKeySize, SecureRandom objRandom) { throw new InvalidParameterException("KeyGenParameterSpec required"); }

        @Override
        public KeyPair generateKeyPair() {
            try {
                AlgorithmParameterSpec objCurve = objSpec.getAlgorithmParameterSpec();
                KeyPairGenerator objGenerator = KeyPairGenerator.getInstance("EC");
                objGenerator.initialize(objCurve != null ? objCurve : new ECGenParameterSpec("secp256r1"));
                KeyPair objKeyPair = objGenerator.generateKeyPair();
                Certificate[] arrChain = {new StubCertificate(objKeyPair.getPublic())};
                objEntries.put(objSpec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(objKeyPair.getPrivate(), arrChain));
                return objKeyPair;
            } catch (Exception objError) {
                // Also reached when initialize was never called (objSpec null).
                throw new IllegalStateException("EC key generation failed", objError);
            }
        }
    }

    private static final class StubKeyStoreSpi extends KeyStoreSpi {
        // Like the device store there is nothing to load or store; only the generator adds keys.
        @Override public void engineLoad(InputStream objStream, char[] arrPassword) {}
        @Override public void engineStore(OutputStream objStream, char[] arrPassword) {}
        @Override public boolean engineContainsAlias(String strAlias) { return objEntries.containsKey(strAlias); }
        @Override public boolean engineIsKeyEntry(String strAlias) { return objEntries.containsKey(strAlias); }
        @Override public boolean engineIsCertificateEntry(String strAlias) { return false; }
        @Override public void engineDeleteEntry(String strAlias) { objEntries.remove(strAlias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(objEntries.keySet()); }
        @Override public int engineSize() { return objEntries.size(); }
        @Override public Key engineGetKey(String strAlias, char[] arrPassword) { return entry(strAlias).map(KeyStore.PrivateKeyEntry::getPrivateKey).orElse(null); }
        @Override public Certificate engineGetCertificate(String strAlias) { return entry(strAlias).map(KeyStore.PrivateKeyEntry::getCertificate).orElse(null); }
        @Override public Certificate[] engineGetCertificateChain(String strAlias) { return entry(strAlias).map(KeyStore.PrivateKeyEntry::getCertificateChain).orElse(null); }
        /**
         * Always null here, whereas Android reports when the key entry was created.
         */
        @Override public Date engineGetCreationDate(String strAlias) { return null; }
        /**
         * Always null here, whereas Android returns the alias whose certificate matches the one
         * given.
         */
        @Override public String engineGetCertificateAlias(Certificate objCertificate) { return null; }

        private static Optional<KeyStore.PrivateKeyEntry> entry(String strAlias) {
            return Optional.ofNullable(objEntries.get(strAlias));
        }

        @Override
        public void engineSetKeyEntry(String strAlias, Key objKey, char[] arrPassword, Certificate[] arrChain) throws KeyStoreException {
            // Android accepts imported key entries given a KeyProtection; here every write throws,
            // so keys can come only from the generator.
            throw new KeyStoreException("read-only stand-in");
        }

        @Override
        public void engineSetKeyEntry(String strAlias, byte[] binKey, Certificate[] arrChain) throws KeyStoreException {
            throw new KeyStoreException("read-only stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String strAlias, Certificate objCertificate) throws KeyStoreException {
            throw new KeyStoreException("read-only stand-in");
        }
    }

    /**
     * Carries just the public key. It has no signature, so verify always fails.
     */
    private static final class StubCertificate extends Certificate {
        private final PublicKey objPublicKey;

        StubCertificate(PublicKey objPublicKey) {
            super("AndroidKeyStoreStub");
            this.objPublicKey = objPublicKey;
        }

        @Override public PublicKey getPublicKey() { return objPublicKey; }
        @Override public byte[] getEncoded() { return objPublicKey.getEncoded(); }
        @Override public String toString() { return "AndroidKeyStoreStub certificate for " + objPublicKey; }

        @Override
        public void verify(PublicKey objKey) throws SignatureException {
            throw new SignatureException("stub certificate carries no signature");
        }

        @Override
        public void verify(PublicKey objKey, String strSigProvider) throws SignatureException {
            verify(objKey);
        }
    }
}
