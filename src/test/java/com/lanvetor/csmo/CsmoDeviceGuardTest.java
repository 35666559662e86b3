/*
 * Checks CsmoDeviceGuard.scan, which returns two ints: index 0 holds summary bits such as
 * GAME_GUARDIAN, ROOT and PARALLEL_SPACE, and index 1 holds detail bits named D_*. Packages are
 * installed into Robolectric's package manager first. Each assert masks only the bits its case
 * concerns, so bits set by anything else in the test environment do not affect it. ownDataDir is
 * tested apart, on path strings alone.
 */
package com.lanvetor.csmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CsmoDeviceGuardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package whose label comes from nonLocalizedLabel, which the package manager
     * returns as-is when no label resource is set. flags lets a test mark the app as a system one.
     */
    private void install(String pkg, String label, int flags) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    @Test
    public void scanFlagsCheatAndRootApps() {
        // One package can be recognized only by its package name, since its label is plain. The
        // other can be recognized only by its label.
        install("com.GameGuardian", "Tool", 0);
        install("org.example.manager", "Magisk Manager", 0);
        int[] r = CsmoDeviceGuard.scan(app);
        assertEquals(CsmoDeviceGuard.GAME_GUARDIAN | CsmoDeviceGuard.ROOT,
                r[0] & (CsmoDeviceGuard.GAME_GUARDIAN | CsmoDeviceGuard.ROOT));
        assertEquals(CsmoDeviceGuard.D_CHEAT_APP | CsmoDeviceGuard.D_ROOT_APP,
                r[1] & (CsmoDeviceGuard.D_CHEAT_APP | CsmoDeviceGuard.D_ROOT_APP));
        // The test expects no Xposed class to be found in this environment, so D_XPOSED_CLASS
        // stays clear.
        assertEquals(0, r[1] & CsmoDeviceGuard.D_XPOSED_CLASS);
    }

    @Test
    public void cheatLabelWinsAndSystemLabelsAreSkipped() {
        // A system app's label is expected to be ignored, even one that holds both a cheat word
        // and a root word.
        install("org.example.system", "Game Killer Magisk", ApplicationInfo.FLAG_SYSTEM);
        int[] r = CsmoDeviceGuard.scan(app);
        assertEquals(0, r[1] & (CsmoDeviceGuard.D_CHEAT_APP | CsmoDeviceGuard.D_ROOT_APP));
        // The same label on a user app gives D_CHEAT_APP alone, so a cheat match is expected to
        // take the place of a root match, not add to it.
        install("org.example.user", "Game Killer Magisk", 0);
        r = CsmoDeviceGuard.scan(app);
        assertEquals(CsmoDeviceGuard.D_CHEAT_APP,
                r[1] & (CsmoDeviceGuard.D_CHEAT_APP | CsmoDeviceGuard.D_ROOT_APP));
        // A null context must give zero in both entries.
        assertEquals(0, CsmoDeviceGuard.scan(null)[0] | CsmoDeviceGuard.scan(null)[1]);
    }

    @Test
    public void foreignUidAndApkMeanParallelSpace() {
        // The uid maps only to this package and the apk sits under /data/app, so neither foreign
        // bit may be set.
        shadowOf(app.getPackageManager())
                .setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        app.getApplicationInfo().sourceDir = "/data/app/com.lanvetor.csmo-1/base.apk";
        int[] r = CsmoDeviceGuard.scan(app);
        assertEquals(0, r[1] & (CsmoDeviceGuard.D_FOREIGN_UID | CsmoDeviceGuard.D_FOREIGN_APK));
        // An apk outside the app directory sets D_FOREIGN_APK, and it also raises the
        // PARALLEL_SPACE summary bit.
        app.getApplicationInfo().sourceDir = "/sdcard/base.apk";
        r = CsmoDeviceGuard.scan(app);
        assertEquals(CsmoDeviceGuard.D_FOREIGN_APK, r[1] & CsmoDeviceGuard.D_FOREIGN_APK);
        assertEquals(CsmoDeviceGuard.PARALLEL_SPACE, r[0] & CsmoDeviceGuard.PARALLEL_SPACE);
    }

    /**
     * Accepted forms are /data/data with a trailing slash, a numeric user id under user_de, and
     * adopted storage under /mnt/expand. A non-numeric user id or another package name is refused.
     */
    @Test
    public void ownDataDirForms() {
        String p = "com.lanvetor.csmo";
        assertTrue(CsmoDeviceGuard.ownDataDir("/data/data/" + p + "/", p));
        assertTrue(CsmoDeviceGuard.ownDataDir("/data/user_de/10/" + p, p));
        assertTrue(CsmoDeviceGuard.ownDataDir("/mnt/expand/0a1b/user/0/" + p, p));
        assertFalse(CsmoDeviceGuard.ownDataDir("/data/user/x/" + p, p));
        assertFalse(CsmoDeviceGuard.ownDataDir("/data/user/0/com.other", p));
    }
}
