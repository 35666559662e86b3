/*
 * Stand-in, for the tests and the example only, for the device's hardware key store: a JCA Provider
 * named "AndroidKeyStore" that Robolectric lacks. Its KeyPairGenerator takes a KeyGenParameterSpec,
 * refuses a StrongBox-backed one as a device without StrongBox does, and makes the pair with the
 * JDK; its KeyStore keeps each key in memory with a one-certificate chain, self-signed by the key,
 * that carries the attestation challenge in the key attestation extension. Call install() first.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only EC key pairs can be generated here; the real AndroidKeyStore provider also makes RSA and
 * symmetric keys.
 */
public final class AndroidKeyStoreStub extends Provider {
    /** The extension that holds the key description, with the challenge, on a device. */
    public static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";

    private static final class Entry {
        final Key key;
        final Certificate[] chain;

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStub());
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
            if (spec.isStrongBoxBacked()) {
                spec = null;
                throw new InvalidAlgorithmParameterException("no StrongBox on this device");
            }
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
                kpg.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = kpg.generateKeyPair();
                X500Name name = new X500Name("CN=Android Keystore Key");
                JcaX509v3CertificateBuilder cert = new JcaX509v3CertificateBuilder(
                        name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis()
                                + 86400000L), name, pair.getPublic());
                // The extension holds the bare challenge as an octet string. On a device it holds
                // a KeyDescription sequence in which the challenge is one field among many.
                byte[] challenge = spec.getAttestationChallenge();
                if (challenge != null) {
                    cert.addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false,
                            new DEROctetString(challenge));
                }
                // The chain is one certificate, self-signed by the new key. A device returns a
                // chain that leads up to an attestation root.
                Certificate signed = new JcaX509CertificateConverter().getCertificate(cert.build(
                        new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
                ENTRIES.put(spec.getKeystoreAlias(),
                        new Entry(pair.getPrivate(), new Certificate[] { signed }));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            // This throws here, while the real key store returns the first certificate of the
            // alias's chain.
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
