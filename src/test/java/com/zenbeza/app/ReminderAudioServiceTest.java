package com.zenbeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReminderAudioServiceTest {
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // A device decodes raw/horse; here the player is told it lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
    }

    @Test
    public void playsTheSoundOnceAndStopsWhenItCompletes() {
        ShadowService service = start(SystemClock.elapsedRealtime());
        assertNotNull(service.getLastForegroundNotification());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertFalse(service.isStoppedBySelf());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void lateOrUntimedStartsAreRejectedWithoutAPlayer() {
        assertTrue(start(0L).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(start(SystemClock.elapsedRealtime() - 10_001L).isStoppedBySelf());
        assertNull(player);
    }

    @Test
    public void refusedAudioFocusEndsWithoutAPlayer() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);

        assertTrue(start(SystemClock.elapsedRealtime()).isStoppedBySelf());
        assertNull(player);
    }

    /** Starts the service with the intent that ReminderAudioService.start sends. */
    private static ShadowService start(long receivedElapsed) {
        Intent intent = new Intent().putExtra("audioTrace", "t1").putExtra("receivedElapsed", receivedElapsed);
        return shadowOf(Robolectric.buildService(ReminderAudioService.class, intent).create().startCommand(0, 1).get());
    }
}
