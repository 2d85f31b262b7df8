/*
 * Shows the songs of one source picked by the "from" argument: MediaStore queries for album,
 * artist, genre or folder, or the local SQLite database for a custom playlist or a star rating.
 * onCreateView loads the list, starts a background pass that fills in album art for MediaStore
 * songs, sets the header title and count, and attaches the inner adapter. A remote playback
 * service is bound from onStart to onStop, and a refresh broadcast is received from onResume to
 * onPause. Tapping a row saves the list and position to multiprocess preferences and then asks the
 * bound service to play, while the row menu can also add a song to a playlist or delete it.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

/**
 This Fragment is for selected_player_list.xml and displays songs for
 the selected Album, Genre, Artist, Folder or Playlists.
 **/

public class SongListFragment2 extends m implements View.OnClickListener {

    ListView songsListView;
    ArrayAdapter<Song> songAdapter;
    /**
     * One list instance shared by the adapter, the album-art task, playSong and the delete
     * handler; the adapter wraps this same object, so changes made in place show after
     * notifyDataSetChanged.
     */
    ArrayList<Song> songs;
    PlayerDatabaseHelper dbHelper;
    SharedPreferences preferences;
    Typeface typeface;
    /**
     * Set only by the connection callbacks and cleared in onStop; playSong checks it before
     * touching musicService, which stays null until the first connection.
     */
    boolean serviceBound;
    ImageView backButton;

