/*
 * Scans the device once and returns two bit masks, detection bits first and D_ detail bits second.
 * Identity checks on the uid, apk path and data dir set the D_FOREIGN_ and D_OWN_DIR_UNREADABLE
 * bits, whose combination decides PARALLEL_SPACE. A pass over installed apps matches package
 * names, and for user apps lowercased labels, against the fixed lists to set D_CHEAT_APP and
 * D_ROOT_APP, which become GAME_GUARDIAN and ROOT. Two class-loader lookups set D_XPOSED_CLASS,
 * which becomes HOOK_FRAMEWORK. Each stage has its own try block, so an exception keeps the bits
 * already set and skips only the rest of that stage.
 */
package com.lanvetor.csmo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Locale;

/**
 * Passive device-state scan: checks that the app runs under its own uid,
 * from its own apk and data dir, looks for cheat and root apps among the
 * installed packages, and for the Xposed bridge class. Everything is
 * try/catch-fenced.
 */
public final class CsmoDeviceGuard {
    private CsmoDeviceGuard() {}

    // Detection bits, returned first by scan().
    public static final int ROOT = 2;
    public static final int GAME_GUARDIAN = 4;
    public static final int PARALLEL_SPACE = 8;
    public static final int HOOK_FRAMEWORK = 512;

    // Detail bits, returned second by scan().
    public static final int D_CHEAT_APP = 1 << 24;
    /**
     * Bits 20 to 26 of the detail mask are all distinct, so one int carries every detail at once.
     */
    public static final int D_ROOT_APP = 1 << 25;
    public static final int D_XPOSED_CLASS = 1 << 26;

    public static final int D_FOREIGN_UID = 1 << 20;
    public static final int D_FOREIGN_APK = 1 << 21;
    public static final int D_FOREIGN_DATA_DIR = 1 << 22;
    public static final int D_OWN_DIR_UNREADABLE = 1 << 23;

    // Lowercase — installed package names are lowercased before the lookup.
    static final String[] CHEAT_PACKAGES = {
            "com.gameguardian",
            "catch_.me_.if_.you_.can_",
            "com.cih.game_cih",
            "com.cih.gamecih2",
            "com.cih.gamecih",
            "org.sbtools.gamehack",
            "org.sbtools.gamespeed",
            "cn.maocai.gamekiller",
            "cn.maocai.gameki11er",
            "cn.mc.sq",
            "com.huluxia.gametools",
            "com.xmodgame",
            "com.gmd.speedtime",
            "idv.aqua.bulldog",
    };

    // Substrings looked for in the lowercased labels of user apps.
    static final String[] CHEAT_LABELS = {
            "gameguardian",
            "game guardian",
            "game killer",
            "gamekiller",
            "gamecih",
            "game cih",
            "sb game hacker",
            "cheat engine",
    };

