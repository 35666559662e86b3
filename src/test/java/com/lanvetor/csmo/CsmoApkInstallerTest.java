/*
 * Checks CsmoApkInstaller on Robolectric's package manager. Before each test the installed copy of
 * this app is given the signatures read from target/apks/same.apk, so verify's results for the
 * other apks are measured against that signer and that copy. The second test takes install through
 * its three return codes. It then reads the shared apk back through the content URI that the view
 * intent carries, using the provider's type, stream and query.
 */
package com.lanvetor.csmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CsmoApkInstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @SuppressWarnings("deprecation")
    public void installedSignedByKeyA() {
        // As the host would: the installed copy carries its signer, the one of target/apks/same.apk.
        PackageManager pm = app.getPackageManager();
        // getPackageArchiveInfo parses the apk's signing block. Its signatures replace those of
        // the installed package record, so this app now counts as signed by the same key as
        // same.apk.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                pm.getPackageArchiveInfo("target/apks/same.apk", PackageManager.GET_SIGNATURES)
                        .signatures;
    }

    @Test
    public void verifyChecksPackageSignerAndVersion() throws Exception {
        // Each apk is expected to stop at a different check. same.apk carries the installed signer
        // yet is refused as not newer, while a file that is not an apk at all gives VIEW_NOT_APK's
        // counterpart VERIFY_NOT_APK.
        assertEquals(CsmoApkInstaller.VERIFY_OK, CsmoApkInstaller.verify(app, "target/apks/newer.apk"));
        assertEquals(CsmoApkInstaller.VERIFY_NOT_NEWER, CsmoApkInstaller.verify(app, "target/apks/same.apk"));
        assertEquals(CsmoApkInstaller.VERIFY_SIGNER, CsmoApkInstaller.verify(app, "target/apks/stranger.apk"));
        assertEquals(CsmoApkInstaller.VERIFY_PACKAGE, CsmoApkInstaller.verify(app, "target/apks/foreign.apk"));
        assertEquals(CsmoApkInstaller.VERIFY_NOT_APK, CsmoApkInstaller.verify(app, "pom.xml"));
    }

    @Test
    public void installAsksForGrantThenHandsApkToInstaller() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File apk = new File(app.getCacheDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        // A path that does not exist gives -1. The next started activity read below must be the
        // grant request, so this call is expected to start nothing.
        assertEquals(-1, CsmoApkInstaller.install(host, apk.getPath() + ".missing"));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without the right to request installs, install returns 1 and opens the system screen for
        // unknown sources. That screen is scoped to this package by a "package:" URI.
        assertEquals(1, CsmoApkInstaller.install(host, apk.getPath()));
        Intent grant = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, grant.getAction());
        assertEquals("package:com.lanvetor.csmo", grant.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the right granted, install returns 0 and starts ACTION_VIEW. The content URI's
        // authority is this package name plus ".csmoupdate", and its path is the apk's file name.
        assertEquals(0, CsmoApkInstaller.install(host, apk.getPath()));
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("content://com.lanvetor.csmo.csmoupdate/update.apk", uri.toString());
        ContentResolver resolver = app.getContentResolver();
        // The provider must report the same MIME type the intent carries, and the stream must give
        // back the three bytes written above.
        assertEquals(view.getType(), resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals(3, in.readAllBytes().length);
        }
        // The query yields a row whose display name is the bare file name and whose size is the
        // file's length.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A name made of two dots before ".apk" must give no cursor at all.
        assertNull(resolver.query(Uri.parse("content://com.lanvetor.csmo.csmoupdate/..apk"),
                null, null, null, null));
    }
}