    private RemoteMusicService musicService;
    /**
     * Wraps the binder in the AIDL stub proxy on connect, so calls to the service go through the
     * RemoteMusicService interface.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            musicService = RemoteMusicService.Stub.asInterface(service);
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; musicService keeps its last proxy, so callers must
            // test serviceBound rather than null.
            serviceBound = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.selected_player_list, container, false);

        preferences = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);
        // The delete handler opens its own helper with the same name and version, so both places
        // must change together.
        dbHelper = new PlayerDatabaseHelper(j(), "media.db", null, 3);

        songsListView = (ListView) rootView.findViewById(R.id.lv_songs);
        typeface = Typeface.createFromAsset(j().getAssets(), "RobotoCondensed-Light.ttf");
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);

        TextView layTitleTextView = (TextView) rootView.findViewById(R.id.tv_title);
        LinearLayout parentLayout = (LinearLayout) rootView.findViewById(R.id.ll_parent);
        parentLayout.setOnClickListener(this);
        // The preferences hold color resource ids rather than color values, which is why each one
        // is passed through getColor; blue is the fallback when nothing is saved.
        parentLayout.setBackgroundColor(getResources().getColor(preferences.getInt("theme", R.color.blue_bg)));
        layTitleTextView.setTextColor(j().getResources().getColor(preferences.getInt("secondary_color", R.color.blue_secondary)));

        // checking where the arguments come from: Album, Artists, Folder, Playlists or Genre.
        if (!getArguments().getString("from").equals("playlists")) {
            // Songs from loadSongs carry an albumId but no art path yet; the task below fills
            // albumArt in afterwards.
            songs = loadSongs();
            // getting all albums art path in the background
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Runs off the UI thread and edits the same Song objects the adapter is
                    // already showing; onPostExecute then refreshes the list so the new art paths
                    // are drawn.
                    for (int i = 0; i < songs.size(); i++) {
                        // Ends the loop once j() returns null, since each later query goes through
                        // it.
                        if (j() == null) break;

                        // Looks up the album row for this song's albumId; if there is no row or
                        // the album_art column is null, albumArt becomes an empty string, so it is
                        // never left null after this pass.
                        Cursor cursor = j().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                new String[]{"album_art"}, "_id = '" + songs.get(i).albumId + "'",
                                null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            // Only the first matching row is read.
                            cursor.moveToNext();
                            if (cursor.getString(0) != null) {
                                songs.get(i).albumArt = cursor.getString(0);

                            } else {
                                songs.get(i).albumArt = "";

                            }
                            cursor.close();
                        } else {
                            songs.get(i).albumArt = "";
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // songAdapter is always set by now, because onPostExecute runs on the main
                    // thread and cannot start until onCreateView has returned.
                    songAdapter.notifyDataSetChanged();
                }
            }.execute(null, null, null);

        } else {


            // Custom playlists come from the local table, excluding placeholder rows whose Song_Id
            // is 'none'; these songs get no artist or path, and the adapter shows their album for
            // the playlists source.
            if (getArguments().getString("type").equals("custom")) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = db.query("MyCustomPlaylistTable",
                        new String[]{"Song_Id", "Song_Title", "Album", "Album_art", "Song_Duration"},
                        PlayerBroadcastKeys.playlistIdKey + " = " + getArguments().getString("playlist_id") +
                                " AND Song_Id != 'none'", null, null, null,
                        "Song_Title COLLATE LOCALIZED ASC");
                songs = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Song song = new Song();
                    song.id = cursor.getLong(0);
                    song.title = cursor.getString(1);
                    song.album = cursor.getString(2);
                    song.albumArt = cursor.getString(3);
                    song.duration = cursor.getString(4);
                    songs.add(song);

                }
                cursor.close();
                db.close();
            } else {

                // Any playlist type other than custom is treated as a rating list.
                songs = loadRatedSongs();
            }
        }

        // Album and artist headers come from the first song, so an empty list leaves the layout's
        // default title; the other sources take their title from the arguments.
        if (getArguments().getString("from").equals("album") && songs.size() > 0) {
            String title = songs.get(0).album.trim();
            layTitleTextView.setText("" + title);
        } else if (getArguments().getString("from").equals("artist") && songs.size() > 0) {
            String title = songs.get(0).artist.trim();
            layTitleTextView.setText("" + title);
        } else if (getArguments().getString("from").equals("genre")) {
            layTitleTextView.setText(getArguments().getString("title"));
        } else if (getArguments().getString("from").equals("playlists")) {
            layTitleTextView.setText(getArguments().getString("name"));
        } else if (getArguments().getString("from").equals("folder")) {
            layTitleTextView.setText(getArguments().getString("name"));
        }

        TextView songCount = (TextView) rootView.findViewById(R.id.tv_des);
        // Picks singular only for exactly one, for example "1 Song", while zero gives "0 Songs".
        if (songs.size() == 1) {
            songCount.setText(songs.size() + " Song");
        } else {
            songCount.setText(songs.size() + " Songs");
        }

        //Create adapter and apply songs to it. Set adapter to List view
        songAdapter = new SongAdapter(j(), R.layout.songs_view_cell, songs);
        songsListView.setAdapter(songAdapter);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not already running; the connection
        // callbacks then set musicService and serviceBound.
        Intent serviceIntent = new Intent(j(), MusicPlaybackService.class);
        j().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is active only while the
        // fragment is resumed.
        j().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onClick(View v) {
        // Only the back image has a case; clicks on the parent layout reach this method and do
        // nothing.
        switch (v.getId()) {
            case R.id.iv_back:
                // Removes this fragment from the manager, which returns the view to whatever lies
                // beneath it.
                j().getSupportFragmentManager().beginTransaction().remove(this).commit();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows so the bold current-song marker follows any change made while the fragment
        // was paused.
        songAdapter.notifyDataSetChanged();
        j().registerReceiver(updateReceiver, new IntentFilter(PlayerBroadcastKeys.refreshPlayerAction));
    }

    @Override
    public void onStop() {
        super.onStop();
        // onServiceDisconnected is not called for a normal unbind, so the flag has to be cleared
        // by hand here.
        j().unbindService(serviceConnection);
        serviceBound = false;
    }

    /**
     * Taking user's rate from the arguments, and loading songs from sqlite DB,
     * then returning it as arraylist<Song>
     */
    private ArrayList<Song> loadRatedSongs() {

        // Reads songs whose stored Rating equals the leading digit of the "name" argument; a name
        // starting with "4" queries Rating = 4.0, and a name without a leading 1 to 5 leaves the
        // rate at 0.0.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        double rate = 0.0d;
        if (getArguments().getString("name").startsWith("5")) {
            rate = 5.0d;

        } else if (getArguments().getString("name").startsWith("4")) {
            rate = 4.0d;
        } else if (getArguments().getString("name").startsWith("3")) {
            rate = 3.0d;
        } else if (getArguments().getString("name").startsWith("2")) {
            rate = 2.0d;
        } else if (getArguments().getString("name").startsWith("1")) {
            rate = 1.0d;
        }

        // Results are ordered by title with the device locale's collation, the same order the
        // other sources use.
        Cursor cursor = db.query("ActivityTable",
                new String[]{"Song_Title", "Album", "Artist", "Album_art", "Play_Frequency", "Timemillis",
                        "Song_Id", "Song_Duration", "Media_URI"}, "Rating = " + rate, null, null, null,
                "Song_Title COLLATE LOCALIZED ASC");
        ArrayList<com.brisavex.neonplayer.utils.Song> songs = new ArrayList<>();
        while (cursor.moveToNext()) {
            com.brisavex.neonplayer.utils.Song song = new com.brisavex.neonplayer.utils.Song();
            song.title = cursor.getString(0);
            song.album = cursor.getString(1);
            song.artist = cursor.getString(2);
            // An empty art path is replaced by the "no_album" marker.
            if (cursor.getString(3).length() == 0) {
                song.albumArt = "no_album";
            } else {
                song.albumArt = cursor.getString(3);
            }
            // Indices follow the projection order above: 6 is Song_Id, 7 is Song_Duration and 8 is
            // Media_URI.
            song.id = cursor.getLong(6);
            song.duration = cursor.getString(7);
            song.path = cursor.getString(8);
            songs.add(song);

        }
        cursor.close();
        db.close();
        return songs;
    }

