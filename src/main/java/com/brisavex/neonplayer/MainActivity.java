/*
 * MainActivity is the main screen. A five-item tab bar swaps fragments into a content frame, and a
 * mini player bar shows the current song. The activity binds to a remote playback service that
 * drives play, pause, previous and next. The current song is shared through multiprocess
 * preferences under "current_song_pos", "current_song_id" and "current_song_seeked", which the
 * activity reads and writes. On create it fills an empty CurrentPlaylistTable with all songs and
 * selects the first one. On each resume it prunes song ids that no longer exist, on a background
 * thread, and then redraws the mini player. The service is bound in onStart and unbound in onStop,
 * while a refresh receiver lives from onResume to onStop.
 */
package com.brisavex.neonplayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.a.d;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.player.remoteservice.RemoteMusicService;
import com.brisavex.neonplayer.utils.MediaUtils;
import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.MusicPlaybackService;
import com.brisavex.neonplayer.utils.PlayerBroadcastKeys;
import com.brisavex.neonplayer.utils.PlayerDatabaseHelper;
import com.brisavex.neonplayer.utils.Song;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends d implements OnClickListener, ThemeListener {

    /**
     * Cached copy of the current playlist, reloaded on resume, on each refresh broadcast and
     * before every prev/next step. Its size decides whether the mini player is shown on the
     * non-now-playing tabs.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    FrameLayout ll_parent;
    LinearLayout miniPlayer, ll_tab_bar;
    TextView tv_title, tv_album, tv_now_playing, tv_activities, tv_my_playlists, tv_my_library, tv_settings;
    View v_now_playing, v_activities, v_my_playlists, v_my_library, v_settings, v_1, v_2, v_3;
    ImageView iv_album_art, iv_play_pause, iv_prev, iv_next;
    private RemoteMusicService musicService;
    /**
     * isPlaying mirrors the service state as last queried or as toggled by the play/pause button.
     * serviceBound becomes true only in onServiceConnected and gates every remote call made from
     * the buttons and from updateNowPlaying.
     */
    private boolean isPlaying, serviceBound;
    private AdView adView;
    SharedPreferences prefs;
    private AdRequest adRequest;
    private Window window;

    /**
     * On connect, the binder is wrapped in the remote interface and the playback state is queried
     * once. This sets the play/pause icon as soon as binding completes, without waiting for a
     * refresh.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicService = RemoteMusicService.Stub.asInterface(service);
            serviceBound = true;

            // Shadows the field and defaults to false, so a RemoteException leaves the play icon
            // showing.
            boolean isPlaying = false;
            try {
                isPlaying = musicService.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (isPlaying) {
                iv_play_pause.setImageResource(R.drawable.ic_action_pause1);
                MainActivity.this.isPlaying = true;
            } else {
                iv_play_pause.setImageResource(R.drawable.ic_action_play1);
                MainActivity.this.isPlaying = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainActivity.this.serviceBound = false;
        }
    };

    /**
     * Registered in onResume for the refresh action and unregistered in onStop. Each broadcast
     * reloads the playlist from storage before redrawing, so the mini player reflects changes made
     * elsewhere.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            songs = MediaUtils.loadCurrentPlaylist(MainActivity.this);
            updateNowPlaying();
        }
    };

    /**
     * The mini player, the banner ad and the divider v_3 are always shown or hidden together. They
     * are hidden for the now-playing tab or when the playlist is empty. For example, tab 3 with
     * zero songs hides all three.
     */
    private void updateMiniPlayerVisibility(boolean forPlayerFragment) {
        if (forPlayerFragment || songs.size() == 0) {
            miniPlayer.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);
            v_3.setVisibility(View.GONE);
        } else {
            miniPlayer.setVisibility(View.VISIBLE);
            adView.setVisibility(View.VISIBLE);
            v_3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tabs are numbered 1 to 5, and any other value only resets the bar to the unselected state.
     * Any selected-playlist fragment is removed first, and all five items are reset to white
     * labels and plain icons. Only then is the chosen tab highlighted with a yellow label and its
     * "_b" icon. A fragment is added only if none with that tab's tag exists, so tapping the tab
     * already showing keeps its fragment instead of rebuilding it.
     */
    private void showTab(int tab) {
        hideSelectedPlaylist();

        v_now_playing.setVisibility(View.INVISIBLE);
        v_activities.setVisibility(View.INVISIBLE);
        v_my_playlists.setVisibility(View.INVISIBLE);
        v_my_library.setVisibility(View.INVISIBLE);
        v_settings.setVisibility(View.INVISIBLE);

        tv_now_playing.setTextColor(Color.WHITE);
        tv_activities.setTextColor(Color.WHITE);
        tv_my_playlists.setTextColor(Color.WHITE);
        tv_my_library.setTextColor(Color.WHITE);
        tv_settings.setTextColor(Color.WHITE);

        tv_now_playing.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.now_playing, 0, 0);
        tv_activities.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.activities, 0, 0);
        tv_my_playlists.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.playlist, 0, 0);
        tv_my_library.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.library, 0, 0);
        tv_settings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.settings, 0, 0);

        if (tab == 1) {
            NowPlayingFragment fragment = (NowPlayingFragment) getSupportFragmentManager().findFragmentByTag("now_playing");
            if (fragment == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new NowPlayingFragment(), "now_playing").commit();
            }

            // Tab 1 always hides the mini player, whatever the playlist size. Tabs 2 to 5 show it
            // only when songs is not empty.
            updateMiniPlayerVisibility(true);

            tv_now_playing.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.music_b, 0, 0);
            tv_now_playing.setTextColor(getResources().getColor(R.color.yellow));

            v_now_playing.setVisibility(View.VISIBLE);
        } else if (tab == 2) {
            SongListFragment fragment = (SongListFragment) getSupportFragmentManager().findFragmentByTag("activities");
            if (fragment == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SongListFragment(), "activities").commit();
            }

            updateMiniPlayerVisibility(false);

            tv_activities.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.activities_b, 0, 0);
            tv_activities.setTextColor(getResources().getColor(R.color.yellow));

            v_activities.setVisibility(View.VISIBLE);
        } else if (tab == 3) {
            PlaylistsFragment fragment = (PlaylistsFragment) getSupportFragmentManager().findFragmentByTag("my_playlists");
            if (fragment == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new PlaylistsFragment(), "my_playlists").commit();
            }

            updateMiniPlayerVisibility(false);

            tv_my_playlists.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.playlist_b, 0, 0);
            tv_my_playlists.setTextColor(getResources().getColor(R.color.yellow));

            v_my_playlists.setVisibility(View.VISIBLE);
        } else if (tab == 4) {
            LibraryFragment fragment = (LibraryFragment) getSupportFragmentManager().findFragmentByTag("my_library");
            if (fragment == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new LibraryFragment(), "my_library").commit();
            }

            updateMiniPlayerVisibility(false);

            tv_my_library.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.library_b, 0, 0);
            tv_my_library.setTextColor(getResources().getColor(R.color.yellow));

            v_my_library.setVisibility(View.VISIBLE);
        } else if (tab == 5) {
            SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("settings");
            if (fragment == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment(), "settings").commit();
            }

            updateMiniPlayerVisibility(false);

            tv_settings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.settings_b, 0, 0);
            tv_settings.setTextColor(getResources().getColor(R.color.yellow));

            v_settings.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The current song id is read with a default of 0 and resolved through MediaUtils.getSong, and
     * its title, album and art are shown. The art file is loaded at 300x300, center-cropped, with
     * the blank cover as a placeholder.
     */
    private void updateNowPlaying() {
        long currentSongId = MultiprocessPreferences.getReader(this).getLong("current_song_id", 0L);
        Song currentSong = MediaUtils.getSong(currentSongId, this, true);
        tv_title.setText(currentSong.title);
        tv_album.setText(currentSong.album);

        Picasso.with(this)
                .load(new File(currentSong.albumArt))
                .placeholder(R.drawable.album_art_blank)
                .resize(300, 300)
                .centerCrop()
                .into(iv_album_art);

        // The play/pause icon is refreshed only while bound; otherwise it keeps its last state.
        if (serviceBound) {
            boolean isPlaying = false;
            try {
                isPlaying = musicService.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (isPlaying) {
                iv_play_pause.setImageResource(R.drawable.ic_action_pause1);
                MainActivity.this.isPlaying = true;
            } else {
                iv_play_pause.setImageResource(R.drawable.ic_action_play1);
                MainActivity.this.isPlaying = false;
            }
        }
    }

    /**
     * Lets a tab switch also dismiss a playlist opened under the "selected_playlist" tag.
     */
    private void hideSelectedPlaylist() {
        SongListFragment2 fragment = (SongListFragment2) getSupportFragmentManager().findFragmentByTag("selected_playlist");

        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * The "app_data" preferences store resource ids, not color values. "tab_bar" holds a drawable
     * id, while "theme", "secondary_color" and "dark_color" hold color resource ids resolved
     * through getResources().getColor. The defaults give the blue theme. The five tab indicators
     * and dividers v_1 to v_3 share the secondary color, while the mini player and status bar use
     * the dark color.
     */
    @Override
    public void applyTheme() {
        ll_tab_bar.setBackgroundResource(prefs.getInt("tab_bar", R.drawable.tab_bar_blue));
        ll_parent.setBackgroundColor(getResources().getColor(prefs.getInt("theme", R.color.blue_bg)));

        v_now_playing.setBackgroundColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));
        v_activities.setBackgroundColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));
        v_my_playlists.setBackgroundColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));
        v_my_library.setBackgroundColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));
        v_settings.setBackgroundColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));

        v_1.setBackgroundColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));
        v_2.setBackgroundColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));
        v_3.setBackgroundColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));

        miniPlayer.setBackgroundColor(getResources().getColor(prefs.getInt("dark_color", R.color.blue_dark_color)));

        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(prefs.getInt("dark_color", R.color.blue_dark_color)));
        }
    }

    /**
     * Back closes layers in a fixed order. The full player is closed first, with the down/up
     * animation, then a selected playlist. Only when neither is present does the activity itself
     * go back. A shutdown is requested only when the service reports it is not playing, so playing
     * music is left running on exit.
     */
    @Override
    public void onBackPressed() {
        PlayerFragment fragment = (PlayerFragment) getSupportFragmentManager().findFragmentByTag("music_player");
        SongListFragment2 fragment2 = (SongListFragment2) getSupportFragmentManager().findFragmentByTag("selected_playlist");

        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.down, R.anim.up).remove(fragment).commit();
        } else if (fragment2 != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment2).commit();
        } else {
            if (musicService != null) {
                try {
                    if (!musicService.isPlaying()) {
                        musicService.shutDown();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            super.onBackPressed();
        }
    }

    /**
     * Dispatches on view id: the five tab items, the mini player, play/pause, previous and next.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_now_playing:
                showTab(1);
                break;
            case R.id.ll_activities:
                showTab(2);
                break;
            case R.id.ll_my_playlists:
                showTab(3);
                break;
            case R.id.ll_my_library:
                showTab(4);
                break;
            case R.id.ll_settings:
                showTab(5);
                break;
            case R.id.ll_mini_player:
                // The "music_player" tag is what onBackPressed looks up to close this full-screen
                // player.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.down, R.anim.up)
                        .replace(R.id.ll_full_fragment_container, new PlayerFragment(), "music_player")
                        .commit();
                break;
            case R.id.iv_play_pause:
                // Taps are ignored until the service connects, because musicService is only usable
                // once bound.
                if (!serviceBound) {
                    break;
                }
                // The icon and flag flip before the remote call, so the UI follows the tap even if
                // the call throws. The exception is only logged.
                if (isPlaying) {
                    iv_play_pause.setImageResource(R.drawable.ic_action_play1);
                    isPlaying = false;

                    try {
                        musicService.pause();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    iv_play_pause.setImageResource(R.drawable.ic_action_pause1);
                    isPlaying = true;

                    try {
                        musicService.play();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.iv_prev:
                // Steps back one position with no wrap-around, so position 0 does nothing. For
                // example, position 3 becomes 2, and current_song_id becomes songs.get(2).id.
                // playCurrentSong takes no argument, so the new position, id and a zero seek are
                // written to the shared preferences before it is called.
                songs = MediaUtils.loadCurrentPlaylist(MainActivity.this);
                int currentPos = MultiprocessPreferences.getReader(this).getInt("current_song_pos", 0);
                if (currentPos > 0) {
                    MultiprocessPreferences.getReader(this).edit().putInt("current_song_pos", currentPos - 1).commit();
                    MultiprocessPreferences.getReader(this).edit().putLong("current_song_id", songs.get(currentPos - 1).id).commit();
                    MultiprocessPreferences.getReader(this).edit().putLong("current_song_seeked", 0L).commit();

                    if (serviceBound) {
                        try {
                            musicService.playCurrentSong();
                        } catch (RemoteException e) {
                        }
                    }
                }
                break;
            case R.id.iv_next:
                // Mirrors prev and stops at the last index. With 5 songs at position 4, the check
                // 4 < 4 fails and nothing changes. With an empty list the bound is -1, so no step
                // is taken.
                songs = MediaUtils.loadCurrentPlaylist(MainActivity.this);
                currentPos = MultiprocessPreferences.getReader(this).getInt("current_song_pos", 0);
                if (currentPos < songs.size() - 1) {
                    MultiprocessPreferences.getReader(this).edit().putInt("current_song_pos", currentPos + 1).commit();
                    MultiprocessPreferences.getReader(this).edit().putLong("current_song_id", songs.get(currentPos + 1).id).commit();
                    MultiprocessPreferences.getReader(this).edit().putLong("current_song_seeked", 0L).commit();

                    if (serviceBound) {
                        try {
                            musicService.playCurrentSong();
                        } catch (RemoteException e) {
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs in this order: layout, window flags, view lookup, and the default now-playing fragment.
     * Then come folder scanning, a first-run reset of the preferences, and playlist seeding. The
     * theme is applied last, followed by the ad load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        window = getWindow();
        // Dropping the translucent status flag and enabling system bar backgrounds lets
        // setStatusBarColor in applyTheme take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        ll_parent = (FrameLayout) findViewById(R.id.parent);

        ((LinearLayout) findViewById(R.id.ll_now_playing)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ll_activities)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ll_my_playlists)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ll_my_library)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ll_settings)).setOnClickListener(this);
        miniPlayer = (LinearLayout) findViewById(R.id.ll_mini_player);
        miniPlayer.setOnClickListener(this);

        ll_tab_bar = (LinearLayout) findViewById(R.id.ll_tab_bar);
        v_now_playing = findViewById(R.id.v_now_playing);
        v_activities = findViewById(R.id.v_activities);
        v_my_playlists = findViewById(R.id.v_my_playlists);
        v_my_library = findViewById(R.id.v_my_library);
        v_settings = findViewById(R.id.v_settings);
        v_1 = findViewById(R.id.v_1);
        v_2 = findViewById(R.id.v_2);
        v_3 = findViewById(R.id.v_3);
        tv_now_playing = (TextView) findViewById(R.id.tv_now_playing);
        tv_activities = (TextView) findViewById(R.id.tv_activities);
        tv_my_playlists = (TextView) findViewById(R.id.tv_my_playlists);
        tv_my_library = (TextView) findViewById(R.id.tv_my_library);
        tv_settings = (TextView) findViewById(R.id.tv_settings);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_album = (TextView) findViewById(R.id.tv_album);
        iv_album_art = (ImageView) findViewById(R.id.iv_album_art);
        iv_play_pause = (ImageView) findViewById(R.id.iv_play_pause);
        iv_play_pause.setOnClickListener(this);
        iv_prev = (ImageView) findViewById(R.id.iv_prev);
        iv_prev.setOnClickListener(this);
        iv_next = (ImageView) findViewById(R.id.iv_next);
        iv_next.setOnClickListener(this);
        adView = (AdView) findViewById(R.id.adView);

        // Now Playing is the starting tab, so the mini player starts hidden to match tab 1.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new NowPlayingFragment(), "now_playing").commit();
        updateMiniPlayerVisibility(true);

        MediaUtils.getMusicFolders(this);

        prefs = getSharedPreferences("app_data", Context.MODE_PRIVATE);
        // "first_run" defaults to true, so only the first launch wipes everything in "app_data"
        // before storing false. Theme keys then fall back to their blue defaults.
        if (prefs.getBoolean("first_run", true)) {
            prefs.edit().clear().commit();
            prefs.edit().putBoolean("first_run", false).commit();
        }

        // media.db, version 3, is opened here only to count CurrentPlaylistTable rows. If the
        // table is empty, the playlist becomes all songs and the first song is selected. With no
        // songs at all, the empty list is saved and the preferences are left untouched.
        PlayerDatabaseHelper dbHelper = new PlayerDatabaseHelper(this, "media.db", null, 3);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"Song_Id"};
        Cursor c = db.query("CurrentPlaylistTable", columns, null, null, null, null, null);
        System.out.println(c.getCount());

        if (c.getCount() == 0) {
            ArrayList<Song> songs = MediaUtils.getAllSongs(this, false);
            MediaUtils.saveCurrentPlaylist(this, songs);

            if (songs.size() > 0) {
                MultiprocessPreferences.getReader(this).edit().putInt("current_song_pos", 0).commit();
                MultiprocessPreferences.getReader(this).edit().putLong("current_song_id", songs.get(0).id).commit();
                MultiprocessPreferences.getReader(this).edit().putLong("current_song_seeked", 0L).commit();
            }
        }
        c.close();
        db.close();

        // A current_song_id of 0 is the default for a key never written. It covers a stored
        // playlist that has no current song, and selects its first entry.
        long currentSongId = MultiprocessPreferences.getReader(this).getLong("current_song_id", 0L);

        if (currentSongId == 0) {
            ArrayList<Song> currentPlaylist = MediaUtils.loadCurrentPlaylist(MainActivity.this);
            if (currentPlaylist.size() > 0) {
                MultiprocessPreferences.getReader(this).edit().putLong("current_song_id", currentPlaylist.get(0).id).commit();
                MultiprocessPreferences.getReader(this).edit().putInt("current_song_pos", 0).commit();
                MultiprocessPreferences.getReader(this).edit().putLong("current_song_seeked", 0L).commit();
            }
        }

        // Must follow the prefs assignment above, since applyTheme reads prefs.
        applyTheme();

        // Build the ad request in the background, then load it into the banner.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
                return null;
            }

            protected void onPostExecute(Void result) {
                adView.loadAd(adRequest);
            }
        }.execute();
    }

    /**
     * onStop normally has already unbound and cleared the flag, so this only unbinds if the flag
     * is still set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loaded synchronously so songs holds data before the background pruning finishes.
        songs = MediaUtils.loadCurrentPlaylist(MainActivity.this);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                // masterSongIds holds the ids of all songs MediaUtils currently finds. Each of the
                // three tables is scanned, and every Song_Id missing from that list is deleted.
                // The delete matches on Song_Id, so all rows for that id go at once. For example,
                // a removed track with id 42 loses its rows in ActivityTable, CurrentPlaylistTable
                // and MyCustomPlaylistTable. indexOf is a linear search, so the cost grows with
                // rows times songs.
                ArrayList<Long> masterSongIds = MediaUtils.getAllSongIds(MainActivity.this);

                PlayerDatabaseHelper dbHelper = new PlayerDatabaseHelper(MainActivity.this, "media.db", null, 3);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                String[] columns = {"Song_Id"};
                Cursor c = db.query("ActivityTable", columns, null, null, null, null, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        if (masterSongIds.indexOf(c.getLong(0)) == -1) {
                            // delete the song id from the database
                            db.delete("ActivityTable", "Song_Id = " + c.getLong(0), null);
                        }
                    }
                    c.close();
                }

                c = db.query("CurrentPlaylistTable", columns, null, null, null, null, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        if (masterSongIds.indexOf(c.getLong(0)) == -1) {
                            // delete the song id from the database
                            db.delete("CurrentPlaylistTable", "Song_Id = " + c.getLong(0), null);
                        }
                    }
                    c.close();
                }

                c = db.query("MyCustomPlaylistTable", columns, null, null, null, null, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        if (masterSongIds.indexOf(c.getLong(0)) == -1) {
                            // delete the song id from the database
                            db.delete("MyCustomPlaylistTable", "Song_Id = " + c.getLong(0), null);
                        }
                    }
                    c.close();
                }

                db.close();
                // Runs only after all three tables are pruned and the database is closed.
                MediaUtils.updateCurrentSongPos(MainActivity.this);

                return null;
            }

            // onPostExecute runs on the UI thread, so the pruned playlist can be reloaded and the
            // views redrawn here.
            protected void onPostExecute(Void result) {
                songs = MediaUtils.loadCurrentPlaylist(MainActivity.this);
                updateNowPlaying();
            }
        }.execute();

        // Registered on every resume and paired with the unregister in onStop.
        registerReceiver(refreshReceiver, new IntentFilter(PlayerBroadcastKeys.refreshPlayerAction));

        Intent musicPlaybackServiceIntent = new Intent(this, MusicPlaybackService.class);
        // Started as well as bound, so the service is not tied only to this activity's binding.
        startService(musicPlaybackServiceIntent);
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. serviceBound turns true only in the
     * connection callback, so button taps before that are ignored.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent musicPlaybackServiceIntent = new Intent(this, MusicPlaybackService.class);
        bindService(musicPlaybackServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        unbindService(serviceConnection);
        serviceBound = false;

        try {
            unregisterReceiver(refreshReceiver);
        } catch (IllegalArgumentException e) {
            // the receiver may not be registered
        }
    }
}
