/*
 * Robolectric tests of the headset buttons: an ACTION_MEDIA_BUTTON broadcast reaches the app's
 * receiver, which gets the playback service's binder through peekService and acts on key-down of
 * the hook key only. The nested shadow supplies the host's service binder for that lookup. Setup
 * launches the app once and drains the recorded service starts, so each test sees only the starts
 * it causes.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.KeyEvent;

import com.brisavex.neonplayer.utils.MusicPlaybackService;
import com.player.remoteservice.RemoteMusicService;

import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** The headset's hook button, delivered to the manifest's MyMediaButtonReceiver, toggles playback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaButtonTest.ShadowPeekService.class)
public class MediaButtonTest {

    /**
     * Robolectric's activity manager knows no running services, so peekService gives null there.
     * The host hands over the binder of the playback service that it runs, as the system does.
     */
    @Implements(BroadcastReceiver.class)
    public static class ShadowPeekService extends ShadowBroadcastReceiver {
        @Implementation
        protected IBinder peekService(Context context, Intent service) {
            // The receiver must ask for the playback service by its component.
            assertEquals(MusicPlaybackService.class.getName(), service.getComponent().getClassName());
            return AppHost.service.onBind(service);
        }
    }

    private Application app;
    private RemoteMusicService player;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.start(new StringReader(NowPlayingTest.LIBRARY));
        AppHost.launch(); // the first run fills the current playlist
        player = RemoteMusicService.Stub.asInterface(AppHost.service.onBind(null));
        // Each getNextStartedService call removes one recorded start, so the loop ends once none
        // are left.
        while (shadowOf(app).getNextStartedService() != null) {
            // forget the starts of the launch
        }
    }

    private void press(int action, int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        AppHost.idle();
    }

    @Test
    public void hookButtonTogglesPlayback() throws Exception {
        // The first key-down starts playback and starts MusicPlaybackService.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(player.isPlaying());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicPlaybackService.class.getName(), started.getComponent().getClassName());

        // Key-up is ignored, so playback continues.
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(player.isPlaying());

        // Each following key-down toggles: the first pauses and the next resumes.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(player.isPlaying());

        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(player.isPlaying());
    }

    @Test
    public void otherButtonsAreLeftAlone() throws Exception {
        // The next-track key must neither start playback nor start the service.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertFalse(player.isPlaying());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
