/*
 * Drives the Now Playing fragment of MainActivity through its views and checks the outcome on the
 * playback service's binder and in the shared preferences. The helpers follow each interaction
 * with AppHost.idle so queued work has run before any assert. Covers tapping a playlist row, play
 * and pause, next and previous, the weekly chart's day labels, a window stopped and restarted, the
 * three repeat modes, seeking, and both shuffle buttons.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavex.neonplayer.utils.MediaUtils;
import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.Song;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.player.remoteservice.RemoteMusicService;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Now Playing tab. Songs are told apart by the player's duration (getDuration). */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    /**
     * Columns are path, title, artist, album, genre, duration in ms, then a number; the three
     * durations differ, which is what lets getDuration tell the songs apart.
     */
    static final String LIBRARY = "/m/a.mp3\tAlpha\tAnn\tOne\tRock\t200000\t1000\n"
            + "/m/b.mp3\tBravo\tBob\tTwo\tPop\t180000\t2000\n"
            + "/m/c.mp3\tCharlie\tCid\tThree\tJazz\t240000\t3000\n";

    /**
     * Set by each test, since tests launch the activity in different ways.
     */
    MainActivity main;
    RemoteMusicService player;

    @Before
    public void startHost() throws Exception {
        AppHost.start(new StringReader(LIBRARY));
        // Wrapping the binder returned by onBind gives the same RemoteMusicService interface a
        // client in another process would use.
        player = RemoteMusicService.Stub.asInterface(AppHost.service.onBind(null));
    }

    /**
     * Clicks the tab's bottom button and returns the fragment's view found by its tag; main must
     * be set before calling.
     */
    View open() {
        main.findViewById(R.id.ll_now_playing).performClick();
        AppHost.idle();
        return main.getFragmentManager().findFragmentByTag("now_playing").getView();
    }

    /**
     * Sends a down then an up event instead of performClick, for the controls driven by touch
     * events.
     */
    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppHost.idle();
    }

    static void click(View view) {
        view.performClick();
        AppHost.idle();
    }

    MultiprocessPreferences.PrefReader prefs() {
        return MultiprocessPreferences.getReader(main);
    }

    @Test
    public void playsTheTappedSongPausesResumesAndSteps() throws Exception {
        main = AppHost.launch();
        View screen = open();
        TextView title = (TextView) screen.findViewById(R.id.tv_song_name);
        assertEquals("3 Songs", ((TextView) screen.findViewById(R.id.tv_no_songs)).getText().toString());

        ListView list = (ListView) screen.findViewById(R.id.lv_current_playlist);
        // Row 1 of the current playlist is Bravo, the 180000 ms song.
        click(list.getAdapter().getView(1, null, list));
        assertTrue(player.isPlaying());
        assertEquals(180000, player.getDuration());
        assertEquals("Bravo", title.getText().toString());

        // The same button toggles: the first click pauses, the second resumes, and the unchanged
        // duration shows it is still Bravo.
        click(screen.findViewById(R.id.ll_play_pause));
        assertFalse(player.isPlaying());
        click(screen.findViewById(R.id.ll_play_pause));
        assertTrue(player.isPlaying());
        assertEquals(180000, player.getDuration());

        touch(screen.findViewById(R.id.ll_next));
        assertEquals(240000, player.getDuration());
        assertEquals("Charlie", title.getText().toString());
        // After next moved to Charlie, previous returns to row 1, which is also saved as
        // current_song_pos.
        touch(screen.findViewById(R.id.ll_prev));
        assertEquals(180000, player.getDuration());
        assertEquals(1, prefs().getInt("current_song_pos", -1));

        // The weekly chart's bar at x = 7 is yesterday, x = 1 seven days ago
        XAxis axis = ((BarChart) screen.findViewById(R.id.chart1)).getXAxis();
        Calendar day = Calendar.getInstance();
        // day starts at today and moves back one day before each check, so x = 7 is compared with
        // yesterday and x = 1 with seven days ago, both as short weekday names.
        for (int x = 7; x >= 1; x--) {
            day.add(Calendar.DAY_OF_MONTH, -1);
            assertEquals(new SimpleDateFormat("E").format(day.getTime()), axis.getValueFormatter().getFormattedValue(x, axis));
        }
    }

    @Test
    public void aSongTappedAfterLeavingTheAppAndComingBackPlays() throws Exception {
        // Built through a controller so the lifecycle can be stepped by hand below.
        ActivityController<MainActivity> window = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        main = window.get();
        View screen = open();
        // Leaving the app and coming back; the list view found before this must still start
        // playback afterwards.
        window.pause().stop().restart().start().resume();
        AppHost.idle();
        ListView list = (ListView) screen.findViewById(R.id.lv_current_playlist);
        click(list.getAdapter().getView(1, null, list));
        assertTrue(player.isPlaying());
        assertEquals(180000, player.getDuration());
    }

    @Test
    public void repeatCyclesOffAllOneOffAndIsRemembered() {
        main = AppHost.launch();
        View screen = open();
        // repeat_mode starts at 0 and moves one step per click, so the second click reaches 2.
        click(screen.findViewById(R.id.ll_repeat));
        assertEquals(1, prefs().getInt("repeat_mode", -1));
        click(screen.findViewById(R.id.ll_repeat));
        assertEquals(2, prefs().getInt("repeat_mode", -1));

        // Switching to Settings and back recreates the tab, so the icon checked below has to come
        // from the saved mode.
        click(main.findViewById(R.id.ll_settings));
        screen = open();
        ImageView icon = (ImageView) screen.findViewById(R.id.iv_repeat);
        assertEquals(R.drawable.ic_action_repeat_one, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(screen.findViewById(R.id.ll_repeat));
        assertEquals(0, prefs().getInt("repeat_mode", -1));
        assertEquals(R.drawable.ic_action_repeat, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void seekLandsAtThePercentOfTheDuration() throws Exception {
        main = AppHost.launch();
        View screen = open();
        click(screen.findViewById(R.id.ll_play_pause));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.sb_music_seek);
        // Progress 25 is a percent: 25% of Alpha's 200000 ms is 50000 ms, checked within 500 ms.
        bar.setProgress(25);
        // setProgress alone does not seek; the seek happens when the user lets go, so the
        // listener's stop callback is called directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppHost.idle();
        assertEquals(50000, player.getPosition(), 500);
    }

    @Test
    public void shuffleKeepsThePlaylistAndShuffleAllTakesEverySong() throws Exception {
        ArrayList<Song> two = MediaUtils.getAllSongs(RuntimeEnvironment.getApplication(), false);
        // Dropping the third song leaves a two-song current playlist, so shuffling the playlist
        // and shuffling every song give different sizes.
        two.remove(2);
        MediaUtils.saveCurrentPlaylist(RuntimeEnvironment.getApplication(), two);
        main = AppHost.launch();
        View screen = open();

        touch(screen.findViewById(R.id.ll_expand_player));
        assertPlaysTheFirstOf(2);
        click(screen.findViewById(R.id.tv_shuffle_all));
        assertPlaysTheFirstOf(3);
        assertEquals("3 Songs", ((TextView) screen.findViewById(R.id.tv_no_songs)).getText().toString());

        // with no songs left on the device there is nothing to shuffle
        main.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        click(screen.findViewById(R.id.tv_shuffle_all));
        assertEquals("0 Song", ((TextView) screen.findViewById(R.id.tv_no_songs)).getText().toString());
        assertTrue(MediaUtils.loadCurrentPlaylist(main).isEmpty());
    }

    /**
     * The distinct-id count must equal the list size, so no song repeats; position 0 must be
     * current, saved by id, and loaded and playing in the player.
     */
    void assertPlaysTheFirstOf(int count) throws Exception {
        ArrayList<Song> playlist = MediaUtils.loadCurrentPlaylist(main);
        HashSet<Long> ids = new HashSet<>();
        for (Song song : playlist) {
            ids.add(song.id);
        }
        assertEquals(count, ids.size());
        assertEquals(count, playlist.size());
        assertEquals(0, prefs().getInt("current_song_pos", -1));
        assertEquals(playlist.get(0).id, prefs().getLong("current_song_id", -1));
        assertTrue(player.isPlaying());
        assertEquals(MediaUtils.getSong(playlist.get(0).id, main, false).durationMillis, player.getDuration());
    }
}
