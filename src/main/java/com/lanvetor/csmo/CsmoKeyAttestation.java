/*
 * Generates an EC P-256 signing key in the Android Keystore with the caller's challenge bound into
 * its attestation certificate, then signs a message with it and reports the base64 signature
 * followed by the certificate chain as newline-separated text. Each job runs on one daemon thread
 * at a time: launch does the check-and-set under a lock, and the volatile running and result
 * fields carry the outcome back to poll. start first hashes the installed APK, caching the hash in
 * SharedPreferences by a stamp, so appInfo reports that hash only after a start job has reached
 * hashApk. startSign only signs with a key that already exists and never generates one.
 */
package com.lanvetor.csmo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

/**
 * Device-bound key attestation and signing through the Android Keystore.
 *
 * <p>An EC key is generated under the given alias (StrongBox first where available),
 * with the caller's challenge embedded in its attestation certificate chain. The work
 * runs on a worker thread: {@link #start} or {@link #startSign} launches a job and
 * {@link #poll} returns the finished result.
 *
 * <p>API:
 * <pre>
 *   int    start(ctx, alias, challengeB64, messageB64, rekey)
 *   int    startSign(alias, messageB64)
 *   String poll()                // null = still running, "OK\n..." / "ERR\n..."
 *   String appInfo(ctx)          // "versionCode\nandroid_id\napk_sha256"
 * </pre>
 */
public final class CsmoKeyAttestation {

    /**
     * SharedPreferences file holding the apk_stamp and apk_sha256 pair that hashApk reads and
     * writes.
     */
    private static final String PREFS = "csmo_pav";

    /** SHA-256 of the APK backing this process, hex. Empty until the first start(). */
    private static volatile String apkSha256 = "";

    /**
     * True from launch until the worker has stored its result; the worker writes result before
     * clearing this, so a poll that sees false also sees the final result.
     */
    private static volatile boolean running;

    /** null = no result (never started, or still running); otherwise "OK\n..." / "ERR\n...". */
    private static volatile String result;

    private CsmoKeyAttestation() {
    }

    /** "versionCode\nandroid_id\napk_sha256" for the registration record. */
    public static String appInfo(Context ctx) {
        // Stays 0 if the package lookup throws, so appInfo still returns three fields.
        long versionCode = 0;
        try {
            PackageInfo pi =
                    ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // From API 28 the long version code is used; earlier releases only expose the int
            // versionCode.
            versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode()
                    : pi.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String androidId =
                Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null or missing parts become empty fields, e.g. versionCode 7, a null ANDROID_ID and no
        // hash yet give "7\n\n".
        return versionCode + "\n" + (androidId == null ? "" : androidId) + "\n" + apkSha256;
    }

    /**
     * The challenge takes effect only when a key is generated in this call; a key kept from
     * earlier keeps the challenge it was created with unless rekey is set. Output is "OK\n", the
     * signature, then one line per certificate.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static String attest(
            String alias, byte[] challenge, byte[] message, boolean rekey)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
                    KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
                    SignatureException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before any alias lookup.
        keyStore.load(null);
        if (rekey && keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias);
        }
        if (!keyStore.containsAlias(alias)) {
            generate(alias, challenge);
        }

        byte[] signature;
        try {
            signature = sign(keyStore, alias, message);
        } catch (InvalidKeyException e) {
            // The alias no longer holds a usable signing key. Mint a fresh one and retry.
            keyStore.deleteEntry(alias);
            // The new key carries this call's challenge; if signing fails again, the exception
            // leaves attest and launch turns it into an ERR result.
            generate(alias, challenge);
            signature = sign(keyStore, alias, message);
        }

        // Read after signing so the chain belongs to the key that produced the signature,
        // including one regenerated by the retry.
        Certificate[] chain = keyStore.getCertificateChain(alias);
        if (chain == null || chain.length == 0) {
            return "ERR\nno certificate chain";
        }

        StringBuilder out = new StringBuilder("OK\n");
        // NO_WRAP keeps each base64 value on a single line, since newlines separate the fields.
        out.append(Base64.encodeToString(signature, Base64.NO_WRAP));
        for (Certificate cert : chain) {
            out.append('\n').append(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
        }
        return out.toString();
    }

    /**
     * generateKeyPair stores the pair in AndroidKeyStore under alias, replacing nothing because
     * callers check or delete the alias first. The same generator is re-initialized for the
     * fallback.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static void generate(String alias, byte[] challenge)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
                    NoSuchProviderException {
        // StrongBox first, regular Keystore key as fallback. Any failure of the
        // StrongBox attempt falls back to the regular key.
        KeyPairGenerator kpg =
                KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        // StrongBox is only requested on API 28 and up; older releases go straight to the regular
        // key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                kpg.initialize(spec(alias, challenge, true));
                kpg.generateKeyPair();
                return;
            } catch (Exception ignored) {
                // Fall through to the non-StrongBox key.
            }
        }
        kpg.initialize(spec(alias, challenge, false));
        kpg.generateKeyPair();
    }

    /** Streams the installed APK and records its SHA-256, caching by stamp. */
    @SuppressWarnings("deprecation")
    private static void hashApk(Context ctx)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // The stamp joins lastUpdateTime, version code and APK size, e.g. "1000:7:2048"; any
        // reinstall or update that changes one of them forces a rehash.
        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        String apkPath = ctx.getApplicationInfo().sourceDir;
        File apk = new File(apkPath);

        String stamp =
                pi.lastUpdateTime
                        + ":"
                        + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? pi.getLongVersionCode() : pi.versionCode)
                        + ":"
                        + apk.length();
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String cached = prefs.getString("apk_sha256", "");
        // A hit needs both the matching stamp and a 64-character value, the hex length of a
        // 32-byte SHA-256 digest, so a partial cache is recomputed.
        if (stamp.equals(prefs.getString("apk_stamp", "")) && cached.length() == 64) {
            apkSha256 = cached;
            return;
        }

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Reads the APK in 64 KiB chunks rather than loading the whole file into memory.
        byte[] buf = new byte[65536];
        InputStream in = new FileInputStream(apkPath);
        try {
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : md.digest()) {
            // Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        apkSha256 = hex.toString();
        // apply persists asynchronously; the in-memory apkSha256 is already set for appInfo.
        prefs.edit().putString("apk_stamp", stamp).putString("apk_sha256", apkSha256).apply();
    }

