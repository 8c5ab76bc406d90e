/*
 * Runs OEMConfigManager directly against Robolectric's AudioManager and system settings. Media
 * volume is clamped to the stream's range, exactly 0 mutes and a positive value unmutes, and a
 * brightness percentage reads back unchanged.
 */
package com.hp.engage.oemconfig.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The volume and brightness rules that the worker's keys rest on. */
@RunWith(RobolectricTestRunner.class)
public class OEMConfigManagerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final OEMConfigManager mManager = new OEMConfigManager(mApp);
    private final AudioManager mAudio = mApp.getSystemService(AudioManager.class);

    private int music() {
        return mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void volumeIsClampedToTheStreamRange() {
        int max = mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // An out-of-range volume still returns true; for example, max + 10 stores max.
        assertTrue(mManager.setMediaVolume(max + 10));
        assertEquals(max, music());
        // -3 becomes the stream minimum without muting, because muting follows only from exactly
        // 0.
        assertTrue(mManager.setMediaVolume(-3));
        assertEquals(mAudio.getStreamMinVolume(AudioManager.STREAM_MUSIC), music());
        assertFalse(mAudio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void zeroMutesAndMoreUnmutes() {
        assertTrue(mManager.setMediaVolume(0));
        assertTrue(mAudio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Setting 4 after 0 both unmutes the stream and stores 4.
        assertTrue(mManager.setMediaVolume(4));
        assertFalse(mAudio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(4, music());
    }

    @Test
    public void brightnessPercentageReadsBack() {
        for (int percentage : new int[] {0, 50, 100}) {
            assertTrue(mManager.setScreenBrightnessPercentage(percentage));
            assertEquals(percentage, mManager.getScreenBrightnessPercentage());
        }
        // After 100 % the float brightness setting holds exactly 1.0, the top of its range.
        float top = Settings.System.getFloat(mApp.getContentResolver(), "screen_brightness_float", -1f);
        assertEquals(1f, top, 1e-6f);
        // A negative percentage is accepted and clamps to 0.
        assertTrue(mManager.setScreenBrightnessPercentage(-20));
        assertEquals(0, mManager.getScreenBrightnessPercentage());
    }
}
