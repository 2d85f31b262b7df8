/*
 * Drives the library screen under Robolectric to check its song lists. The helper open() picks a
 * position in the sp_type spinner, clicks the row with a given name in the list that position
 * shows, and returns the view of the fragment tagged selected_playlist. The tests then click rows,
 * use row menus and the back button. They check the shown titles, the CurrentPlaylistTable queue,
 * the library's song ids and the player. Every test calls Lists.start() before opening the
 * library, and AppHost.idle() runs between a selection or click and the checks that read its
 * result.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brisavex.neonplayer.utils.MediaUtils;
import com.brisavex.neonplayer.utils.MultiprocessPreferences;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The 2000dp-high screen gives each list room to create a child view for every row, and the tests
 * reach rows only through getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SongListTest {

    /** Opens the library's list of one kind and the item of that name; returns the opened song list. */
    static View open(MainActivity main, int kind, String tag, int list, int name, String item) {
        ((Spinner) main.findViewById(R.id.sp_type)).setSelection(kind);
        // Lets the spinner's selection take effect before the tagged fragment is looked up.
        AppHost.idle();
        ViewGroup items = (ViewGroup) Lists.shown(main, tag).findViewById(list);
        for (int i = 0; i < items.getChildCount(); i++) {
            // The loop does not stop at a match, so every row whose name text equals item is
            // clicked.
            if (((TextView) items.getChildAt(i).findViewById(name)).getText().toString().equals(item)) {
                items.getChildAt(i).performClick();
            }
        }
        // Lets the click open the selected_playlist fragment before it is looked up.
        AppHost.idle();
        return Lists.shown(main, "selected_playlist");
    }

    @Test
    public void songListPlaysAddsDeletesAndGoesBack() throws Exception {
        Lists.start();
        MainActivity main = Lists.open(R.id.ll_my_library);
        // Spinner position 2 shows the artist_view fragment, and its row "Bob" opens a list that
        // shows Bob's songs.
        View list = open(main, 2, "artist_view", R.id.lv_artists, R.id.tv_title, "Bob");
        View songs = list.findViewById(R.id.lv_songs);
        assertEquals("Bob", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Charlie,Delta", Lists.texts(songs, R.id.tv_title));

        ((ViewGroup) songs).getChildAt(1).performClick();
        AppHost.idle();
        // The queue becomes Bob's songs (ids 3 and 4), and the clicked Delta, id 4, is current and
        // plays for 230000 ms.
        assertEquals(4, Lists.current(main));
        assertEquals("3,4", Lists.column("SELECT Song_Id FROM CurrentPlaylistTable"));
        assertTrue(Lists.player().isPlaying());
        assertEquals(230000, Lists.player().getDuration());

        // Opens the menu of row 0 (Charlie) and picks action2.
        Lists.menu(songs, 0, R.id.action2);
        assertEquals(3, Lists.adding(main));

        // Deleting Charlie (id 3) through action4 needs the confirmation that follows.
        Lists.menu(songs, 0, R.id.action4);
        Lists.confirm();
        // Song id 3 goes from the shown list, from the library ids and from the queue, and Delta
        // stays.
        assertEquals("Delta", Lists.texts(songs, R.id.tv_title));
        assertEquals("[1, 2, 4]", MediaUtils.getAllSongIds(main).toString());
        assertEquals("4", Lists.column("SELECT Song_Id FROM CurrentPlaylistTable"));

        list.findViewById(R.id.iv_back).performClick();
        AppHost.idle();
        assertNull(main.getFragmentManager().findFragmentByTag("selected_playlist"));
    }

    @Test
    public void genreAndFolderListTheirOwnSongsAndTheCurrentSongIsNotDeleted() throws Exception {
        Lists.start();
        MainActivity main = Lists.open(R.id.ll_my_library);
        // Position 3 shows genres. The Rock list mixes songs of several artists, here Alpha, Bravo
        // and Delta.
        View list = open(main, 3, "genres_view", R.id.lv_artists, R.id.tv_title, "Rock");
        assertEquals("Rock", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Alpha,Bravo,Delta", Lists.texts(list.findViewById(R.id.lv_songs), R.id.tv_title));

        // Position 0 shows folders in a grid, whose rows carry their name in tv_album rather than
        // tv_title.
        list = open(main, 0, "folder_view", R.id.gv_album, R.id.tv_album, "rock");
        assertEquals("rock", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Alpha,Bravo", Lists.texts(list.findViewById(R.id.lv_songs), R.id.tv_title));

        // Alpha is the song the test name calls current, so action4 opens no confirmation dialog.
        Lists.menu(list.findViewById(R.id.lv_songs), 0, R.id.action4);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Please select another song first to delete", ShadowToast.getTextOfLatestToast());
        // All four songs are still in the library.
        assertEquals("[1, 2, 3, 4]", MediaUtils.getAllSongIds(main).toString());
    }

    @Test
    public void deletingAnEarlierSongKeepsThePlaceOfThePlayingOne() throws Exception {
        Lists.start();
        MainActivity main = Lists.open(R.id.ll_my_library);
        ((Spinner) main.findViewById(R.id.sp_type)).setSelection(4);
        AppHost.idle();
        View songs = Lists.shown(main, "songs_view").findViewById(R.id.lv_songs);
        ((ViewGroup) songs).getChildAt(1).performClick();
        AppHost.idle();
        // Deletes song 1, so the playing song moves from position 1 to position 0 of the queue
        // 2,3,4.
        Lists.menu(songs, 0, R.id.action4);
        Lists.confirm();
        assertEquals("2,3,4", Lists.column("SELECT Song_Id FROM CurrentPlaylistTable"));

        // Runs 210 seconds of playback, enough for song 2 to end and the next one to start.
        ShadowLooper.idleMainLooper(210, TimeUnit.SECONDS);
        assertEquals(220000, Lists.player().getDuration());
        // Position 1 of 2,3,4 is song 3, which lasts 220000 ms. Had the position stayed at 1 after
        // the delete, the next song would have been position 2, song 4.
        assertEquals(1, MultiprocessPreferences.getReader(main).getInt("current_song_pos", -1));
        assertEquals(3, Lists.current(main));
    }
}
