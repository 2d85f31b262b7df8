/*
 * Checks the activities screen: its four list types, playing a list, adding one to a playlist and
 * deleting one with confirmation, all verified through the list rows, the player and the database
 * tables.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.brisavex.neonplayer.utils.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * h2000dp gives a very tall screen, so every list row is laid out and its title can be read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ActivitiesTest {

    @Test
    public void activitiesListsAndSongActions() throws Exception {
        Lists.start();
        Lists.played(3, 0, 2, 300);
        Lists.played(2, 5, 3, 200);
        Lists.played(4, 4, 5, 100);
        MainActivity main = Lists.open(R.id.ll_activities);
        View grid = main.findViewById(R.id.gv_items);
        Spinner type = (Spinner) main.findViewById(R.id.sp_type);
        String[] lists = new String[4];
        // List types are visited from 3 down to 0, each followed by idle so the new list is shown
        // before its titles are read.
        for (int i = 3; i >= 0; i--) {
            type.setSelection(i);
            AppHost.idle();
            lists[i] = Lists.texts(grid, R.id.tv_title);
        }
        assertEquals("Charlie,Bravo,Delta", lists[0]);
        assertEquals("Delta,Charlie,Bravo,Alpha", lists[1]);
        assertEquals("Delta,Bravo", lists[2]);
        assertEquals("Bravo,Delta", lists[3]);
        assertEquals("3 Songs", ((TextView) main.findViewById(R.id.tv_no_songs)).getText().toString());

        // action1 on row 1 makes songs 3, 2 and 4 the current playlist and starts playing a song
        // whose duration is 210000 ms.
        Lists.menu(grid, 1, R.id.action1);
        assertEquals(2, Lists.current(main));
        assertEquals("3,2,4", Lists.column("SELECT Song_Id FROM CurrentPlaylistTable"));
        assertTrue(Lists.player().isPlaying());
        assertEquals(210000, Lists.player().getDuration());
        assertEquals("Bravo,Charlie,Delta", Lists.texts(grid, R.id.tv_title));

        Lists.menu(grid, 1, R.id.action2);
        assertEquals(3, Lists.adding(main));

        // After the confirmed delete the library ids drop to 1, 2 and 4, and ActivityTable keeps
        // only songs 2 and 4.
        Lists.menu(grid, 1, R.id.action4);
        Lists.confirm();
        assertEquals("Bravo,Delta", Lists.texts(grid, R.id.tv_title));
        assertEquals("[1, 2, 4]", MediaUtils.getAllSongIds(main).toString());
        assertEquals("2,4", Lists.column("SELECT Song_Id FROM ActivityTable"));
    }
}
