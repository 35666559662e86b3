/*
 * Reports whether media audio is routed to a bluetooth sink and builds a one-line diagnostic of
 * the audio outputs. Both methods get the AudioManager through one helper, fall back to a fixed
 * result when the context is null, and swallow any exception. On API 23+ they list output devices
 * and inspect their type values; older systems only offer the A2DP flag.
 */
package com.lanvetor.csmo;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Audio-output probe: tells whether media audio currently goes out over
 * bluetooth. Everything is try/catch fenced.
 */
public final class CsmoAudioRoute {
    private CsmoAudioRoute() {}

    /**
     * Return values of outputRoute.
     */
    public static final int SPEAKER = 0;
    public static final int BLUETOOTH = 1;

    // AudioDeviceInfo type values from newer API levels, written as literals.
    private static final int TYPE_HEARING_AID = 23;
    private static final int TYPE_BLE_HEADSET = 26;
    private static final int TYPE_BLE_SPEAKER = 27;
    private static final int TYPE_BLE_BROADCAST = 30;

    private static AudioManager audioManager(Context ctx) {
        return ctx == null ? null
                : (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only A2DP and the four literal types count; the SCO headset type is absent, so a headset
     * connected only for calls reports SPEAKER.
     */
    private static boolean isBluetoothMedia(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == TYPE_HEARING_AID
                || type == TYPE_BLE_HEADSET
                || type == TYPE_BLE_SPEAKER
                || type == TYPE_BLE_BROADCAST;
    }

    /** BLUETOOTH when any output device is a bluetooth media sink (A2DP on
     *  older systems), otherwise SPEAKER. */
    public static int outputRoute(Context ctx) {
        // A null context gives a null manager and is reported as SPEAKER.
        AudioManager am = audioManager(ctx);
        if (am == null)
            return SPEAKER;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Any listed bluetooth sink counts, not only the active route, so a wired headset
                // plugged in next to a paired A2DP device still gives BLUETOOTH.
                for (AudioDeviceInfo device :
                        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                    if (isBluetoothMedia(device.getType()))
                        return BLUETOOTH;
            } else {
                if (am.isBluetoothA2dpOn())
                    return BLUETOOTH;
            }
        } catch (Throwable ignored) {}
        // Also reached when a lookup throws.
        return SPEAKER;
    }

    /** Short human-readable line: output device types and the native sample
     *  rate and buffer size. */
    public static String describe(Context ctx) {
        AudioManager am = audioManager(ctx);
        if (am == null)
            return "no AudioManager";
        StringBuilder sb = new StringBuilder();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sb.append("outputs");
                // Types appear as raw ints, e.g. "outputs 2 8" for the built-in speaker plus an
                // A2DP device.
                for (AudioDeviceInfo device :
                        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                    sb.append(' ').append(device.getType());
            } else {
                sb.append("a2dp ").append(am.isBluetoothA2dpOn());
            }
            // getProperty returns a string or null, and a null is appended as the text "null".
            sb.append(", native ")
                    .append(am.getProperty(
                            AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE))
                    .append(" Hz x ")
                    .append(am.getProperty(
                            AudioManager
                                    .PROPERTY_OUTPUT_FRAMES_PER_BUFFER))
                    .append(" frames");
        } catch (Throwable t) {
            // The text built so far is kept and the exception class is appended, e.g. "outputs 2
            // (SecurityException)".
            sb.append(" (").append(t.getClass().getSimpleName()).append(')');
        }
        return sb.toString();
    }
}
