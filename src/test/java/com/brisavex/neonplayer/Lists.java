package com.brisavex.neonplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.PlayerDatabaseHelper;
import com.player.remoteservice.RemoteMusicService;

import java.io.StringReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Shared steps of the song and playlist list tests: a small library, media.db rows, list reading. */
class Lists {

    /** Ids 1..4 in this order; three folders (rock, jazz, rock/live), two albums, two artists, two genres. */
    static final String LIBRARY = "/music/rock/a.mp3\tAlpha\tAnn\tStones\tRock\t200000\t1700000000\n"
            + "/music/rock/b.mp3\tBravo\tAnn\tStones\tRock\t210000\t1700000100\n"
            + "/music/jazz/c.mp3\tCharlie\tBob\tBlue\tJazz\t220000\t1700000200\n"
            + "/music/rock/live/d.mp3\tDelta\tBob\tBlue\tRock\t230000\t1700000300\n";

    /**
     * Indexed by song id. Slot 0 is unused, so ids 1..4 map straight to their titles.
     */
    static final String[] TITLES = {"", "Alpha", "Bravo", "Charlie", "Delta"};

    /** Starts the host on LIBRARY. */
    static void start() throws Exception {
        AppHost.start(new StringReader(LIBRARY));
    }

    /** Launches the app and clicks a tab. */
    static MainActivity open(int tab) {
        MainActivity main = AppHost.launch();
        main.findViewById(tab).performClick();
        AppHost.idle();
        return main;
    }

    static SQLiteDatabase db() {
        // The same helper, file and version as the app uses. Each call opens a new connection that
        // the caller must close.
        return new PlayerDatabaseHelper(RuntimeEnvironment.getApplication(), "media.db", null, 3).getWritableDatabase();
    }

    /** An ActivityTable row as the service and the full player leave it. */
    static void played(long id, double rating, int frequency, long time) {
        ContentValues v = new ContentValues();
        v.put("Song_Id", id);
        // id must be 1..4, or the TITLES lookup throws.
        v.put("Song_Title", TITLES[(int) id]);
        v.put("Album", "");
        v.put("Artist", "");
        v.put("Album_art", "");
        v.put("Album_Id", "1");
        v.put("Song_Duration", "3:20");
        v.put("Rating", rating);
        v.put("Play_Frequency", frequency);
        v.put("Is_Active", 1);
        v.put("Timemillis", time);
        SQLiteDatabase db = db();
        db.insert("ActivityTable", null, v);
        db.close();
    }

    /** A user playlist as the add-to-playlist dialog leaves it: a name row, then a row a song. */
    static void playlist(String id, String name, long... songs) {
        SQLiteDatabase db = db();
        // i = -1 writes the name row first, with Song_Id "none", so even a playlist without songs
        // has a row.
        for (int i = -1; i < songs.length; i++) {
            ContentValues v = new ContentValues();
            v.put("PlaylistID", id);
            v.put("PlaylistName", name);
            if (i < 0) {
                v.put("Song_Id", "none");
            } else {
                v.put("Song_Id", songs[i]);
                v.put("Song_Title", TITLES[(int) songs[i]]);
                v.put("Song_Duration", "3:20");
                v.put("Album", "");
                v.put("Album_art", "");
            }
            db.insert("MyCustomPlaylistTable", null, v);
        }
        db.close();
    }

    /** The view of the fragment with this tag. */
    static View shown(MainActivity main, String tag) {
        // Throws if no fragment carries the tag.
        return main.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The values of a query's first column, comma-joined. */
    static String column(String sql) {
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery(sql, null);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append(out.length() == 0 ? "" : ",").append(c.getString(0));
        }
        c.close();
        db.close();
        return out.toString();
    }

    /** The text of view `id` in each shown cell of a list, comma-joined. */
    static String texts(View list, int id) {
        ViewGroup group = (ViewGroup) list;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Only cells currently laid out are children, so a short screen would drop rows from
            // the result.
            out.append(i == 0 ? "" : ",").append(((TextView) group.getChildAt(i).findViewById(id)).getText());
        }
        return out.toString();
    }

    /** Opens the options popup of a list's cell and clicks one of its items. */
    static void menu(View list, int cell, int item) {
        ((ViewGroup) list).getChildAt(cell).findViewById(R.id.iv_options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the chosen item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppHost.idle();
    }

    /** Answers Yes to the latest confirmation dialog. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** The song that the shown add-to-playlist dialog adds. */
    static long adding(MainActivity main) {
        return main.getFragmentManager().findFragmentByTag("add_to_playlist").getArguments().getLong("song_id");
    }

    static RemoteMusicService player() {
        // Each call binds afresh. asInterface hands back the service's own stub in the same
        // process, so calls reach it directly.
        return RemoteMusicService.Stub.asInterface(AppHost.service.onBind(null));
    }

    static long current(Context context) {
        // 0 while no song is current.
        return MultiprocessPreferences.getReader(context).getLong("current_song_id", 0);
    }
}
