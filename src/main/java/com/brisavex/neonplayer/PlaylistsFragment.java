/*
 * Lists playlists in a grid. Auto playlists are built from song ratings in ActivityTable, one per
 * star value that has songs, from 5 down to 1. User playlists come from MyCustomPlaylistTable.
 * onCreateView builds the full playlists list once, and showPlaylists binds the grid to it or to a
 * filtered copy chosen by the spinner. Each cell opens its playlist in SongListFragment2, or
 * deletes it from the overflow menu: user playlists lose their rows, and auto playlists have their
 * songs' ratings reset to 0. statusText appears when the shown list is empty.
 */
package com.brisavex.neonplayer;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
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

import com.brisavex.neonplayer.utils.PlayerBroadcastKeys;
import com.brisavex.neonplayer.utils.PlayerDatabaseHelper;
import com.brisavex.neonplayer.utils.Song;

import java.util.ArrayList;

public class PlaylistsFragment extends android.support.v4.a.m {

	SharedPreferences preferences;

	// ── Inner data containers ──────────────────────────────────────────────

	private class PlaylistItem {
		/**
		 * For auto playlists the title is "N Star" or "N Stars", whose first digit the delete
		 * action reads back as the rating, and songs is filled. For user playlists custom is true,
		 * playlistKey holds the id and songs stays empty.
		 */
		String title;
		String countLabel;
		String playlistKey;          // custom playlist id
		boolean custom = false;
		ArrayList<Song> songs = new ArrayList<Song>();
	}

	// ── Fields ─────────────────────────────────────────────────────────────

	Spinner spinner;
	GridView grid;
	ArrayList<PlaylistItem> playlists;
	Typeface typeface;
	PlayerDatabaseHelper dbHelper;
	TextView statusText;

	public PlaylistsFragment() {
	}

	// ── Build a rating-based playlist ─────────────────────────────────────
	private void addRatingPlaylist(double rating) {

		// Matches rows whose Rating equals the value exactly, sorted by title. Nothing is added
		// when no row matches, so empty star values get no cell. For example, three rows rated 4
		// give the title "4 Stars" and the label "3 Songs".
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("ActivityTable",
				new String[] { "Song_Title", "Album", "Artist", "Album_art",
						"Play_Frequency", "Timemillis", "Song_Id" },
				"Rating = " + rating, null, null, null,
				"Song_Title COLLATE LOCALIZED ASC");

		if (cursor.getCount() > 0) {
			PlaylistItem pi = new PlaylistItem();

			if (rating == 1.0)       pi.title = "1 Star";
			else if (rating == 2.0)  pi.title = "2 Stars";
			else if (rating == 3.0)  pi.title = "3 Stars";
			else if (rating == 4.0)  pi.title = "4 Stars";
			else if (rating == 5.0)  pi.title = "5 Stars";

			pi.countLabel = (cursor.getCount() == 1)
					? "1 Song"
					: cursor.getCount() + " Songs";

			while (cursor.moveToNext()) {
				Song song = new Song();
				song.title = cursor.getString(0);
				song.album = cursor.getString(1);
				song.artist = cursor.getString(2);
				// An empty album art path is stored as the marker "no_album".
				if (cursor.getString(3).length() == 0)
					song.albumArt = "no_album";
				else
					song.albumArt = cursor.getString(3);
				song.id = cursor.getLong(6);
				pi.songs.add(song);
			}
			playlists.add(pi);
		}
		cursor.close();
		db.close();
	}

	// ── PlaylistAdapter ────────────────────────────────────────────────────

	private class PlaylistAdapter extends BaseAdapter {

		/**
		 * Holds the list it is given rather than a copy, so removals made during a delete also
		 * change the caller's list.
		 */
		ArrayList<PlaylistItem> items;

		public PlaylistAdapter(ArrayList<PlaylistItem> items) {
			this.items = items;
		}

		public int getCount() { return items.size(); }
		public Object getItem(int arg0) { return null; }
		public long getItemId(int position) { return 0; }