    /**
     * Matched by exact equality against the lowercased package name; a match sets only D_ROOT_APP.
     */
    static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk",
            "io.github.huskydg.magisk",
            "io.github.vvb2060.magisk",
            "me.weishu.kernelsu",
            "me.bmax.apatch",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.zhiqupk.root.global",
            "com.smedialink.oneclickroot",
            "com.alephzain.framaroot",
            "com.devadvance.rootcloak",
            "com.devadvance.rootcloakplus",
            "com.amphoras.hidemyroot",
            "com.formyhm.hideroot",
    };
    /**
     * Substrings looked for in lowercased user-app labels, checked only when the label matched no
     * CHEAT_LABELS entry.
     */
    static final String[] ROOT_LABELS = {
            "magisk", "kernelsu", "apatch", "supersu",
    };

    // Canonical form of a path; null for null or empty input.
    static String canonical(String path) {
        // If canonicalisation fails, the raw path is returned instead of null, so callers still
        // check it as given.
        if (path == null || path.isEmpty())
            return null;
        try {
            path = new File(path).getCanonicalPath();
        } catch (Throwable ignored) {}
        return path;
    }

    /**
     * Exact, case-sensitive equality.
     */
    static boolean contains(String[] set, String value) {
        for (String candidate : set)
            if (candidate.equals(value))
                return true;
        return false;
    }

    static boolean containsPart(String value, String[] parts) {
        for (String part : parts)
            if (value.contains(part))
                return true;
        return false;
    }

    /**
     * At least one character, all digits; Character.isDigit also accepts non-ASCII digits.
     */
    static boolean isNumber(String value) {
        if (value.isEmpty())
            return false;
        for (int i = 0; i < value.length(); i++)
            if (!Character.isDigit(value.charAt(i)))
                return false;
        return true;
    }

    // Is `path` the package's own private data dir, in any of the forms it
    // is addressed by (/data/data, /data/user/<n>, /data/user_de/<n>, the
    // /mnt/expand layout)?
    static boolean ownDataDir(String path, String packageName) {
        // Only one trailing slash is stripped.
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        if (path.equals("/data/data/" + packageName))
            return true;
        // Splitting a leading "/" leaves an empty first element, so "/data/user/0/a.b" becomes
        // ["", "data", "user", "0", "a.b"], length 5; the expand form
        // "/mnt/expand/<uuid>/user/0/a.b" has length 7.
        String[] parts = path.split("/");
        // /data/user/<asId>/<pkg> and /data/user_de/<asId>/<pkg>
        if (parts.length == 5
                && parts[1].equals("data")
                && (parts[2].equals("user") || parts[2].equals("user_de"))
                && isNumber(parts[3])
                && parts[4].equals(packageName))
            return true;
        // /mnt/expand/<uuid>/user/<asId>/<pkg> and /mnt/expand/<uuid>/user_de/<asId>/<pkg>
        return parts.length == 7
                && parts[1].equals("mnt")
                && parts[2].equals("expand")
                && (parts[4].equals("user") || parts[4].equals("user_de"))
                && isNumber(parts[5])
                && parts[6].equals(packageName);
    }

    /**
     * One scan, two outputs: the detection bits (ROOT, GAME_GUARDIAN,
     * PARALLEL_SPACE, HOOK_FRAMEWORK) and the D_* detail bits.
     */
    public static int[] scan(Context ctx) {
        int detections = 0, details = 0;
        // With no context both masks are zero, in the same {detections, details} order as the final
        // result.
        if (ctx == null)
            return new int[] { detections, details };
        String self = ctx.getPackageName();
        PackageManager pm = ctx.getPackageManager();

        // Does this process run under its own uid, from its own apk and
        // data dir?
        try {
            int uid = android.os.Process.myUid();
            boolean uidOurs = false;
            // Lists every package sharing the uid; D_FOREIGN_UID is set when ours is absent or the
            // list is null.
            String[] uidPackages = pm.getPackagesForUid(uid);
            if (uidPackages != null)
                for (String pkgName : uidPackages)
                    if (self.equals(pkgName))
                        uidOurs = true;
            if (!uidOurs)
                details |= D_FOREIGN_UID;
            ApplicationInfo app = ctx.getApplicationInfo();
            String apk = canonical(app.sourceDir);
            // A canonical apk path outside every listed install root sets D_FOREIGN_APK; a null or
            // empty sourceDir skips the check.
            if (apk != null
                    && !(apk.startsWith("/data/app/")
                            || apk.startsWith("/mnt/expand/")
                            || apk.startsWith("/system/")
                            || apk.startsWith("/product/")
                            || apk.startsWith("/vendor/")
                            || apk.startsWith("/system_ext/")
                            || apk.startsWith("/apex/")))
                details |= D_FOREIGN_APK;
            // The parent of the files dir is the data dir; ApplicationInfo.dataDir is used only
            // when getFilesDir returns null.
            String dataDir = canonical(
                    ctx.getFilesDir() != null
                            ? ctx.getFilesDir().getParent()
                            : app.dataDir);
            if (dataDir != null && !ownDataDir(dataDir, self))
                details |= D_FOREIGN_DATA_DIR;
            // The data dir derived from the uid's user id must exist and be
            // readable by us.
            File derived = new File("/data/user/" + (uid / 100000) + "/" + self);
            if (!derived.exists() || !derived.canRead())
                details |= D_OWN_DIR_UNREADABLE;
        } catch (Throwable ignored) {}

        // Foreign uid or apk, or a foreign data dir with no readable own one.
        if ((details & (D_FOREIGN_UID | D_FOREIGN_APK)) != 0
                || ((details & D_FOREIGN_DATA_DIR) != 0
                        && (details & D_OWN_DIR_UNREADABLE) != 0))
            detections = PARALLEL_SPACE;

        try {
            for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                // A null package name becomes "", which equals no list entry.
                String pkg = info.packageName == null
                        ? ""
                        : info.packageName.toLowerCase(Locale.ROOT);
                // Our own package is skipped so the app never flags itself.
                if (pkg.equals(self))
                    continue;
                // An exact CHEAT_PACKAGES match skips this block and sets D_CHEAT_APP for system
                // and user apps alike. Otherwise the root package list is checked, system apps
                // stop there, and a user app whose label has a cheat part falls through to
                // D_CHEAT_APP, while any other label is only checked for root parts.
                if (!contains(CHEAT_PACKAGES, pkg)) {
                    if (contains(ROOT_PACKAGES, pkg))
                        details |= D_ROOT_APP;
                    // Label scan over user apps only; system apps take only
                    // the exact package lookups above.
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        continue;
                    CharSequence labelRaw = pm.getApplicationLabel(info);
                    String label = (labelRaw == null
                                    ? ""
                                    : labelRaw.toString().toLowerCase(Locale.ROOT));
                    if (!containsPart(label, CHEAT_LABELS)) {
                        if (containsPart(label, ROOT_LABELS))
                            details |= D_ROOT_APP;
                        continue;
                    }
                }
                // Reached only on a cheat package match or a cheat label match.
                details |= D_CHEAT_APP;
            }
        } catch (Throwable ignored) {}

        // The detail bits are turned into detection bits only after the whole app list has been
        // walked.
        if ((details & D_CHEAT_APP) != 0)
            detections |= GAME_GUARDIAN;
        if ((details & D_ROOT_APP) != 0)
            detections |= ROOT;

        // The Xposed bridge class, seen from the system class loader and
        // from our own.
        try {
            // The bit is set only if loadClass succeeds; a missing class or any other failure is
            // swallowed. Two loaders are tried because the class may be visible from one but not
            // the other, and either one is enough.
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
            details |= D_XPOSED_CLASS;
        } catch (Throwable ignored) {}
        try {
            CsmoDeviceGuard.class.getClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
            details |= D_XPOSED_CLASS;
        } catch (Throwable ignored) {}

        // HOOK_FRAMEWORK is added only here, from D_XPOSED_CLASS; the other detection bits were
        // already folded into detections above.
        return new int[] {
                (details & D_XPOSED_CLASS) == 0 ? detections : detections | HOOK_FRAMEWORK,
                details,
        };
    }
}
