/*
 * Drives CsmoKeyAttestation on top of AndroidKeyStoreStub and checks its output with the JDK.
 * start and startSign run one job at a time and report through poll. Success is "OK", the base64
 * signature and, for start, the base64 certificate, each on its own line; failure is "ERR" and a
 * reason. The stub's certificates are self-signed and carry the raw challenge, so the test can
 * read the challenge without parsing a key description.
 */
package com.lanvetor.csmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HexFormat;

import keystore.AndroidKeyStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CsmoKeyAttestationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void host() {
        // The stub adds its provider only when none named AndroidKeyStore is registered, so this
        // can run before every test.
        AndroidKeyStoreStub.install();
        // As the host would: sourceDir is the installed apk.
        app.getApplicationInfo().sourceDir = new File("target/csmo.apk").getAbsolutePath();
    }

    /**
     * Spins until poll returns a result, that is, until the running job has finished.
     */
    private static String await() throws InterruptedException {
        String result;
        while ((result = CsmoKeyAttestation.poll()) == null) {
            Thread.sleep(10);
        }
        return result;
    }

    private static byte[] b64(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static X509Certificate cert(String b64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(b64(b64)));
    }

    /**
     * SHA256withECDSA matches the stub, which makes only EC keys.
     */
    private static boolean verifies(X509Certificate cert, byte[] message, String sig)
            throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(cert.getPublicKey());
        s.update(message);
        return s.verify(b64(sig));
    }

    @Test
    public void attestSignsWithKeyWhoseCertificateHoldsChallenge() throws Exception {
        byte[] challenge = "nonce-1".getBytes("UTF-8");
        byte[] message = "hello".getBytes("UTF-8");
        assertEquals(0, CsmoKeyAttestation.start(app, "k1", b64(challenge), b64(message), false));
        // While the attestation job from start is running, startSign is refused with 1.
        assertEquals(1, CsmoKeyAttestation.startSign("k1", b64(message)));
        String[] out = await().split("\n");
        assertEquals("OK", out[0]);
        X509Certificate cert = cert(out[2]);
        assertTrue(verifies(cert, message, out[1]));
        // getExtensionValue returns an octet string that wraps the stub's own octet string. The
        // challenge therefore forms the last bytes, and the test compares the tail.
        byte[] ext = cert.getExtensionValue(AndroidKeyStoreStub.ATTESTATION_OID);
        assertArrayEquals(challenge, Arrays.copyOfRange(ext, ext.length - challenge.length, ext.length));

        // A limit of -1 keeps trailing empty fields, so the field indexes stay fixed.
        String[] info = CsmoKeyAttestation.appInfo(app).split("\n", -1);
        assertEquals("7", info[0]);
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(new File("target/csmo.apk").toPath()))), info[2]);

        // Signing with the existing k1 gives only the status and the signature. That signature
        // verifies against the certificate from the attestation, so the same key was reused.
        assertEquals(0, CsmoKeyAttestation.startSign("k1", b64(message)));
        out = await().split("\n");
        assertEquals(2, out.length);
        assertTrue(verifies(cert, message, out[1]));

        // With the last argument true, the new certificate's key does not verify the earlier
        // signature, so k1 now holds a new key.
        assertEquals(0, CsmoKeyAttestation.start(app, "k1", b64(challenge), b64(message), true));
        assertFalse(verifies(cert(await().split("\n")[2]), message, out[1]));
    }

    @Test
    public void missingKeyAndBadBase64AreErrors() throws Exception {
        assertEquals(0, CsmoKeyAttestation.startSign("absent", "aGk="));
        assertEquals("ERR\nno key absent", await());
        // "Q" is not valid base64. The error text is expected to begin with the name of the
        // exception that decoding throws.
        assertEquals(0, CsmoKeyAttestation.start(app, "k2", "Q", "aGk=", false));
        String err = await();
        assertTrue(err, err.startsWith("ERR\njava.lang.IllegalArgumentException"));
    }
}