    /**
     * Saves the whole list so the service can play through it, stores the chosen index and song
     * id, and resets the seek position to 0. If the service is not bound yet, only the preferences
     * change and nothing starts playing.
     */
    private void playSong(int index, ArrayList<Song> list) {

        // saving current playlist
        MediaUtils.saveCurrentPlaylist(j(), list);
        // Each value is written by its own edit and apply rather than in one batch.
        MultiprocessPreferences.getReader(j()).edit().putInt("current_song_pos", index).apply();
        MultiprocessPreferences.getReader(j()).edit().putLong("current_song_id", list.get(index).id).apply();
        MultiprocessPreferences.getReader(j()).edit().putLong("current_song_seeked", 0L).apply();
        // Redraws the rows so the bold marker moves to the song just saved as current.
        songAdapter.notifyDataSetChanged();
        if (serviceBound) {
            try {
                musicService.playCurrentSong();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Binds each Song to a songs_view_cell row and wires the row click and the options menu to the
     * fragment's methods.
     */
    private class SongAdapter extends ArrayAdapter<Song> {

        ArrayList<Song> songs;

        public SongAdapter(Context context, int textViewResourceId, ArrayList<Song> songs) {
            super(context, textViewResourceId, songs);
            this.songs = songs;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so every field and listener below is set again on
            // each call rather than only at inflation.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) j().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.songs_view_cell, null);
            }

            TextView songTitleTextView = (TextView) v.findViewById(R.id.tv_title);
            songTitleTextView.setText(songs.get(position).title);
            songTitleTextView.setSelected(true);
            songTitleTextView.requestFocus();

            TextView songAlbumTextView = (TextView) v.findViewById(R.id.tv_album);
            songAlbumTextView.setTextColor(j().getResources().getColor(preferences.getInt("dark_color",
                    R.color.blue_dark_color)));

            // The second line depends on the source: artist for album, genre and folder, and album
            // for artist and playlists.
            if (getArguments().getString("from").equals("album")) {
                songAlbumTextView.setText(songs.get(position).artist);
            } else if (getArguments().getString("from").equals("artist")) {
                songAlbumTextView.setText(songs.get(position).album);
            } else if (getArguments().getString("from").equals("genre")) {
                songAlbumTextView.setText(songs.get(position).artist);
            } else if (getArguments().getString("from").equals("playlists")) {
                songAlbumTextView.setText(songs.get(position).album);
            } else if (getArguments().getString("from").equals("folder")) {
                songAlbumTextView.setText(songs.get(position).artist);
            }

            TextView durationTextView = (TextView) v.findViewById(R.id.tv_duration);
            durationTextView.setText("" + songs.get(position).duration);
            durationTextView.setTextColor(j().getResources().getColor(preferences.getInt("dark_color",
                    R.color.blue_dark_color)));

            // Picasso loads the art file resized to 150 by 150 and center-cropped, showing the
            // blank album drawable while it loads.
            ImageView songThumbImageView = (ImageView) v.findViewById(R.id.iv_album_art);

            // setting button_bg
            songThumbImageView.setBackgroundResource(preferences.getInt("button_bg", R.drawable.button_bg_blue));

            // loading the album art thumbnail
            Picasso.with(j())
                    .load(new File(songs.get(position).albumArt))
                    .placeholder(R.drawable.album_art_blank)
                    .resize(150, 150)
                    .centerCrop()
                    .into(songThumbImageView);

            // Compares against the current_song_id saved by playSong, with 0 as the default; both
            // branches set a typeface because a recycled row may still be bold.
            if (songs.get(position).id ==
                    MultiprocessPreferences.getReader(j()).getLong("current_song_id", 0L)) {
                songTitleTextView.setTypeface(null, Typeface.BOLD);
            } else {
                songTitleTextView.setTypeface(typeface);
            }

            ImageView options = (ImageView) v.findViewById(R.id.iv_options);
            // A new menu listener is attached on every bind so that position refers to this row.
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(j(), v);
                    MenuInflater menuInflater = popup.getMenuInflater();
                    menuInflater.inflate(R.menu.popup, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            switch (id) {
                                case R.id.action1:
                                    playSong(position, songs);
                                    break;
                                case R.id.action2:
                                    // The dialog receives the song's id, title, album, art path
                                    // and duration as arguments.
                                    AddToPlaylistDialog addToPlaylistDialog = new AddToPlaylistDialog();
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("song_id", songs.get(position).id);
                                    bundle.putString("song_title", songs.get(position).title);
                                    bundle.putString("album", songs.get(position).album);
                                    bundle.putString("album_art", songs.get(position).albumArt);
                                    bundle.putString("duration", songs.get(position).duration);
                                    addToPlaylistDialog.setArguments(bundle);
                                    addToPlaylistDialog.show(j().getSupportFragmentManager(), "add_to_playlist");
                                    break;

                                case R.id.action4:

                                    // Deleting the song that is currently playing is refused with
                                    // a toast.
                                    if (MultiprocessPreferences.getReader(j()).
                                            getLong("current_song_id", 0L) != songs.get(position).id) {

                                        new AlertDialog.Builder(j())
                                                .setTitle(R.string.app_name)
                                                .setMessage("Are you sure you want to delete \n'" + songs.get(position).title + "'")

                                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {


                                                        // Deletes the MediaStore row by id, then the song's
                                                        // rows in the activity, current-playlist and
                                                        // custom-playlist tables, then updates the stored
                                                        // current position, and only then drops it from the
                                                        // list.
                                                        Uri toDelete = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                                        j().getContentResolver().delete(toDelete, MediaStore.Audio.Media._ID + " = " +
                                                                songs.get(position).id, null);


                                                        SQLiteDatabase db = new PlayerDatabaseHelper(j(), "media.db", null, 3).getWritableDatabase();
                                                        db.delete("ActivityTable", "Song_Id = " + songs.get(position).id, null);
                                                        db.delete("CurrentPlaylistTable", "Song_Id = " + songs.get(position).id, null);
                                                        db.delete("MyCustomPlaylistTable", "Song_Id = " + songs.get(position).id, null);
                                                        db.close();
                                                        MediaUtils.updateCurrentSongPos(j());
                                                        // position was captured when the row was bound;
                                                        // removing it shifts later items down by one and the
                                                        // list is redrawn.
                                                        songs.remove(position);
                                                        notifyDataSetChanged();
                                                    }
                                                })
                                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .show();


                                    } else {
                                        Toast.makeText(j(), "Please select another song first to delete", Toast.LENGTH_LONG).show();
                                    }


                                    break;


                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
            // Tapping anywhere on the row plays from this position using the whole shown list.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSong(position, songs);
                }
            });
            return v;
        }
    }

    /**
     * Reloads the list view when the refresh broadcast is received
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Redraws rows without reloading, which updates the bold marker when playback moves to
        // another song.
        @Override
        public void onReceive(Context context, Intent myIntent) {
            songAdapter.notifyDataSetChanged();
        }
    };

    // Loads the songs of the selected source from the MediaStore
    private ArrayList<Song> loadSongs() {

        String albumId, artistId;
        // Every branch starts with is_music != 0; album gives is_music != 0 AND album_id = '1234'
        // and artist gives artist_id instead.
        String where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND ";
        String[] whereArgs = null;

        // is song's come from album,  where = is_music != 0 AND album_id = '1234'
        if (getArguments().getString("from").equals("album")) {
            albumId = getArguments().getString("album_id");
            where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " +
                    MediaStore.Audio.Media.ALBUM_ID + " = " + "'" + albumId + "'";
        } else if (getArguments().getString("from").equals("artist")) {  // is song's come from artist, where = is_music != 0 AND artist_id = '1234'
            artistId = getArguments().getString("artist_id");
            where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " +
                    MediaStore.Audio.Media.ARTIST_ID + " = " + "'" + artistId + "'";
        } else if (getArguments().getString("from").equals("genre")) {
            artistId = getArguments().getString("artist_id");
            where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " +
                    MediaStore.Audio.Media.ARTIST_ID + " = " + "'" + artistId + "'";
        } else if (getArguments().getString("from").equals("folder")) {
            // the folder path is bound as an argument so quotes in it don't break the query
            where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " +
                    MediaStore.Audio.Media.DATA + " like ?";
            // The LIKE pattern %key% also matches files in subfolders and in any path that
            // contains key; the parent check in the loop keeps only files whose parent folder
            // equals key exactly.
            whereArgs = new String[]{"%" + getArguments().getString("key") + "%"};
        }

        // Values are read by position, so the order of this array must match the indices used in
        // the loop.
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,  /*Title*/
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION, /*Duration*/
        };

        ArrayList<Song> songs = new ArrayList<>();
        Cursor mediaCursor = null;
        try {
            // Getting cursor from system.
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Genre songs come from that genre's members URI with no selection, so the where
            // string built above is not passed for this source.
            if (getArguments().getString("from").equals("genre")) {
                mediaCursor = j().getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external",
                        getArguments().getLong("genre_id")), projection, null, null,
                        MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");
            } else {
                mediaCursor = j().getContentResolver().query(uri, projection, where, whereArgs,
                        MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");
            }
            // A null cursor yields an empty list.
            if (mediaCursor != null) {
                while (mediaCursor.moveToNext()) {
                    Song song = new Song();

                    // getting songs data from Cursor
                    song.id = mediaCursor.getLong(0);
                    song.title = mediaCursor.getString(1);
                    song.albumId = mediaCursor.getString(2);
                    song.album = mediaCursor.getString(3);
                    song.artistId = mediaCursor.getString(4);
                    song.artist = mediaCursor.getString(5);
                    song.path = mediaCursor.getString(6);
                    // MediaStore gives the duration in milliseconds, and MediaUtils.formatDuration
                    // turns it into the text shown in each row.
                    song.duration = MediaUtils.formatDuration(mediaCursor.getLong(8));


                    // adding songs to list
                    if (getArguments().getString("from").equals("folder")) {
                        File checkedSongFile = new File(mediaCursor.getString(6));
                        // For example, with key /music/rock a file in /music/rock/live matches the
                        // LIKE but has parent /music/rock/live, so it is skipped.
                        if (checkedSongFile.getParent().equals(getArguments().getString("key"))) {
                            songs.add(song);
                        }
                    } else {
                        songs.add(song);

                    }


                }

            }
            // The finally block closes the cursor on this return as well as after an exception.
            return songs;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }


        // Reached only after an exception, returning whatever songs were added before it was
        // thrown.
        return songs;
    }
}