		public View getView(final int position, View convertView, ViewGroup parent) {

			// Views are recycled, so the text and every listener are set again on each call, each
			// capturing the current position.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)
						j().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.playlist_cell, parent, false);
			}

			TextView title = (TextView) convertView.findViewById(R.id.tv_album);
			title.setText(items.get(position).title);
			title.setTypeface(typeface);

			TextView count = (TextView) convertView.findViewById(R.id.tv_no_songs);
			count.setText(items.get(position).countLabel);
			count.setTypeface(typeface);

			ImageView mOverflow = (ImageView) convertView.findViewById(R.id.iv_options);

			//Overflow pop-up menu
			mOverflow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					PopupMenu popupMenu = new PopupMenu(j(), v);
					popupMenu.getMenuInflater().inflate(R.menu.popup_del, popupMenu.getMenu());
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {

							switch (item.getItemId()) {

							case R.id.action1:

								new AlertDialog.Builder(j())
										.setTitle(R.string.app_name)
										.setMessage("Are you sure you want to delete \n'" + items.get(position).title + "'")
										.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {

												SQLiteDatabase db = dbHelper.getWritableDatabase();
												// A user playlist is removed by deleting every row
												// that has its playlist id, the header row and the
												// song rows alike.
												if (items.get(position).custom) {
													db.delete("MyCustomPlaylistTable",
															PlayerBroadcastKeys.playlistIdKey + " = " + "'" + items.get(position).playlistKey + "'", null);
												} else {
													// Auto playlists have no id. The rating is read from
													// the title's first character, so "5 Stars" gives 5,
													// and every song with that rating is reset to 0,
													// which empties the playlist.
													double ratingVal = 0;
													if (items.get(position).title.startsWith("5"))
														ratingVal = 5;
													else if (items.get(position).title.startsWith("4"))
														ratingVal = 4;
													else if (items.get(position).title.startsWith("3"))
														ratingVal = 3;
													else if (items.get(position).title.startsWith("2"))
														ratingVal = 2;
													else if (items.get(position).title.startsWith("1"))
														ratingVal = 1;

													ContentValues values = new ContentValues();
													values.put("Rating", 0.0);
													db.update("ActivityTable", values, "Rating = " + ratingVal, null);
												}
												db.close();
												// items.remove returns the removed entry, which is
												// then removed from playlists. When items is
												// playlists itself, the second remove finds nothing,
												// so the full list and any filtered list stay in
												// step.
												playlists.remove(items.remove(position));
												notifyDataSetChanged();
												if (items.size() == 0) {
													statusText.setVisibility(View.VISIBLE);
												}
											}

										}).setNegativeButton("No", new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) { }

										}).show();
								break;
							}
							return true;
						}
					});
					popupMenu.show();
				}
			});

			// Apply theme
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.ll_cell);
			layout.setBackgroundResource(preferences.getInt("button_bg",
					R.drawable.button_bg_blue));

			// The arguments tell SongListFragment2 which playlist to load: "custom" with the
			// playlist id, or "default", where only the name identifies the star playlist.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Pass arguments to SongListFragment2
					SongListFragment2 frag = new SongListFragment2();
					Bundle args = new Bundle();
					args.putString("name", items.get(position).title);
					args.putString("from", "playlists");
					if (items.get(position).custom) {
						args.putString("type", "custom");
						args.putString("playlist_id", items.get(position).playlistKey);
					} else {
						args.putString("type", "default");
					}
					frag.setArguments(args);

					j().getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_frame1, frag, "selected_playlist")
							.commit();
				}
			});

			return convertView;
		}
	}

	// ── onCreateView ───────────────────────────────────────────────────────
	@Override
	public View onCreateView(final LayoutInflater inf, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inf.inflate(R.layout.my_playlists, container, false);

		dbHelper = new PlayerDatabaseHelper(j(), "media.db", null, 3);
		preferences = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);
		typeface = Typeface.createFromAsset(j().getAssets(), "RobotoCondensed-Light.ttf");

		LinearLayout llParent = (LinearLayout) root.findViewById(R.id.ll_parent);
		FrameLayout headerBar = (FrameLayout) root.findViewById(R.id.fl_header_bar);
		View v1 = root.findViewById(R.id.v_v1);

		ArrayList<String> spin_info = new ArrayList<String>();
		spin_info.add("All Playlists");
		spin_info.add("Auto Playlists");
		spin_info.add("User Playlists");

		spinner = (Spinner) root.findViewById(R.id.sp_type);

		ArrayAdapter<String> spinnerAdapter =
				new ArrayAdapter<String>(j(), R.layout.spinner_text, spin_info);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		// The spinner reports its initial selection only after layout, by which time playlists and
		// statusText below are set. Position 0 then rebinds the grid to all playlists.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// All Playlists, Auto Playlists (the ratings) or User Playlists
				ArrayList<PlaylistItem> shown = new ArrayList<PlaylistItem>();
				for (PlaylistItem pi : playlists) {
					// Position 0 keeps every entry. Otherwise an entry is kept when its custom
					// flag matches (position == 2), so position 1 keeps the rating playlists and
					// position 2 keeps the user ones.
					if (position == 0 || pi.custom == (position == 2))
						shown.add(pi);
				}
				showPlaylists(shown);
				statusText.setVisibility(shown.size() == 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Theme values are color resource ids and are resolved through getColor.
		llParent.setBackgroundColor(getResources().getColor(preferences.getInt("theme", R.color.blue_bg)));
		headerBar.setBackgroundColor(getResources().getColor(preferences.getInt("dark_color", R.color.blue_dark_color)));
		v1.setBackgroundColor(getResources().getColor(preferences.getInt("secondary_color", R.color.blue_secondary)));

		grid = (GridView) root.findViewById(R.id.gv_playlists);
		playlists = new ArrayList<PlaylistItem>();

		// Build rating-based playlists
		addRatingPlaylist(5);
		addRatingPlaylist(4);
		addRatingPlaylist(3);
		addRatingPlaylist(2);
		addRatingPlaylist(1);

		// Build custom playlists
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Each user playlist has one header row with Song_Id 'none' that carries its id and name.
		// Its songs are further rows with the same id.
		Cursor cursor = db.query("MyCustomPlaylistTable",
				new String[] { PlayerBroadcastKeys.playlistIdKey, PlayerBroadcastKeys.playlistNameKey },
				"Song_Id = 'none'", null, null, null, null);

		while (cursor.moveToNext()) {
			PlaylistItem pi = new PlaylistItem();
			pi.custom = true;
			pi.playlistKey = cursor.getString(0);
			pi.title = cursor.getString(1);

			Cursor countCursor = db.query("MyCustomPlaylistTable",
					new String[] { PlayerBroadcastKeys.playlistIdKey },
					PlayerBroadcastKeys.playlistIdKey + " = " + "'" + cursor.getString(0) + "'" + " AND Song_Id != 'none'",
					null, null, null, null);

			// Counts the song rows of this playlist. Counts of 0 and 1 take the singular, so the
			// labels read "0 Song", "1 Song" and "2 Songs".
			pi.countLabel = (countCursor.getCount() == 1 || countCursor.getCount() == 0)
					? countCursor.getCount() + " Song"
					: countCursor.getCount() + " Songs";
			countCursor.close();
			playlists.add(pi);
		}

		cursor.close();
		db.close();

		statusText = (TextView) root.findViewById(R.id.tv_status);
		statusText.setTextColor(getResources().getColor(preferences.getInt("secondary_color", R.color.blue_secondary)));

		// With no playlists, the grid gets no adapter here and statusText keeps whatever
		// visibility the layout gives it.
		if (playlists.size() > 0) {
			showPlaylists(playlists);
			statusText.setVisibility(View.GONE);
		}

		return root;
	}

	/**
	 * A new adapter is built on each call and wraps the given list directly, so later deletes act
	 * on that same list.
	 */
	private void showPlaylists(ArrayList<PlaylistItem> items) {
		BaseAdapter adapter = new PlaylistAdapter(items);
		grid.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
}
