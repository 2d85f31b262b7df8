/*
 * Lets the user add one song to a stored playlist, either by picking an existing playlist from a
 * list or by naming a new one in a text field. Playlists live in MyCustomPlaylistTable in
 * media.db. Each playlist has a header row whose Song_Id is 'none', and each member song is a
 * further row with the same playlist name and id. onCreateView reads the header rows into two
 * parallel lists that the item-click handler indexes by position, while onClick writes a new
 * header row plus the song row. The song's fields come from the argument bundle keys song_id,
 * song_title, album, album_art and duration.
 */
package com.brisavex.neonplayer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.a.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brisavex.neonplayer.utils.PlayerBroadcastKeys;
import com.brisavex.neonplayer.utils.PlayerDatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class AddToPlaylistDialog extends l implements View.OnClickListener {

    EditText playlistNameInput;
    ListView playlistListView;

    /**
     * Created in onCreateView and reused by both click handlers, so neither handler can run before
     * the view has been built.
     */
    PlayerDatabaseHelper dbHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A transparent window background and no title leave only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.add_to_playlist, container);

        Button createPlaylist = (Button) view.findViewById(R.id.bt_add_playlist);
        createPlaylist.setOnClickListener(this);

        playlistNameInput = (EditText) view.findViewById(R.id.ed_new_pl_name);

        // Opens media.db at schema version 3, the same name and version that SongListFragment uses
        // for its own queries.
        dbHelper = new PlayerDatabaseHelper(j(), "media.db", null, 3);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {PlayerBroadcastKeys.playlistNameKey, PlayerBroadcastKeys.playlistIdKey};
        // Only header rows carry Song_Id 'none', so each playlist is listed once rather than once
        // per member song.
        String selection = "Song_Id = 'none'";
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        Cursor cursor = db.query("MyCustomPlaylistTable", projection, selection, selectionArgs, groupBy, having, sortOrder);
        ArrayList<String> playlistNameList = new ArrayList<>();
        ArrayList<String> playlistIdList = new ArrayList<>();
        // Names and ids are added in the same order, so index i of both lists describes the same
        // playlist; the item click depends on this pairing.
        while (cursor.moveToNext()) {
            playlistNameList.add(cursor.getString(0));
            playlistIdList.add(cursor.getString(1));
        }

        cursor.close();
        db.close();

        TextView existingPlaylistText = (TextView) view.findViewById(R.id.tv_existing_pl);
        // With no playlists the 'existing' heading is hidden and the list stays empty, which
        // leaves only the create field and button.
        if (playlistNameList.size() == 0) {
            existingPlaylistText.setVisibility(View.GONE);
        }

        playlistListView = (ListView) view.findViewById(R.id.lv_playlists);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(j(), android.R.layout.simple_list_item_1, playlistNameList);
        playlistListView.setAdapter(adapter);
        playlistListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String[] projection = {PlayerBroadcastKeys.playlistNameKey};
                // Looks for a row that pairs the clicked playlist's id with this song's id; any
                // match means the song is already a member.
                String selection = PlayerBroadcastKeys.playlistIdKey + " = " + playlistIdList.get(position) + " AND Song_Id = " + getArguments().getLong("song_id");
                String[] selectionArgs = null;
                String groupBy = null;
                String having = null;
                String sortOrder = null;
                Cursor cursor = db.query("MyCustomPlaylistTable", projection, selection, selectionArgs, groupBy, having, sortOrder);

                // No match was found, so a member row is inserted with the name and id taken from
                // the parallel lists at the clicked position and the song fields taken from the
                // arguments.
                if (cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put(PlayerBroadcastKeys.playlistNameKey, playlistNameList.get(position));
                    values.put("Song_Id", getArguments().getLong("song_id"));
                    values.put("Song_Title", getArguments().getString("song_title"));
                    values.put("Album", getArguments().getString("album"));
                    values.put("Album_art", getArguments().getString("album_art"));
                    values.put("Song_Duration", getArguments().getString("duration"));
                    values.put(PlayerBroadcastKeys.playlistIdKey, playlistIdList.get(position));
                    db.insert("MyCustomPlaylistTable", null, values);
                    db.close();

                    Toast.makeText(j(), "Added to '" + playlistNameList.get(position) + "'", Toast.LENGTH_SHORT).show();

                    // The dialog closes only after an insert; on the duplicate branch it stays
                    // open so the user can pick another playlist.
                    dismiss();
                } else {
                    Toast.makeText(j(), "Already added to '" + playlistNameList.get(position)+ "'", Toast.LENGTH_SHORT).show();
                }

                cursor.close();
                db.close();
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add_playlist:
                // Blank or whitespace-only names are rejected. The name is trimmed everywhere it
                // is used, so ' Rock ' is both stored and matched as 'Rock'.
                if (playlistNameInput.getText().toString().trim().length() == 0) {
                    Toast.makeText(j(), "Please enter playlist.", Toast.LENGTH_SHORT).show();
                } else {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    String[] projectionPlaylist = {PlayerBroadcastKeys.playlistNameKey};
                    // Matches any row with this name, whether a header or a member row, so a name
                    // already used by any playlist blocks creation.
                    String selectionPlaylist = PlayerBroadcastKeys.playlistNameKey + " = ?";
                    String[] selectionArgsPlaylist = {playlistNameInput.getText().toString().trim()};
                    String groupByPlaylist = null;
                    String havingPlaylist = null;
                    String sortOrderPlaylist = null;
                    Cursor cursor = db.query("MyCustomPlaylistTable",
                            projectionPlaylist,
                            selectionPlaylist,
                            selectionArgsPlaylist,
                            groupByPlaylist,
                            havingPlaylist,
                            sortOrderPlaylist);

                    if (cursor.getCount() == 0) {
                        // The new playlist id is the current time in milliseconds. Both the header
                        // row and the first song row use it, which places both in the same
                        // playlist.
                        long playlistId = Calendar.getInstance().getTimeInMillis();
                        //Added playlist
                        ContentValues values = new ContentValues();
                        values.put(PlayerBroadcastKeys.playlistNameKey, playlistNameInput.getText().toString().trim());
                        // Song_Id 'none' marks this as the header row that onCreateView lists.
                        values.put("Song_Id", "none");
                        values.put(PlayerBroadcastKeys.playlistIdKey, playlistId);
                        db.insert("MyCustomPlaylistTable", null, values);

                        //Added song
                        ContentValues songValues = new ContentValues();
                        songValues.put(PlayerBroadcastKeys.playlistNameKey, playlistNameInput.getText().toString().trim());
                        songValues.put("Song_Id", getArguments().getLong("song_id"));
                        songValues.put("Song_Title", getArguments().getString("song_title"));
                        songValues.put("Album", getArguments().getString("album"));
                        songValues.put("Album_art", getArguments().getString("album_art"));
                        songValues.put("Song_Duration", getArguments().getString("duration"));
                        songValues.put(PlayerBroadcastKeys.playlistIdKey, playlistId);
                        db.insert("MyCustomPlaylistTable", null, songValues);
                        db.close();

                        Toast.makeText(j(), "Added to '" + playlistNameInput.getText().toString().trim() + "'", Toast.LENGTH_SHORT).show();
                        dismiss();
                    } else {
                        Toast.makeText(j(), "Playlist already exists.", Toast.LENGTH_SHORT).show();
                    }

                    cursor.close();
                    db.close();
                }
                break;
            default:
                break;
        }
    }
}