    /**
     * Work handed to launch; whatever it returns becomes result, and any exception it throws
     * becomes an ERR result.
     */
    private interface Job {
        String run()
                throws PackageManager.NameNotFoundException, IOException,
                        InvalidAlgorithmParameterException, InvalidKeyException,
                        KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
                        SignatureException, UnrecoverableKeyException, CertificateException;
    }

    /**
     * Runs one job on a daemon thread. A second call while one is in flight is
     * refused and does not touch {@link #result}.
     *
     * <p>1 = already running, 0 = started (or, below API 24, an error result was set).
     */
    private static synchronized int launch(Job job) {
        // The method is synchronized, so two callers cannot both pass this check and start two
        // jobs.
        if (running) {
            return 1;
        }
        // Cleared only here, before a new job starts.
        result = null;
        // No thread is started here: running never becomes true, so the next poll returns this ERR
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            result = "ERR\nAndroid API " + Build.VERSION.SDK_INT + " has no key attestation";
            return 0;
        }
        // Set inside the lock before the thread exists, so a second launch is refused even before
        // the worker begins.
        running = true;
        Thread t =
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                String out;
                                // Catching Throwable means even errors produce an ERR result and
                                // reach the reset of running below; otherwise poll would return
                                // null indefinitely.
                                try {
                                    out = job.run();
                                } catch (Throwable e) {
                                    out = "ERR\n" + e.getClass().getName() + ": " + e.getMessage();
                                }
                                // Result is written before running is cleared, matching the order
                                // poll relies on.
                                result = out;
                                running = false;
                            }
                        },
                        "csmo-key-attestation");
        // A daemon thread does not keep the process's JVM alive on its own.
        t.setDaemon(true);
        t.start();
        return 0;
    }

    /** null while the job runs, otherwise "OK\n..." or "ERR\n...". */
    public static String poll() {
        return running ? null : result;
    }

    /** Signs {@code message} with the key stored under {@code alias}. */
    @TargetApi(Build.VERSION_CODES.N)
    private static byte[] sign(KeyStore keyStore, String alias, byte[] message)
            throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
                    SignatureException, UnrecoverableKeyException {
        // Keystore keys take no password, hence null. A missing alias yields null here and becomes
        // InvalidKeyException, which attest uses as its cue to regenerate.
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
        if (key == null) {
            throw new InvalidKeyException("no key " + alias);
        }
        // SHA256withECDSA hashes the message itself, matching the SHA-256 digest the key allows,
        // and returns a DER-encoded ECDSA signature.
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(key);
        sig.update(message);
        return sig.sign();
    }

    @TargetApi(Build.VERSION_CODES.P)
    private static KeyGenParameterSpec spec(String alias, byte[] challenge, boolean strongBox) {
        // Sign-only key on the secp256r1 curve, limited to SHA-256; the challenge ends up in the
        // attestation certificate.
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAttestationChallenge(challenge);
        if (strongBox) {
            builder.setIsStrongBoxBacked(true);
        }
        return builder.build();
    }

    /** 1 = already running, see {@link #launch}. */
    public static int start(
            final Context ctx,
            final String alias,
            final String challengeB64,
            final String messageB64,
            final boolean rekey) {
        // A malformed base64 argument throws inside the job, so it is reported through poll as ERR
        // rather than thrown from start.
        return launch(
                new Job() {
                    @Override
                    public String run()
                            throws PackageManager.NameNotFoundException, IOException,
                                    InvalidAlgorithmParameterException, InvalidKeyException,
                                    KeyStoreException, NoSuchAlgorithmException,
                                    NoSuchProviderException, SignatureException,
                                    UnrecoverableKeyException, CertificateException {
                        // Hashing runs before attest, so apkSha256 is set even if key work later
                        // fails.
                        hashApk(ctx.getApplicationContext());
                        return attest(
                                alias,
                                Base64.decode(challengeB64, Base64.NO_WRAP),
                                Base64.decode(messageB64, Base64.NO_WRAP),
                                rekey);
                    }
                });
    }

    /** 1 = already running, see {@link #launch}. */
    public static int startSign(final String alias, final String messageB64) {
        return launch(
                new Job() {
                    @Override
                    public String run() throws IOException, InvalidKeyException,
                            KeyStoreException, NoSuchAlgorithmException,
                            SignatureException, UnrecoverableKeyException,
                            CertificateException {
                        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                        ks.load(null);
                        // The result holds only the signature and no certificate chain.
                        if (!ks.containsAlias(alias)) {
                            return "ERR\nno key " + alias;
                        }
                        byte[] sig =
                                sign(ks, alias, Base64.decode(messageB64, Base64.NO_WRAP));
                        return "OK\n" + Base64.encodeToString(sig, Base64.NO_WRAP);
                    }
                });
    }
}
