/*
 * Checks that exactly one receiver declared in the manifest handles ACTION_AUDIO_BECOMING_NOISY,
 * and that it is AudioIntentReceiver.
 */
package com.evvedex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioIntentReceiverTest {
    @Test
    public void isRegisteredForTheAudioIntent() {
        // queryBroadcastReceivers resolves only manifest-declared receivers, so a receiver
        // registered at runtime would not count here.
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY), 0);
        assertEquals(1, receivers.size());
        assertEquals(AudioIntentReceiver.class.getName(), receivers.get(0).activityInfo.name);
    }
}
