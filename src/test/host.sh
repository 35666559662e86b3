#!/bin/bash
# Prepares the Android host for the tests and the example: the resource apk that Robolectric reads
# the manifest from, its test_config.properties, androidx.test monitor's classes out of its aar,
# and update apks signed by apksigner for CsmoApkInstaller.verify.
# Usage: host.sh <target dir> <local Maven repository>
set -e
out=$1
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/apks" "$out/test-classes/com/android/tools"
unzip -o -q "$2/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" classes.jar -d "$out/monitor"
aapt package -f -M src/main/AndroidManifest.xml -I $fw -F "$out/csmo.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lanvetor.csmo\n' \
    "$PWD/src/main/AndroidManifest.xml" "$out/csmo.apk" \
    > "$out/test-classes/com/android/tools/test_config.properties"

# apk <name> <package> <versionCode> <key>
apk() {
    sed -e "s/package=\"com.lanvetor.csmo\"/package=\"$2\"/" \
        -e "s/versionCode=\"[0-9]*\"/versionCode=\"$3\"/" \
        src/main/AndroidManifest.xml > "$out/apks/AndroidManifest.xml"
    aapt package -f -M "$out/apks/AndroidManifest.xml" -I $fw -F "$out/apks/$1.apk"
    [ -f "$out/apks/$4.jks" ] || keytool -genkeypair -keystore "$out/apks/$4.jks" -storepass android \
        -alias key -keyalg RSA -dname "CN=$4" -validity 3650 > /dev/null 2>&1
    apksigner sign --ks "$out/apks/$4.jks" --ks-pass pass:android \
        --v1-signing-enabled false --v3-signing-enabled false --v4-signing-enabled false "$out/apks/$1.apk"
}
apk newer com.lanvetor.csmo 8 a
apk same com.lanvetor.csmo 7 a
apk stranger com.lanvetor.csmo 8 b
apk foreign com.lanvetor.other 8 a
