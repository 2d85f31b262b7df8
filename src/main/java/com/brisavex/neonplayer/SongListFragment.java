/*
 * Shows songs in a grid under four views picked from a spinner: recently played, recently added,
 * most played and top rated. loadSongs maps the spinner position to a source and passes the result
 * to a fresh SongGridAdapter. The source is either a query on ActivityTable in media.db or, for
 * recently added, MediaUtils; for that view an AsyncTask then fills in album art from MediaStore
 * and refreshes the grid. Playing a song stores the list and position in multiprocess preferences
 * and asks the bound playback service to play. The service is bound between onStart and onStop,
 * and a receiver registered between onResume and onPause reloads the current view.
 */
package com.brisavex.neonplayer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.a.m;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.player.remoteservice.RemoteMusicService;
import com.brisavex.neonplayer.utils.MediaUtils;
import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.MusicPlaybackService;
import com.brisavex.neonplayer.utils.PlayerBroadcastKeys;
import com.brisavex.neonplayer.utils.PlayerDatabaseHelper;
import com.brisavex.neonplayer.utils.Song;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SongListFragment extends m {

    /**
     * Holds the "app_data" preferences, which supply the theme colours, the cell background and
     * the list of ids removed from recently added.
     */
    SharedPreferences prefs;
    BaseAdapter adapter;
    Typeface typeface;
    GridView gridView;
    TextView songCountText;
    Spinner typeSpinner;

    /**
     * Assigned only in the recently added branch of loadSongs, and kept so that a spinner change
     * or onPause can cancel it.
     */
    private AlbumArtLoader loadTask;

    /**
     * Set by serviceConnection; playSong calls the service only while serviceBound is true.
     */
    private RemoteMusicService playbackService;
    boolean serviceBound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View partialView = inflater.inflate(R.layout.activities, container, false);

        prefs = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);
        typeface = Typeface.createFromAsset(j().getAssets(), "RobotoCondensed-Light.ttf");

        // The positions 0 to 3 of these labels are the type values that loadSongs branches on.
        final ArrayList<String> list = new ArrayList<>();
        list.add("Recently played");
        list.add("Recently added");
        list.add("Most played");
        list.add("Top Rated");

        //Set base values to views
        songCountText = (TextView) partialView.findViewById(R.id.tv_no_songs);
        typeSpinner = (Spinner) partialView.findViewById(R.id.sp_type);
        // Each selection cancels any art loader still running for the previous list before loading
        // the new one, so a stale loader cannot refresh a grid that now shows different songs.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                loadSongs(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        gridView = (GridView) partialView.findViewById(R.id.gv_items);

        final LinearLayout llparent = (LinearLayout) partialView.findViewById(R.id.ll_parent);
        final FrameLayout flHeaderLayout = (FrameLayout) partialView.findViewById(R.id.fl_header_bar);
        final View v1 = (View) partialView.findViewById(R.id.v_v1);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(j(), R.layout.spinner_text, list);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(arrayAdapter);

        // The colours come from resource ids stored in prefs, with the blue theme as the fallback
        // when nothing is stored.
        llparent.setBackgroundColor(getResources().getColor(prefs.getInt("theme", R.color.blue_bg)));
        flHeaderLayout.setBackgroundColor(getResources().getColor(prefs.getInt("dark_color", R.color.blue_dark_color)));
        v1.setBackgroundColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));

        return partialView;
    }

    /**
     * Maps the spinner position to a source and the adapter's sortMode. Position 0 uses
     * querySongs(0) with mode 0, 1 uses recently added with mode 3, 2 uses querySongs(1) with mode
     * 1, and any other position uses querySongs(2) with mode 2.
     */
    private void loadSongs(int type) {
        ArrayList<Song> songs;
        if (type == 0) {
            songs = querySongs(0);
            showSongs(songs, 0);
        } else if (type == 1) {
            // Ids the user removed from recently added are stored as a JSON array string, so
            // "[12,40]" becomes [12, 40] and those songs are left out. On a JSON error the
            // exception is logged and only the ids read before the error are kept.
            ArrayList<Long> removeList = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(prefs.getString("remove_recently_added", "[]"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    removeList.add(jsonArray.getLong(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            songs = MediaUtils.getRecentSongsExcluding(j(), removeList);
            showSongs(songs, 3);
            // Art is looked up after the grid is already shown, so cells first show placeholders
            // and then update when the loader finishes.
            loadTask = new AlbumArtLoader(songs);
            loadTask.execute(null, null, null);
        } else if (type == 2) {
            songs = querySongs(1);
            showSongs(songs, 1);
        } else {
            songs = querySongs(2);
            showSongs(songs, 2);
        }
        // Uses the singular for counts below 2: 0 gives '0 Song', 1 gives '1 Song' and 2 gives '2
        // Songs'.
        if (songs.size() < 2) {
            songCountText.setText(songs.size() + " Song");
        } else {
            songCountText.setText(songs.size() + " Songs");
        }
    }

    /**
     * Binds one Song per cell. Positions index directly into songs, which the delete action
     * shrinks in place.
     */
    private class SongGridAdapter extends BaseAdapter {

        ArrayList<Song> songs;
        int sortMode;

        public SongGridAdapter(ArrayList<Song> songs, int sortMode) {
            super();
            this.songs = songs;
            this.sortMode = sortMode;
        }

        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) j().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.activities_grid_cell, null);
            }

            final TextView title = (TextView) convertView.findViewById(R.id.tv_title);
            title.setText(songs.get(position).title);
            // The playing song's id is read from multiprocess preferences on every bind, with 0 as
            // the default. A matching title is drawn bold, and all other titles use the condensed
            // typeface.
            if (songs.get(position).id == MultiprocessPreferences.getReader(j()).getLong("current_song_id", 0l)) {
                title.setTypeface(null, Typeface.BOLD);
            } else {
                title.setTypeface(typeface);
            }

            final LinearLayout cell = (LinearLayout) convertView.findViewById(R.id.ll_cell);
            // The cell background is a drawable resource id taken from prefs, so it follows the
            // chosen theme.
            cell.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));

            final TextView album = (TextView) convertView.findViewById(R.id.tv_album);
            album.setText(songs.get(position).album);
            album.setTypeface(typeface);

            final ImageView artView = (ImageView) convertView.findViewById(R.id.iv_album_art);
            // Loads art from the song's file path and shows a placeholder meanwhile. The path is
            // 'no_album' when ActivityTable held none, and empty when the loader found none.
            Picasso.with(j()).load(new File(songs.get(position).albumArt)).placeholder(R.drawable.album_art_blank).into(artView);

            final ImageView options = (ImageView) convertView.findViewById(R.id.iv_options);

            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(j(), view);
                    popupMenu.getMenuInflater().inflate(R.menu.popup, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // The popup offers three handled actions: play the song, open the
                            // add-to-playlist dialog, or delete the song.
                            switch (item.getItemId()) {
                                case R.id.action1:
                                    playSong(position, songs);
                                    break;
                                case R.id.action2:
                                    AddToPlaylistDialog addToPlaylistDialog = new AddToPlaylistDialog();

                                    // AddToPlaylistDialog reads exactly these keys through
                                    // getArguments, so the names must match on both sides.
                                    Bundle args = new Bundle();
                                    args.putLong("song_id", songs.get(position).id);
                                    args.putString("song_title", songs.get(position).title);
                                    args.putString("album", songs.get(position).album);
                                    args.putString("album_art", songs.get(position).albumArt);
                                    args.putString("duration", songs.get(position).duration);
                                    addToPlaylistDialog.setArguments(args);
                                    addToPlaylistDialog.show(j().getSupportFragmentManager(), "add_to_playlist");
                                    break;
                                case R.id.action4:
                                    // The song that is currently playing cannot be deleted; the
                                    // user has to switch to another song first.
                                    if (MultiprocessPreferences.getReader(j()).getLong("current_song_id", 0l) != songs.get(position).id) {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(j())
                                                .setTitle(R.string.app_name)
                                                .setMessage("Are you sure you want to delete \n'" + songs.get(position).title + "'")
                                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                                        // Removes the song from the device media store and
                                                        // then from every media.db table that references it,
                                                        // so it drops out of the activity views, the current
                                                        // queue and the custom playlists.
                                                        j().getContentResolver().delete(contentUri, MediaStore.MediaColumns._ID + " = " + songs.get(position).id, null);

                                                        PlayerDatabaseHelper dbHelper = new PlayerDatabaseHelper(j(), "media.db", null, 3);
                                                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                        db.delete("ActivityTable", "Song_Id = " + songs.get(position).id, null);
                                                        db.delete("CurrentPlaylistTable", "Song_Id = " + songs.get(position).id, null);
                                                        db.delete("MyCustomPlaylistTable", "Song_Id = " + songs.get(position).id, null);
                                                        db.close();
                                                        // Called only after the CurrentPlaylistTable rows
                                                        // for the song have been deleted.
                                                        MediaUtils.updateCurrentSongPos(j());
                                                        // position was captured when the cell was bound.
                                                        // Removing by it and notifying the adapter rebinds
                                                        // the cells, so later songs shift down by one
                                                        // position.
                                                        songs.remove(position);
                                                        notifyDataSetChanged();
                                                    }
                                                })
                                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                });
                                        alert.show();
                                    } else {
                                        Toast.makeText(j(), "Please select another song first to delete", Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                default:
                                    break;
                            }

                            return true;
                        }
                    });

                    popupMenu.show();
                }
            });

            // Tapping anywhere on the cell plays it, the same as the popup's play action.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSong(position, songs);
                }
            });

            // Returning true consumes long presses so that they trigger nothing else.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            return convertView;
        }
    }

    /**
     * Saves the whole shown list as the current playlist, then the position, the id and a seek
     * offset of 0 so playback starts at the beginning. It then refreshes the adapter so the bold
     * title moves. If the service is not bound yet, only the preferences change.
     */
    private void playSong(int position, ArrayList<Song> songs) {
        MediaUtils.saveCurrentPlaylist(j(), songs);
        MultiprocessPreferences.getReader(j()).edit().putInt("current_song_pos", position).apply();
        MultiprocessPreferences.getReader(j()).edit().putLong("current_song_id", songs.get(position).id).apply();
        MultiprocessPreferences.getReader(j()).edit().putLong("current_song_seeked", 0L).apply();

        // Refers to whichever adapter showSongs set last, which is the one showing this list.
        adapter.notifyDataSetChanged();

        if(serviceBound) {
            try {
                playbackService.playCurrentSong();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up album art for every song on a worker thread, then refreshes the grid on the main
     * thread.
     */
    private class AlbumArtLoader extends AsyncTask<Void, Void, Void> {

        ArrayList<Song> songs;

        public AlbumArtLoader(ArrayList<Song> songs) {
            // a copy: the shown list may change while the loader runs
            this.songs = new ArrayList<>(songs);
        }

        protected Void loadAlbumArt(Void... params) {
            for (int i = 0; i < songs.size(); i++) {
                // Skips the lookup whenever j() returns null, so a loader that outlives its host
                // runs no queries.
                if (j() != null) {
                    String[] projection = {MediaStore.Audio.Albums.ALBUM_ART};
                    // Looks up the album row by the song's album id.
                    String selection = MediaStore.Audio.Albums._ID + " = '" + songs.get(i).albumId + "'";
                    Cursor cursor = j().getContentResolver()
                            .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                    projection,
                                    selection,
                                    null,
                                    null);

                    // A missing album row or a null art column both give an empty path.
                    if (cursor.moveToNext() && cursor.getString(0) != null) {
                        // Only the list was copied; the Song objects are shared with the adapter,
                        // so setting albumArt here changes what the grid shows after the refresh.
                        songs.get(i).albumArt = cursor.getString(0);
                    } else {
                        songs.get(i).albumArt = "";
                    }

                    cursor.close();
                }
            }
            return null;
        }

        protected void refreshAdapter(Void aVoid) {
            adapter.notifyDataSetChanged();
        }

        /**
         * doInBackground runs on a worker thread. onPostExecute runs on the main thread and is
         * skipped when the task was cancelled, so a cancelled loader never refreshes the grid.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return loadAlbumArt(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            refreshAdapter(aVoid);
        }
    }

    /**
     * Each call replaces the adapter field, so playSong and the loader always refresh the list
     * currently shown.
     */
    private void showSongs(ArrayList<Song> songs, int sortMode) {
        adapter = new SongGridAdapter(songs, sortMode);
        gridView.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    /**
     * queryType 0, 1 and 2 select recently played, most played and top rated songs from
     * ActivityTable. Any other value leaves cursor null, so the loop is skipped and the method
     * returns an empty list.
     */
    private ArrayList<Song> querySongs(int queryType) {
        ArrayList<Song> songs = new ArrayList<>();

        PlayerDatabaseHelper dbHelper = new PlayerDatabaseHelper(j(), "media.db", null, 3);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {"Song_Title", "Album", "Artist", "Album_art", "Play_Frequency", "Timemillis",
                "Song_Id", "Album_Id", "Song_Duration"};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        Cursor cursor = null;

        if (queryType == 0) {
            //Query for recently played songs, newest first
            selection = PlayerBroadcastKeys.isActiveKey + " = 1";
            sortOrder = "Timemillis DESC";
            cursor = db.query("ActivityTable", projection, selection, selectionArgs, groupBy, having, sortOrder);
        } else if (queryType == 1) {
            //Query for most played songs with minimum 3 play frequency
            selection = "Play_Frequency> 2";
            sortOrder = "Play_Frequency DESC";
            cursor = db.query("ActivityTable", projection, selection, selectionArgs, groupBy, having, sortOrder);
        } else if (queryType == 2) {
            //Query for rated songs, highest rating first
            selection = "Rating != 0.0";
            sortOrder = "Rating DESC";
            cursor = db.query("ActivityTable", projection, selection, selectionArgs, groupBy, having, sortOrder);
        }

        final ArrayList<Long> idList = new ArrayList<>();

        while (cursor != null && cursor.moveToNext()) {
            Song song = new Song();
            song.title = cursor.getString(0);
            song.album = cursor.getString(1);
            song.artist = cursor.getString(2);
            // An empty art column becomes 'no_album'. Column indexes follow the projection order;
            // columns 4 and 5 are fetched but not copied into the Song.
            if (cursor.getString(3).length() == 0) {
                song.albumArt = "no_album";
            } else {
                song.albumArt = cursor.getString(3);
            }
            song.id = cursor.getLong(6);
            song.albumId = cursor.getString(7);
            song.duration = cursor.getString(8);

            songs.add(song);
        }

        if (cursor != null) {
            cursor.close();
        }

        db.close();

        SQLiteDatabase finaldb = dbHelper.getWritableDatabase();
        for (int i = 0; i < idList.size(); i++) {
            finaldb.delete("ActivityTable", "Song_Id = " + idList.get(i), null);
        }
        finaldb.close();

        return songs;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding here and unbinding in onStop keeps the two calls paired within the fragment's
        // started period.
        Intent intent = new Intent(j(), MusicPlaybackService.class);
        j().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        if(loadTask != null) {
            loadTask.cancel(true);
        }

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // catch lets onPause finish even when no registration happened.
            j().unregisterReceiver(refreshReceiver);
        } catch (IllegalArgumentException e) {}

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the fragment is resumed, a refresh broadcast reloads whichever view the spinner
        // currently shows.
        j().registerReceiver(refreshReceiver, new IntentFilter(PlayerBroadcastKeys.refreshPlayerAction));
    }

    @Override
    public void onStop() {
        super.onStop();
        j().unbindService(serviceConnection);
        // onServiceDisconnected is not called on an ordinary unbind, so the flag is cleared here
        // to stop playSong from using the released interface.
        serviceBound = false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder in the remote interface, so its calls can throw
            // RemoteException, which playSong catches.
            playbackService = RemoteMusicService.Stub.asInterface(service);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads using the spinner's current position, which also builds a new adapter, so
            // the bold title follows the stored current song.
            loadSongs(typeSpinner.getSelectedItemPosition());
        }
    };
}
