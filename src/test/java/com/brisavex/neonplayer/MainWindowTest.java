/*
 * Robolectric tests of MainActivity: first and later runs of the current playlist, the five tabs
 * with their marks and the mini player, and playback controls checked through the bound
 * RemoteMusicService. They also cover play before the service connects, the full player, back
 * handling with whether the service stops itself, and removing songs that left MediaStore. Before
 * each test the host starts on NowPlayingTest.LIBRARY and the service binder is wrapped as player.
 * Tests then launch the activity with open() or build it directly.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.MusicPlaybackService;
import com.brisavex.neonplayer.utils.PlayerDatabaseHelper;
import com.player.remoteservice.RemoteMusicService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main window with its five tabs, the mini player and back. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    /**
     * These are the library's titles in playlist order.
     */
    private static final List<String> ALL_MUSIC = Arrays.asList("Alpha", "Bravo", "Charlie");

    private MainActivity main;
    private RemoteMusicService player;

    @Before
    public void startHost() throws Exception {
        AppHost.start(new StringReader(NowPlayingTest.LIBRARY));
        player = RemoteMusicService.Stub.asInterface(AppHost.service.onBind(null));
    }

    private void open() {
        main = AppHost.launch();
    }

    private SQLiteDatabase db() {
        return new PlayerDatabaseHelper(main, "media.db", null, 3).getWritableDatabase();
    }

    private List<String> titles(String table) {
        List<String> titles = new ArrayList<>();
        // Rows are ordered by the Sequence column, so the checks compare playlist order, and
        // try-with-resources closes the cursor and the database.
        try (SQLiteDatabase db = db(); Cursor c = db.query(table, new String[]{"Song_Title"}, null, null, null, null, "Sequence")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        AppHost.idle();
    }

    private Fragment shown(int container) {
        return main.getFragmentManager().findFragmentById(container);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // This gives the drawable resource the ImageView was given, so play and pause icons can be
        // told apart.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstRunFillsTheCurrentPlaylistWithAllMusic() {
        open();
        assertEquals(ALL_MUSIC, titles("CurrentPlaylistTable"));
        MultiprocessPreferences.PrefReader prefs = MultiprocessPreferences.getReader(main);
        // The -1 defaults make the check fail if the first run wrote neither preference.
        assertEquals(0, prefs.getInt("current_song_pos", -1));
        try (SQLiteDatabase db = db(); Cursor c = db.query("CurrentPlaylistTable", new String[]{"Song_Id"}, null, null, null, null, "Sequence")) {
            c.moveToFirst();
            assertEquals(c.getLong(0), prefs.getLong("current_song_id", -1));
        }
    }

    @Test
    public void laterRunsKeepTheCurrentPlaylist() {
        open();
        try (SQLiteDatabase db = db()) {
            // The playlist is cut down to Bravo, then the window is relaunched; a refill on the
            // second run would bring back all three titles.
            db.delete("CurrentPlaylistTable", "Song_Title != 'Bravo'", null);
        }
        main.finish();
        open();
        assertEquals(Arrays.asList("Bravo"), titles("CurrentPlaylistTable"));
    }

    @Test
    public void fiveTabsSwitchTheContent() {
        open();
        assertTrue(shown(R.id.content_frame) instanceof NowPlayingFragment);
        // These are parallel arrays of tab, its mark view and the fragment expected in
        // content_frame. Only the clicked tab's mark may be VISIBLE; all others must be INVISIBLE.
        int[] tabs = {R.id.ll_activities, R.id.ll_my_playlists, R.id.ll_my_library, R.id.ll_settings, R.id.ll_now_playing};
        int[] marks = {R.id.v_activities, R.id.v_my_playlists, R.id.v_my_library, R.id.v_settings, R.id.v_now_playing};
        Class<?>[] screens = {SongListFragment.class, PlaylistsFragment.class, LibraryFragment.class,
                SettingsFragment.class, NowPlayingFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(tabs[i]);
            assertEquals(screens[i], shown(R.id.content_frame).getClass());
            for (int mark : marks) {
                assertEquals(mark == marks[i] ? View.VISIBLE : View.INVISIBLE, main.findViewById(mark).getVisibility());
            }
            // the mini player stays away from the Now Playing tab, which has its own controls
            boolean nowPlaying = tabs[i] == R.id.ll_now_playing;
            assertEquals(nowPlaying ? View.GONE : View.VISIBLE, main.findViewById(R.id.ll_mini_player).getVisibility());
        }
    }

    @Test
    public void miniPlayerShowsTheCurrentSongAndControlsPlayback() throws Exception {
        open();
        // This leaves Now Playing so the mini player is shown, starting on song 0, Alpha of album
        // One, with the play icon.
        click(R.id.ll_activities);
        assertEquals("Alpha", text(R.id.tv_title));
        assertEquals("One", text(R.id.tv_album));
        assertEquals(R.drawable.ic_action_play1, icon(R.id.iv_play_pause));

        click(R.id.iv_play_pause);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_action_pause1, icon(R.id.iv_play_pause));

        click(R.id.iv_next);
        assertEquals(1, MultiprocessPreferences.getReader(main).getInt("current_song_pos", -1));
        assertTrue(player.isPlaying());
        assertEquals("Bravo", text(R.id.tv_title));

        click(R.id.iv_prev);
        assertEquals(0, MultiprocessPreferences.getReader(main).getInt("current_song_pos", -1));
        assertEquals("Alpha", text(R.id.tv_title));
        // Previous at position 0 stays at 0 rather than wrapping to the last song.
        click(R.id.iv_prev);
        assertEquals(0, MultiprocessPreferences.getReader(main).getInt("current_song_pos", -1));

        click(R.id.iv_play_pause);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_action_play1, icon(R.id.iv_play_pause));
    }

    @Test
    public void playTappedBeforeTheServiceConnectsStartsNothing() throws Exception {
        // the service's connection has not arrived: here it never does
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicPlaybackService.class));
        // The activity is built directly here instead of through AppHost.launch.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button is found inside the mini player, and the tap must neither start the service
        // nor switch the icon to pause.
        ImageView playPause = (ImageView) main.findViewById(R.id.ll_mini_player).findViewById(R.id.iv_play_pause);
        playPause.performClick();
        AppHost.idle();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_action_play1, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingTheMiniPlayerOpensTheFullPlayerAndBackClosesIt() {
        open();
        click(R.id.ll_activities);
        click(R.id.ll_mini_player);
        // Tapping the mini player puts PlayerFragment in the full-screen container. Back must
        // remove it without finishing the window or stopping the service.
        assertTrue(shown(R.id.ll_full_fragment_container) instanceof PlayerFragment);

        main.onBackPressed();
        AppHost.idle();
        assertNull(shown(R.id.ll_full_fragment_container));
        assertFalse(main.isFinishing());
        assertFalse(shadowOf(AppHost.service).isStoppedBySelf());
    }

    @Test
    public void backClosesTheOpenedListThenLeavesStoppingAnIdleService() {
        open();
        // A default-playlist list named 5 Stars is placed in content_frame1 under the tag
        // selected_playlist.
        SongListFragment2 list = new SongListFragment2();
        Bundle args = new Bundle();
        args.putString("from", "playlists");
        args.putString("type", "default");
        args.putString("name", "5 Stars");
        list.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame1, list, "selected_playlist").commit();
        AppHost.idle();
        assertNotNull(shown(R.id.content_frame1));

        // The first back only closes the list.
        main.onBackPressed();
        AppHost.idle();
        assertNull(shown(R.id.content_frame1));
        assertFalse(main.isFinishing());

        // The second back finishes the window and, with nothing playing, the service stops itself.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(AppHost.service).isStoppedBySelf());
    }

    @Test
    public void backLeavesAPlayingServiceRunning() throws Exception {
        open();
        // Playback is started directly through the binder, so back finishes the window but the
        // service keeps running and playing.
        player.play();
        AppHost.idle();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(shadowOf(AppHost.service).isStoppedBySelf());
        assertTrue(player.isPlaying());
    }

    @Test
    public void onResumeSongsGoneFromTheDeviceLeaveTheAppsTables() {
        ActivityController<MainActivity> window = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        main = window.get();
        // Each current-playlist song is copied, with only its id and title, into ActivityTable and
        // MyCustomPlaylistTable, so all three tables hold the same songs.
        try (SQLiteDatabase db = db(); Cursor c = db.query("CurrentPlaylistTable", new String[]{"Song_Id", "Song_Title"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                row.put("Song_Id", c.getLong(0));
                row.put("Song_Title", c.getString(1));
                db.insert("ActivityTable", null, row);
                db.insert("MyCustomPlaylistTable", null, row);
            }
        }
        main.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = 'Bravo'", null);

        // the user leaves the window and comes back
        window.pause().resume();
        AppHost.idle();

        List<String> left = new ArrayList<>(ALL_MUSIC);
        left.remove("Bravo");
        assertEquals(left, titles("CurrentPlaylistTable"));
        assertEquals(left, titles("ActivityTable"));
        assertEquals(left, titles("MyCustomPlaylistTable"));
    }
}
