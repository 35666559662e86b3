/*
 * Checks how CsmoAudioRoute picks a route from the output devices that Robolectric's AudioManager
 * shadow reports, and how it describes them. A null context counts as having no AudioManager.
 */
package com.lanvetor.csmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CsmoAudioRouteTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds one AudioDeviceInfo per type and replaces the shadow's whole output list, so each
     * call sets every output at once.
     */
    private void outputs(int... types) {
        AudioDeviceInfo[] devices = new AudioDeviceInfo[types.length];
        for (int i = 0; i < types.length; i++) {
            devices[i] = AudioDeviceInfoBuilder.newBuilder().setType(types[i]).build();
        }
        shadowOf((AudioManager) app.getSystemService(AudioManager.class))
                .setOutputDevices(Arrays.asList(devices));
    }

    @Test
    public void bluetoothMediaSinkRoutesToBluetooth() {
        outputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        assertEquals(CsmoAudioRoute.BLUETOOTH, CsmoAudioRoute.outputRoute(app));
        // The description lists the output types as numbers: 2 is TYPE_BUILTIN_SPEAKER and 8 is
        // TYPE_BLUETOOTH_A2DP. It is passed as the assert message, so a failure shows the full
        // text.
        assertTrue(CsmoAudioRoute.describe(app), CsmoAudioRoute.describe(app).startsWith("outputs 2 8, native "));
    }

    @Test
    public void scoHeadsetStaysOnSpeaker() {
        // A SCO headset next to the speaker is expected to leave the route on SPEAKER. A null
        // context gives SPEAKER too.
        outputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        assertEquals(CsmoAudioRoute.SPEAKER, CsmoAudioRoute.outputRoute(app));
        assertEquals(CsmoAudioRoute.SPEAKER, CsmoAudioRoute.outputRoute(null));
        assertEquals("no AudioManager", CsmoAudioRoute.describe(null));
    }
}
