/*
 * Does the part of the game engine, which is not rebuilt here: on Robolectric as the Android host,
 * it calls each job as the engine's scripts do and prints what each returns. Lines marked "host"
 * do what the device would. Run it with the command in README.md.
 */
package com.lanvetor.csmo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.function.Supplier;

import keystore.AndroidKeyStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CsmoExample {
    private static void print(String job, Supplier<String> poll) throws InterruptedException {
        String result;
        while ((result = poll.get()) == null) {
            Thread.sleep(10);
        }
        System.out.println(job + ": " + result.replace("\n", " | "));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String apk = System.getProperty("apk");
        // host: the device's key store, the installed apk and, if given, its signer.
        AndroidKeyStoreStub.install();
        app.getApplicationInfo().sourceDir = new File("target/csmo.apk").getAbsolutePath();
        if (System.getProperty("signer") != null) {
            PackageManager pm = app.getPackageManager();
            shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    pm.getPackageArchiveInfo(System.getProperty("signer"),
                            PackageManager.GET_SIGNATURES).signatures;
        }

        int[] scan = CsmoDeviceGuard.scan(app);
        System.out.println("scan: ids " + scan[0] + ", flags " + scan[1]);
        System.out.println("outputRoute: " + CsmoAudioRoute.outputRoute(app));
        System.out.println("describe: " + CsmoAudioRoute.describe(app));

        CsmoKeyAttestation.start(app, "csmo", "Y2hhbGxlbmdl", "bWVzc2FnZQ==", false);
        print("start", CsmoKeyAttestation::poll);
        CsmoKeyAttestation.startSign("csmo", "bWVzc2FnZQ==");
        print("startSign", CsmoKeyAttestation::poll);
        System.out.println("appInfo: " + CsmoKeyAttestation.appInfo(app).replace("\n", " | "));

        System.out.println("verify: " + CsmoApkInstaller.verify(app, apk));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("install: " + CsmoApkInstaller.install(host, apk));

        String name = System.getProperty("name");
        File dest = new File(app.getCacheDir(), "download/" + name);
        System.out.println("download start: " + CsmoDownloadService.start(app,
                System.getProperty("url"), new String[] { name },
                new String[] { dest.getPath() }, new long[] { Long.getLong("size") }));
        // host: runs the service that start asked for.
        Robolectric.buildService(CsmoDownloadService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        print("download", CsmoDownloadService::poll);
    }
}
