/*
 * Robolectric tests of the library tab on the four songs of Lists.LIBRARY: each spinner kind with
 * its count and names, All Songs shuffle into the current playlist, opening an album, and the edge
 * cases of a nameless genre, an album holding only a non-music track and a device with no songs.
 * Each test starts the host with Lists.start and opens the tab with Lists.open. After every
 * selection or click, AppHost.idle runs the pending work before any view is read.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The 2000dp-tall screen lets each list lay out all its cells, because Lists.texts reads only the
 * children a list has laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LibraryTest {

    @Test
    public void libraryListsEachKindAndOpensOne() throws Exception {
        Lists.start();
        MainActivity main = Lists.open(R.id.ll_my_library);
        Spinner type = (Spinner) main.findViewById(R.id.sp_type);
        TextView count = (TextView) main.findViewById(R.id.tv_no);
        // These are parallel arrays indexed by spinner position, holding the fragment tag, the
        // list inside that fragment and the text view in each cell. Folders and albums share the
        // gv_album grid, and artists and genres share lv_artists.
        String[] tags = {"folder_view", "album_view", "artist_view", "genres_view", "songs_view"};
        int[] lists = {R.id.gv_album, R.id.gv_album, R.id.lv_artists, R.id.lv_artists, R.id.lv_songs};
        int[] names = {R.id.tv_album, R.id.tv_album, R.id.tv_title, R.id.tv_title, R.id.tv_title};
        String[] shown = new String[5];
        for (int i = 0; i < 5; i++) {
            type.setSelection(i);
            AppHost.idle();
            // Each entry joins the count label to the comma-joined cell names, so the Albums
            // position gives "2 Albums Blue,Stones".
            shown[i] = count.getText() + " " + Lists.texts(Lists.shown(main, tags[i]).findViewById(lists[i]), names[i]);
        }
        // Only the folder count is pinned (rock, jazz and rock/live), not the names or their
        // order.
        assertTrue(shown[0], shown[0].startsWith("3 Folders "));
        assertEquals("2 Albums Blue,Stones", shown[1]);
        assertEquals("2 Artists Ann,Bob", shown[2]);
        assertEquals("2 Genres Jazz,Rock", shown[3]);
        assertEquals("4 Songs Alpha,Bravo,Charlie,Delta", shown[4]);

        main.findViewById(R.id.fl_shuffle).performClick();
        AppHost.idle();
        String order = Lists.column("SELECT Song_Id FROM CurrentPlaylistTable");
        assertEquals(4, order.split(",").length);
        // Taking the first character works only because the ids are the single digits 1..4. The
        // current song must be the first row of the shuffled playlist.
        long first = Long.parseLong(order.substring(0, 1));
        assertEquals(first, Lists.current(main));
        assertTrue(Lists.player().isPlaying());
        // Durations in LIBRARY are 200000 + (id−1)·10000, which is 190000 + id·10000; for example,
        // id 3 gives 220000.
        assertEquals(190000 + first * 10000, Lists.player().getDuration());

        type.setSelection(1);
        AppHost.idle();
        ((ViewGroup) Lists.shown(main, "album_view").findViewById(R.id.gv_album)).getChildAt(0).performClick();
        AppHost.idle();
        View list = Lists.shown(main, "selected_playlist");
        assertEquals("Blue", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Charlie,Delta", Lists.texts(list.findViewById(R.id.lv_songs), R.id.tv_title));
    }

    @Test
    public void aNamelessGenreAnAlbumWithoutMusicAndADeviceWithoutSongs() throws Exception {
        Lists.start();
        ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
        // The IS_MUSIC = 0 track forms a third album, Tones, with no music in it.
        ContentValues tone = new ContentValues();
        tone.put(MediaStore.Audio.Media.DATA, "/music/tones/bell.ogg");
        tone.put(MediaStore.Audio.Media.TITLE, "Bell");
        tone.put(MediaStore.Audio.Media.ALBUM, "Tones");
        tone.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tone);
        ContentValues nameless = new ContentValues();
        // The genre's empty name is given as its one member, audio id 1.
        nameless.put(MediaStore.Audio.Genres.NAME, "");
        Uri genre = media.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, nameless);
        ContentValues member = new ContentValues();
        member.put("audio_id", 1);
        media.insert(MediaStore.Audio.Genres.Members.getContentUri("external", ContentUris.parseId(genre)), member);

        MainActivity main = Lists.open(R.id.ll_my_library);
        Spinner type = (Spinner) main.findViewById(R.id.sp_type);
        type.setSelection(3);
        AppHost.idle();
        // The nameless genre is listed first with an empty title, so the joined text starts with a
        // comma.
        assertEquals(",Jazz,Rock", Lists.texts(Lists.shown(main, "genres_view").findViewById(R.id.lv_artists), R.id.tv_title));

        // an album of tones only: its list opens with no songs
        type.setSelection(1);
        AppHost.idle();
        ((ViewGroup) Lists.shown(main, "album_view").findViewById(R.id.gv_album)).getChildAt(2).performClick();
        AppHost.idle();
        assertEquals("0 Songs", ((TextView) Lists.shown(main, "selected_playlist").findViewById(R.id.tv_des)).getText().toString());
        // Back closes the opened album list before the next step.
        main.onBackPressed();

        // with no songs left on the device All Songs has nothing to shuffle
        media.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        type.setSelection(4);
        AppHost.idle();
        main.findViewById(R.id.fl_shuffle).performClick();
        AppHost.idle();
        // With every MediaStore row gone, the shuffle finds nothing and the player stays stopped.
        assertFalse(Lists.player().isPlaying());
    }
}
