/*
 * Drives the add-to-playlist dialog from the All Songs list and checks MyCustomPlaylistTable after
 * each step. The helpers open All Songs, open the dialog on a song through its row menu, type a
 * name and press add, or pick an existing playlist. rows() flattens the table to name:song
 * id:title in Sequence order. One test builds a playlist and adds a second song to it. The other
 * checks that blank and duplicate names and a repeated song are refused with a toast and leave the
 * rows unchanged.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AddToPlaylistTest {

    /** Opens All Songs in the library. */
    private static MainActivity allSongs() throws Exception {
        MainActivity main = Lists.open(R.id.ll_my_library);
        ((Spinner) main.findViewById(R.id.sp_type)).setSelection(4);
        AppHost.idle();
        return main;
    }

    /** Opens the dialog for a song of All Songs. */
    private static View dialog(MainActivity main, int song) {
        Lists.menu(main.findViewById(R.id.lv_songs), song, R.id.action2);
        // The dialog is looked up in the framework fragment manager under the tag
        // "add_to_playlist".
        return main.getFragmentManager().findFragmentByTag("add_to_playlist").getView();
    }

    private static void create(View dialog, String name) {
        ((EditText) dialog.findViewById(R.id.ed_new_pl_name)).setText(name);
        dialog.findViewById(R.id.bt_add_playlist).performClick();
        AppHost.idle();
    }

    private static void choose(View dialog, int playlist) {
        ((ListView) dialog.findViewById(R.id.lv_playlists)).performItemClick(null, playlist, 0);
        AppHost.idle();
    }

    private static String rows() {
        // ifnull stops a row with no title from turning the whole concatenation null; a header row
        // therefore reads "Road:none:".
        return Lists.column("SELECT PlaylistName || ':' || Song_Id || ':' || ifnull(Song_Title, '')"
                + " FROM MyCustomPlaylistTable ORDER BY Sequence");
    }

    @Test
    public void newPlaylistWithTheSongThenAnotherSongAddedToIt() throws Exception {
        Lists.start();
        MainActivity main = allSongs();
        View dialog = dialog(main, 0);
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_existing_pl).getVisibility());
        // Surrounding spaces are trimmed, so " Road " is stored as "Road", and the new playlist
        // gets a header row followed by the song's row.
        create(dialog, " Road ");
        // A successful create closes the dialog.
        assertNull(main.getFragmentManager().findFragmentByTag("add_to_playlist"));
        assertEquals("Road:none:,Road:1:Alpha", rows());

        dialog = dialog(main, 1);
        assertEquals("Road", ((ListView) dialog.findViewById(R.id.lv_playlists)).getAdapter().getItem(0));
        choose(dialog, 0);
        assertNull(main.getFragmentManager().findFragmentByTag("add_to_playlist"));
        assertEquals("Road:none:,Road:1:Alpha,Road:2:Bravo", rows());
        // Both songs are stored under one PlaylistID.
        assertEquals(1, Long.parseLong(Lists.column("SELECT count(DISTINCT PlaylistID) FROM MyCustomPlaylistTable")));
    }

    @Test
    public void emptyOrExistingNameAndASongAlreadyThereAreRefused() throws Exception {
        Lists.start();
        Lists.playlist("111", "Road", 1);
        MainActivity main = allSongs();
        View dialog = dialog(main, 0);
        // A name made only of spaces counts as empty.
        create(dialog, "  ");
        assertEquals("Please enter playlist.", ShadowToast.getTextOfLatestToast());
        create(dialog, "Road");
        assertEquals("Playlist already exists.", ShadowToast.getTextOfLatestToast());
        // Row 0's song is already in Road, as the rows check at the end shows.
        choose(dialog, 0);
        assertEquals("Already added to 'Road'", ShadowToast.getTextOfLatestToast());
        assertEquals("Road:none:,Road:1:Alpha", rows());
    }
}
