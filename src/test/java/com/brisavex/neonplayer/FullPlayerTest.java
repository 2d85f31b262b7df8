/*
 * Tests the full player screen reached by tapping the mini player. The @Before step loads the
 * shared library and wraps the playback service's binder as a RemoteMusicService to query playback
 * directly. It then launches the app and opens the screen. page() reads the current pager page as
 * its counter and title. The tests cover paging with next and previous, rating storage, and what
 * happens at the end of a song in two repeat modes. They also cover restoring the page after the
 * window is rebuilt, and the first page after ll_close is touched.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavex.neonplayer.utils.MediaUtils;
import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.PlayerDatabaseHelper;
import com.player.remoteservice.RemoteMusicService;

import java.io.StringReader;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The full player, opened from the mini player. Songs are told apart by the player's duration. */
@RunWith(RobolectricTestRunner.class)
public class FullPlayerTest {

    MainActivity main;
    RemoteMusicService player;
    View screen;
    ViewPager pager;

    @Before
    public void openFullPlayer() throws Exception {
        AppHost.start(new StringReader(NowPlayingTest.LIBRARY));
        player = RemoteMusicService.Stub.asInterface(AppHost.service.onBind(null));
        main = AppHost.launch();
        // The mini player must already be showing on Settings before it can be tapped.
        NowPlayingTest.click(main.findViewById(R.id.ll_settings));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_mini_player).getVisibility());
        NowPlayingTest.click(main.findViewById(R.id.ll_mini_player));
        screen = main.getFragmentManager().findFragmentByTag("music_player").getView();
        pager = (ViewPager) screen.findViewById(R.id.pager);
    }

    String page() {
        return ((TextView) pager.findViewById(R.id.tv_counter)).getText() + " "
                + ((TextView) pager.findViewById(R.id.tv_title)).getText();
    }

    @Test
    public void pagesTheSongsPlaysAndStoresTheRating() throws Exception {
        // Durations tell the songs apart: 200000 ms is Alpha and 180000 ms is Bravo.
        assertEquals("1/3 Alpha", page());
        NowPlayingTest.click(screen.findViewById(R.id.ll_play_pause));
        assertTrue(player.isPlaying());
        assertEquals(200000, player.getDuration());

        NowPlayingTest.touch(screen.findViewById(R.id.ll_next));
        assertEquals("2/3 Bravo", page());
        assertEquals(180000, player.getDuration());
        NowPlayingTest.touch(screen.findViewById(R.id.ll_next));
        // Next followed by previous lands back on page 2 and its song.
        NowPlayingTest.touch(screen.findViewById(R.id.ll_prev));
        assertEquals("2/3 Bravo", page());
        assertEquals(180000, player.getDuration());

        ((RatingBar) pager.findViewById(R.id.ratingBar1)).setRating(4);
        // Opens the app's database file directly, at version 3, to read the rating stored for song
        // 2, the song on the current page.
        Cursor rating = new PlayerDatabaseHelper(main, "media.db", null, 3).getReadableDatabase()
                .rawQuery("SELECT Rating FROM ActivityTable WHERE Song_Id = 2", null);
        assertTrue(rating.moveToNext());
        assertEquals(4, rating.getFloat(0), 0);
        rating.close();

        NowPlayingTest.click(screen.findViewById(R.id.ll_play_pause));
        assertFalse(player.isPlaying());
    }

    @Test
    public void aSongEndsOnTheSamePageInRepeatOneAndTurnsItOtherwise() throws Exception {
        NowPlayingTest.click(screen.findViewById(R.id.ll_play_pause));
        NowPlayingTest.click(screen.findViewById(R.id.ll_repeat));
        NowPlayingTest.click(screen.findViewById(R.id.ll_repeat));
        // Two taps reach repeat_mode 2, the case where the song repeats; the -1 default makes a
        // missing key fail.
        assertEquals(2, MultiprocessPreferences.getReader(main).getInt("repeat_mode", -1));
        seekToTheEnd();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(200000, player.getDuration());
        // Still page 0 and the same 200000 ms song, restarted near its beginning.
        assertTrue(player.getPosition() < 2000);

        NowPlayingTest.click(screen.findViewById(R.id.ll_repeat));
        // A third tap gives mode 0, after which a song's end turns to the next page.
        assertEquals(0, MultiprocessPreferences.getReader(main).getInt("repeat_mode", -1));
        seekToTheEnd();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3 Bravo", page());
        assertEquals(180000, player.getDuration());
    }

    /** Seeks to 99% of the song, where it must land, and lets the song end. */
    void seekToTheEnd() throws Exception {
        SeekBar bar = (SeekBar) screen.findViewById(R.id.sb_music_seek);
        bar.setProgress(99);
        // setProgress alone does not end a touch, so the listener's stop callback is called
        // directly to make the seek happen.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppHost.idle();
        assertEquals(MediaUtils.percentOfDuration(99, player.getDuration()), player.getPosition(), 100);
        // Three seconds of clock covers the rest of the song: 99% of 200000 ms is 198000 ms, which
        // leaves 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void theOpenPageComesBackWhenTheWindowIsMadeAgain() {
        // The activity is built directly, without the launcher.
        ActivityController<MainActivity> window = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        NowPlayingTest.click(window.get().findViewById(R.id.ll_settings));
        NowPlayingTest.click(window.get().findViewById(R.id.ll_mini_player));
        // a rotation: the window and its fragments are made again from their saved state
        window.recreate();
        AppHost.idle();
        main = window.get();
        pager = (ViewPager) main.getFragmentManager().findFragmentByTag("music_player").getView().findViewById(R.id.pager);
        // The rebuilt pager opens on the same first page.
        assertEquals("1/3 Alpha", page());
    }

    @Test
    public void shuffleStartsAgainAtTheFirstPageOfTheNewOrder() throws Exception {
        NowPlayingTest.touch(screen.findViewById(R.id.ll_next));
        NowPlayingTest.touch(screen.findViewById(R.id.ll_close));
        // The new order is not fixed, so the expected values are read from the stored current
        // playlist; its first song must be on page 0, stored as current_song_id and loaded in the
        // player.
        long first = MediaUtils.loadCurrentPlaylist(main).get(0).id;
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1/3 " + MediaUtils.getSong(first, main, false).title, page());
        assertEquals(first, MultiprocessPreferences.getReader(main).getLong("current_song_id", -1));
        assertEquals(MediaUtils.getSong(first, main, false).durationMillis, player.getDuration());
    }
}
