/*
 * Lists every song from MediaUtils.getAllSongs and lets the user play, shuffle, delete or add
 * songs to a playlist, using a bound playback service. Playback runs through shared state.
 * Choosing a song saves the list as the current playlist and writes the position, id and seek
 * offset to MultiprocessPreferences. It then asks the service, over its remote interface, to play
 * the current song. The adapter bolds the row whose id equals "current_song_id", and a receiver
 * registered between onResume and onPause redraws the list when the player broadcasts a refresh.
 * An AsyncTask fills in album art paths after the list is shown.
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
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brisavex.neonplayer.utils.MediaUtils;
import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.MusicPlaybackService;
import com.brisavex.neonplayer.utils.PlayerBroadcastKeys;
import com.brisavex.neonplayer.utils.PlayerDatabaseHelper;
import com.brisavex.neonplayer.utils.Song;
import com.player.remoteservice.RemoteMusicService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class SongsFragment extends android.support.v4.a.m implements View.OnClickListener {

    ListView songsListView;
    ArrayList<Song> songs;
    Typeface typeface;
    ArrayAdapter<Song> adapter;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. While it is
     * false, play requests still write the preferences but skip the service call.
     */
    boolean bound;
    SharedPreferences preferences;
    /**
     * A new loader is made in each onCreateView and cancelled in onPause.
     */
    SongsFragment.AlbumArtLoader task;
    /**
     * Only valid to call while bound is true.
     */
    private RemoteMusicService playbackService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stub.asInterface wraps the binder, so the same calls work whether the service runs
            // in this process or in another.
            playbackService = RemoteMusicService.Stub.asInterface(service);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    /**
     * Keeps a reference to the same list given to super, so removing from songs changes what the
     * ArrayAdapter shows.
     */
    private class SongAdapter extends ArrayAdapter<Song> {

        ArrayList<Song> songs;

        public SongAdapter(Context context, int textViewResourceId, ArrayList<Song> songs) {
            super(context, textViewResourceId, songs);
            this.songs = songs;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so a layout is inflated only when no spare view is given. Every
            // field below is set again so nothing from an earlier song remains.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) j().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.songs_view_cell, parent, false);
            }

            TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            tv_title.setText(songs.get(position).title);
            // Read from the multiprocess store on every bind, so the bold row follows whichever
            // code last wrote current_song_id.
            if (songs.get(position).id == MultiprocessPreferences.getReader(j())
                    .getLong("current_song_id", 0L)) {
                tv_title.setTypeface(null, Typeface.BOLD);
            } else {
                tv_title.setTypeface(typeface);
            }

            TextView tv_album = (TextView) convertView.findViewById(R.id.tv_album);
            tv_album.setText(songs.get(position).album);
            tv_album.setTextColor(j().getResources().getColor(preferences.getInt("dark_color", R.color.blue_dark_color)));

            TextView tv_duration = (TextView) convertView.findViewById(R.id.tv_duration);
            tv_duration.setText("" + songs.get(position).duration);
            tv_duration.setTextColor(j().getResources().getColor(preferences.getInt("dark_color", R.color.blue_dark_color)));

            ImageView iv_albumArt = (ImageView) convertView.findViewById(R.id.iv_album_art);
            iv_albumArt.setBackgroundResource(preferences.getInt("button_bg", R.drawable.button_bg_blue));
            // albumArt is filled in later by AlbumArtLoader. The placeholder shows while Picasso
            // loads, and the 150 by 150 centre crop keeps thumbnails small.
            Picasso.with(j()).load(new File(songs.get(position).albumArt))
                    .placeholder(R.drawable.album_art_blank)
                    .resize(150, 150)
                    .centerCrop()
                    .into(iv_albumArt);

            ImageView iv_options = (ImageView) convertView.findViewById(R.id.iv_options);
            // A new listener is made on each bind and captures this row's position, so the menu
            // acts on the song shown in that row.
            iv_options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(j(), view);
                    popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // action1 plays the song, action2 opens the add-to-playlist dialog,
                            // and action4 deletes the song after confirmation.
                            switch (item.getItemId()) {
                                case R.id.action1:
                                    playSongAt(position, songs);
                                    break;
                                case R.id.action2:
                                    AddToPlaylistDialog addToPlaylistDialog = new AddToPlaylistDialog();
                                    Bundle args = new Bundle();
                                    // The dialog receives the song's fields as separate arguments
                                    // rather than the Song object.
                                    args.putLong("song_id", songs.get(position).id);
                                    args.putString("song_title", songs.get(position).title);
                                    args.putString("album", songs.get(position).album);
                                    args.putString("album_art", songs.get(position).albumArt);
                                    args.putString("duration", songs.get(position).duration);
                                    addToPlaylistDialog.setArguments(args);
                                    addToPlaylistDialog.show(j().getSupportFragmentManager(), "add_to_playlist");
                                    break;
                                case R.id.action4:
                                    // Deleting the song marked as current is refused with a toast,
                                    // so this path never removes the song that current_song_id
                                    // names.
                                    if (MultiprocessPreferences.getReader(j()).getLong(
                                            "current_song_id", 0L) != songs.get(position).id) {
                                        new AlertDialog.Builder(j())
                                                .setTitle(R.string.app_name)
                                                .setMessage("Are you sure you want to delete \n'" + songs.get(position).title + "'")
                                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                                        // The MediaStore row goes first, then the song's
                                                        // rows in three tables of media.db.
                                                        // updateCurrentSongPos runs only after the playlist
                                                        // table rows are gone, and the in-memory list is
                                                        // changed last.
                                                        j()
                                                                .getContentResolver()
                                                                .delete(musicUri, MediaStore.Audio.Media._ID + " = " + songs.get(position).id, null);

                                                        SQLiteDatabase database = new PlayerDatabaseHelper(
                                                                j(), "media.db", null, 3)
                                                                .getWritableDatabase();
                                                        database.delete("ActivityTable",
                                                                "Song_Id = " + songs.get(position).id, null);
                                                        database.delete("CurrentPlaylistTable",
                                                                "Song_Id = " + songs.get(position).id, null);
                                                        database.delete("MyCustomPlaylistTable",
                                                                "Song_Id = " + songs.get(position).id, null);
                                                        database.close();
                                                        MediaUtils.updateCurrentSongPos(j());
                                                        // Removing by index shifts later songs up one place;
                                                        // notifyDataSetChanged rebinds the rows so their
                                                        // captured positions match again.
                                                        songs.remove(position);
                                                        notifyDataSetChanged();
                                                    }
                                                })
                                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {

                                                    }
                                                })
                                                .show();
                                    } else {
                                        Toast.makeText(j(), "Please select another song first to delete", Toast.LENGTH_LONG).show();
                                    }
                                    break;
                            }
                            // Returning true marks every menu click as handled, including ids with
                            // no case.
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playSongAt(position, songs);
                }
            });

            return convertView;
        }

    }

    /**
     * playCurrentSong takes no arguments, so the playlist, position, id and a seek offset of 0
     * (start from the beginning) are all written before it is called. The adapter refresh moves
     * the bold mark to the new song at once.
     */
    private void playSongAt(int position, ArrayList<Song> songs) {
        MediaUtils.saveCurrentPlaylist(j(), songs);
        MultiprocessPreferences.getReader(j()).edit().putInt("current_song_pos", position).apply();
        MultiprocessPreferences.getReader(j()).edit().putLong("current_song_id", songs.get(position).id).apply();
        MultiprocessPreferences.getReader(j()).edit().putLong("current_song_seeked", 0L).apply();
        adapter.notifyDataSetChanged();
        // When not bound nothing plays now, but the saved state already names the chosen song.
        if (bound) {
            try {
                playbackService.playCurrentSong();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up each song's album art path in MediaStore on a background thread and stores it on
     * the Song. The copied list holds the same Song objects the adapter shows, so onPostExecute
     * only needs to redraw.
     */
    private class AlbumArtLoader extends AsyncTask<Void, Void, Void> {
        // the songs as they are when the loader is made: the list itself may change while it runs
        private final ArrayList<Song> songs = new ArrayList<>(SongsFragment.this.songs);

        @Override
        protected Void doInBackground(Void... params) {

            for (int i = 0; i < songs.size(); i++) {
                Cursor cursor = j().getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Albums.ALBUM_ART},
                        MediaStore.Audio.Albums._ID + " = '" + songs.get(i).albumId + "'",
                        null,
                        null);
                // A null cursor, no matching album or a null ALBUM_ART value all leave albumArt as
                // the empty string.
                if (cursor == null) {
                    songs.get(i).albumArt = "";
                } else if (cursor.getCount() > 0) {
                    // Only the first matching row is used.
                    cursor.moveToNext();
                    if (cursor.getString(0) != null) {
                        songs.get(i).albumArt = cursor.getString(0);
                    } else {
                        songs.get(i).albumArt = "";
                    }
                    cursor.close();
                } else {
                    cursor.close();
                    songs.get(i).albumArt = "";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once every song is done; AsyncTask skips it after cancel.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.songs_view, container, false);

        preferences = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);

        songsListView = (ListView) view.findViewById(R.id.lv_songs);

        // Loaded each time the view is made; used for every row except the current song.
        typeface = Typeface.createFromAsset(
                j().getAssets(),
                "RobotoCondensed-Light.ttf");

        // The shuffle handler calls the same method with true.
        songs = MediaUtils.getAllSongs(j(), false);

        // Calling LibraryFragment's setCountText method
        LibraryFragment libraryFragment = (LibraryFragment) j().getSupportFragmentManager().findFragmentByTag("my_library");
        // The count is set only when a fragment with tag "my_library" is found. Sizes below 2 take
        // the singular: 1 gives "1 Song", 5 gives "5 Songs".
        if (libraryFragment != null) {
            if (songs.size() < 2) {
                libraryFragment.setCountText(songs.size() + " Song");
            } else {
                libraryFragment.setCountText(songs.size() + " Songs");
            }
        }

        adapter = new SongAdapter(j(), R.layout.songs_view_cell, songs);
        songsListView.setAdapter(adapter);

        FrameLayout fl_shuffle = (FrameLayout) view.findViewById(R.id.fl_shuffle);
        fl_shuffle.setOnClickListener(this);
        fl_shuffle.setBackgroundResource(preferences.getInt("button_bg", R.drawable.button_bg_blue));

        // A fresh task is needed each time, because an AsyncTask can be executed only once.
        task = new SongsFragment.AlbumArtLoader();
        task.execute();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running. onStop unbinds, so each bind
        // is paired with one unbind.
        Intent i = new Intent(j(), MusicPlaybackService.class);
        j().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Refreshes the song list when the player broadcasts an update
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws the rows; the song list itself is not reloaded.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on return because broadcasts sent while paused were not received.
        adapter.notifyDataSetChanged();
        j().registerReceiver(receiver, new IntentFilter(PlayerBroadcastKeys.refreshPlayerAction));
    }

    @Override
    public void onPause() {
        j().unregisterReceiver(receiver);
        // cancel(true) keeps onPostExecute from running for this loader.
        task.cancel(true);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        j().unbindService(serviceConnection);
        // Reset by hand because unbindService does not call onServiceDisconnected.
        bound = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_shuffle:
                // This local list shadows the field, so the songs shown stay as they are. The list
                // is saved as the current playlist even when empty, and playback starts from
                // position 0 only when it has at least one song.
                ArrayList<Song> songs = MediaUtils.getAllSongs(j(), true);
                MediaUtils.saveCurrentPlaylist(j(), songs);
                if (songs.size() > 0) {
                    MultiprocessPreferences.getReader(j()).edit().putInt("current_song_pos", 0).apply();
                    MultiprocessPreferences.getReader(j()).edit().putLong("current_song_id", songs.get(0).id).apply();
                    MultiprocessPreferences.getReader(j()).edit().putLong("current_song_seeked", 0L).apply();
                    if (bound) {
                        try {
                            playbackService.playCurrentSong();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }
}
