/*
 * Checks a downloaded package archive against the running app, then hands it to the system
 * installer. verify reads the archive's package name, signing certificates and version code
 * through PackageManager, compares them with the installed copy and returns one of the VERIFY_
 * codes without side effects. install checks the unknown-sources permission, then starts an
 * ACTION_VIEW intent on a content uri obtained from CsmoApkProvider. Nothing links the two calls,
 * so a caller that wants the check must run verify and act on VERIFY_OK before calling install.
 */
package com.lanvetor.csmo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Verifies a downloaded update apk against the installed copy and launches
 * the system installer for it.
 */
public final class CsmoApkInstaller {
    private CsmoApkInstaller() {}

    /**
     * Result codes of verify; VERIFY_OK doubles as the 0 that install returns when the installer
     * was launched.
     */
    public static final int VERIFY_OK = 0;
    public static final int VERIFY_NOT_APK = 1;
    public static final int VERIFY_PACKAGE = 2;
    public static final int VERIFY_SIGNER = 3;
    public static final int VERIFY_NOT_NEWER = 4;

    /**
     * Hashes each certificate's encoded bytes with SHA-256 into a lowercase hex string, so two
     * sets compare by content regardless of array order; a null array gives an empty set and
     * duplicate certificates collapse to one entry.
     */
    private static Set<String> digests(Signature[] signatures)
            throws NoSuchAlgorithmException {
        Set<String> out = new HashSet<>();
        if (signatures == null)
            return out;
        // One MessageDigest is reused; digest() resets it after each call, so every certificate is
        // hashed on its own.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (Signature s : signatures) {
            StringBuilder hex = new StringBuilder(64);
            for (byte b : sha.digest(s.toByteArray()))
                hex.append(String.format("%02x", b & 0xff));
            out.add(hex.toString());
        }
        return out;
    }

    /**
     * Is {@code path} an apk of the same package, signed by the same
     * certificates as this build, and of a higher version code than the
     * installed copy? Never installs, so it can run off the main thread.
     */
    public static int verify(Context ctx, String path) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // The same flag is passed for the archive and for the installed package, so both
            // signatures arrays are filled the same way.
            @SuppressWarnings("deprecation")
            int signFlag = PackageManager.GET_SIGNATURES;
            PackageInfo archive = pm.getPackageArchiveInfo(path, signFlag);
            // A file that cannot be parsed as a package yields null here.
            if (archive == null)
                return VERIFY_NOT_APK;
            if (!ctx.getPackageName().equals(archive.packageName))
                return VERIFY_PACKAGE;

            // If our own package cannot be looked up, the exception lands in the catch below and
            // is reported as VERIFY_NOT_APK.
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(),
                    signFlag);

            Set<String> mine = digests(installed.signatures);
            Set<String> theirs = digests(archive.signatures);
            // An empty installed set is refused so that two empty sets cannot match; otherwise the
            // sets must be equal, so an archive with an extra or a missing certificate fails.
            if (mine.isEmpty() || !mine.equals(theirs))
                return VERIFY_SIGNER;

            // API 28+ reads the full long code; older levels only have the int field. Example:
            // installed 41 and archive 41 gives VERIFY_NOT_NEWER, archive 42 gives VERIFY_OK.
            long nowCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? installed.getLongVersionCode() : installed.versionCode;
            long newCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? archive.getLongVersionCode() : archive.versionCode;
            if (newCode <= nowCode)
                return VERIFY_NOT_NEWER;
            return VERIFY_OK;
        } catch (Throwable t) {
            // Every failure, not only a bad archive, maps to this code.
            return VERIFY_NOT_APK;
        }
    }

    /**
     * Launch the system installer for {@code path}. Returns 0 when the
     * installer was launched (the user must still confirm it), 1 when the
     * user was sent to the "install unknown apps" setting instead, and -1
     * when {@code path} is not a file or the installer could not be started.
     */
    public static int install(Activity host, String path) {
        try {
            File apk = new File(path);
            if (!apk.isFile())
                return -1;
            // API 26+: without "install unknown apps" the system installer
            // refuses. Send the user to grant it and do nothing else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !host.getPackageManager().canRequestPackageInstalls()) {
                host.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + host.getPackageName())));
                // The apk is left as it is; after granting the permission the user comes back and
                // install has to be called again.
                return 1;
            }
            // uriFor also records the apk's folder, which is the only folder the provider serves,
            // so this uri stays valid only until uriFor is called for a file in another folder.
            Uri uri = CsmoApkProvider.uriFor(host, apk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            host.startActivity(intent);
            // VERIFY_OK is 0, the documented value for a launched installer.
            return VERIFY_OK;
        } catch (Throwable t) {
            // ActivityNotFoundException (no installer), SecurityException, ...
            return -1;
        }
    }
}
