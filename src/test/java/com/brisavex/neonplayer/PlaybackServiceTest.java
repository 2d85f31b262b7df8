/*
 * Drives MusicPlaybackService through its RemoteMusicService binder and its notification,
 * advancing the main looper's clock so songs play to their end. State is read from the binder and
 * from the shared preferences the service writes: current_song_pos, current_song_id,
 * current_song_seeked and repeat_mode. Covers pause and resume, a song's end under each repeat
 * mode, the notification's buttons, headset unplug and audio focus loss, and the saved equalizer
 * setting.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.MusicPlaybackService;
import com.player.remoteservice.RemoteMusicService;

import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Playback: MusicPlaybackService through its RemoteMusicService binder. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    // Sorted by title, so the current playlist is Alpha (3:00), Bravo (3:20), Charlie (2:40).
    private static final String LIBRARY = "/m/a.mp3\tAlpha\tAnn\tOne\tRock\t180000\t1700000000\n"
            + "/m/b.mp3\tBravo\tBen\tTwo\tPop\t200000\t1700000000\n"
            + "/m/c.mp3\tCharlie\tCid\tThree\tJazz\t160000\t1700000000\n";

    private Application app;
    private MultiprocessPreferences.PrefReader prefs;
    /**
     * Set by launch, so a test must call launch before playAt or any use of the player.
     */
    private RemoteMusicService player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = MultiprocessPreferences.getReader(app);
    }

    /**
     * Starts the host with the three-song library, binds the player and opens the main window, in
     * that order.
     */
    private MainActivity launch() throws Exception {
        AppHost.start(new StringReader(LIBRARY));
        player = RemoteMusicService.Stub.asInterface(AppHost.service.onBind(null));
        return AppHost.launch();
    }

    /** Plays the song at a playlist position from its start, as a tap on the playlist does. */
    private void playAt(int position) throws Exception {
        // Only the position is written; playCurrentSong then plays whatever song that position
        // holds.
        prefs.edit().putInt("current_song_pos", position).apply();
        player.playCurrentSong();
        AppHost.idle();
    }

    /**
     * Time moves only on the looper's fake clock, so the playback position advances by what is run
     * here.
     */
    private void run(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void tapPlaysPauseKeepsThePlaceAndTheEndMovesOn() throws Exception {
        MainActivity main = launch();
        ListView playlist = (ListView) main.findViewById(R.id.lv_current_playlist);
        // Row 1 is Bravo, 200000 ms.
        playlist.getAdapter().getView(1, null, playlist).performClick();
        AppHost.idle();
        assertTrue(player.isPlaying());
        assertEquals(200000, player.getDuration());

        run(30);
        long place = player.getPosition();
        assertTrue(place >= 30000);
        main.findViewById(R.id.ll_play_pause).performClick();
        assertFalse(player.isPlaying());
        // Pausing saves the position at once, before any idle.
        assertEquals(place, prefs.getLong("current_song_seeked", 0));
        // Ten paused seconds must not move the position: after resuming it is still in the same
        // second.
        run(10);
        main.findViewById(R.id.ll_play_pause).performClick();
        AppHost.idle();
        assertTrue(player.isPlaying());
        assertEquals(place / 1000, player.getPosition() / 1000);

        // About 30 s in, 170 s more passes Bravo's 200 s end, so playback moves on to row 2,
        // Charlie, 160000 ms.
        run(170);
        assertEquals(2, prefs.getInt("current_song_pos", 0));
        assertTrue(player.isPlaying());
        assertEquals(160000, player.getDuration());
    }

    @Test
    public void theEndOfASongUnderEachRepeatMode() throws Exception {
        launch();
        playAt(2);
        // With the default repeat mode, Charlie is last and 160 s reaches its end: playback stops
        // and position 0 with song id 1, Alpha, is saved.
        run(160);
        assertFalse(player.isPlaying());
        assertEquals(0, prefs.getInt("current_song_pos", -1));
        assertEquals(1L, prefs.getLong("current_song_id", 0));

        // Repeat mode 1 wraps from the last song to the first and keeps playing Alpha, 180000 ms.
        prefs.edit().putInt("repeat_mode", 1).apply();
        playAt(2);
        run(160);
        assertTrue(player.isPlaying());
        assertEquals(0, prefs.getInt("current_song_pos", -1));
        assertEquals(180000, player.getDuration());

        // Repeat mode 2 restarts the same song: each run spans one full song, 200 s for Bravo and
        // 160 s for Charlie, after which the position is back under one second.
        prefs.edit().putInt("repeat_mode", 2).apply();
        for (int position = 1; position <= 2; position++) {
            playAt(position);
            run(position == 1 ? 200 : 160);
            assertTrue("repeat one at " + position, player.isPlaying());
            assertEquals(position, prefs.getInt("current_song_pos", -1));
            assertTrue(player.getPosition() < 1000);
        }
    }

    /** The notification that the service shows now. */
    private View shown() {
        // The notification's large layout is a RemoteViews; applying it into a throwaway
        // FrameLayout inflates real views whose buttons can be clicked and whose text can be read.
        return shadowOf(AppHost.service).getLastForegroundNotification().bigContentView
                .apply(app, new FrameLayout(app));
    }

    private void tap(int button) {
        shown().findViewById(button).performClick();
        AppHost.idle();
    }

    @Test
    public void notificationButtonsStopPlayPauseNextAndPrevious() throws Exception {
        launch();
        playAt(1);
        tap(R.id.iv_play_pause);
        assertFalse(player.isPlaying());
        tap(R.id.iv_play_pause);
        assertTrue(player.isPlaying());
        tap(R.id.iv_next);
        // shown is called again after each tap so the title comes from the latest notification.
        assertEquals("Charlie", ((TextView) shown().findViewById(R.id.tv_title)).getText().toString());
        assertEquals(2, prefs.getInt("current_song_pos", -1));
        assertEquals(160000, player.getDuration());
        tap(R.id.iv_prev);
        assertEquals("Bravo", ((TextView) shown().findViewById(R.id.tv_title)).getText().toString());
        assertEquals(1, prefs.getInt("current_song_pos", -1));
        assertEquals(200000, player.getDuration());

        run(5);
        // After 5 s, the close button pauses, saves about 5000 ms as the seek point, and stops
        // both foreground mode and the service.
        tap(R.id.iv_cross);
        assertFalse(player.isPlaying());
        assertEquals(5, prefs.getLong("current_song_seeked", 0) / 1000);
        assertTrue(shadowOf(AppHost.service).isStoppedBySelf());
        assertTrue(shadowOf(AppHost.service).isForegroundStopped());
    }

    @Test
    public void headsetUnplugAndFocusLossPause() throws Exception {
        launch();
        playAt(0);
        // state 1 is a plug-in and must not pause; state 0 is an unplug and must.
        app.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        AppHost.idle();
        assertTrue(player.isPlaying());
        app.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
        AppHost.idle();
        assertFalse(player.isPlaying());

        player.play();
        // Focus changes are fed straight to the listener from the service's last focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses, and a later gain resumes without a call to play.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
    }

    @Test
    public void appliesTheSavedEqualizerOnOff() throws Exception {
        AppHost.start(new StringReader(LIBRARY));
        // With nothing saved, the first service's equalizer is on; the private field is read by
        // reflection.
        assertTrue(((Equalizer) ReflectionHelpers.getField(AppHost.service, "equalizer")).getEnabled());
        prefs.edit().putBoolean("is_equalizer_active", false).apply();
        // A second service created after saving false must take up the saved value when it is
        // created.
        MusicPlaybackService service = Robolectric.buildService(MusicPlaybackService.class).create().get();
        assertFalse(((Equalizer) ReflectionHelpers.getField(service, "equalizer")).getEnabled());
    }
}
