/*
 * Covers the My Playlists grid: star-rating playlists, a custom playlist, filtering by the type
 * spinner, opening one, and deleting through a cell's menu. From the expectations, the first
 * argument of Lists.played is a song id and the second its rating.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The 2000dp-tall screen lets the grid lay out every cell as a child view, which getChildAt relies
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PlaylistsTest {

    /**
     * Picks the first action in the cell's menu, then confirms the prompt.
     */
    private static void delete(View grid, int cell) {
        Lists.menu(grid, cell, R.id.action1);
        Lists.confirm();
    }

    @Test
    public void playlistsOpenAndDelete() throws Exception {
        Lists.start();
        Lists.played(1, 5, 1, 1);
        Lists.played(2, 5, 1, 2);
        Lists.played(3, 3, 1, 3);
        Lists.playlist("111", "Road", 4);
        MainActivity main = Lists.open(R.id.ll_my_playlists);
        View grid = main.findViewById(R.id.gv_playlists);
        // Songs 1 and 2 at five stars form one playlist of two; a single song is counted as "1
        // Song".
        assertEquals("5 Stars,3 Stars,Road", Lists.texts(grid, R.id.tv_album));
        assertEquals("2 Songs,1 Song,1 Song", Lists.texts(grid, R.id.tv_no_songs));

        ((ViewGroup) grid).getChildAt(2).performClick();
        AppHost.idle();
        View list = Lists.shown(main, "selected_playlist");
        assertEquals("Road", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Delta", Lists.texts(list.findViewById(R.id.lv_songs), R.id.tv_title));

        Spinner type = (Spinner) main.findViewById(R.id.sp_type);
        // Spinner index 2 lists only custom playlists; index 0 lists them all.
        type.setSelection(2);
        AppHost.idle();
        assertEquals("Road", Lists.texts(grid, R.id.tv_album));
        delete(grid, 0);
        type.setSelection(0);
        AppHost.idle();
        assertEquals("5 Stars,3 Stars", Lists.texts(grid, R.id.tv_album));
        // Deleting the custom playlist also removes its song rows.
        assertEquals("", Lists.column("SELECT Song_Id FROM MyCustomPlaylistTable"));
    }

    @Test
    public void starPlaylistsHoldTheirRatingAndDeletingOneResetsIt() throws Exception {
        Lists.start();
        Lists.played(2, 4, 1, 1);
        Lists.played(1, 4, 1, 2);
        Lists.played(3, 1, 1, 3);
        // A rating of 0 forms no playlist, so only four and one stars appear.
        Lists.played(4, 0, 1, 4);
        MainActivity main = Lists.open(R.id.ll_my_playlists);
        View grid = main.findViewById(R.id.gv_playlists);
        assertEquals("4 Stars,1 Star", Lists.texts(grid, R.id.tv_album));
        ((ViewGroup) grid).getChildAt(0).performClick();
        AppHost.idle();
        // Bravo was rated first, yet Alpha is listed first.
        assertEquals("Alpha,Bravo", Lists.texts(Lists.shown(main, "selected_playlist").findViewById(R.id.lv_songs),
                R.id.tv_title));

        delete(grid, 0);
        assertEquals("1 Star", Lists.texts(grid, R.id.tv_album));
        // Deleting a star playlist resets its songs' ratings to 0, while song 3 keeps its 1.
        assertEquals("0,0,1,0", Lists.column("SELECT Rating FROM ActivityTable ORDER BY Song_Id"));
        delete(grid, 0);
        // With no playlists left, the status text is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_status).getVisibility());
    }
}
