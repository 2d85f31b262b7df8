/*
 * Lists the device's audio genres, sorted by localized name, and shows only the genres whose
 * member query returns at least one song. Each row shows the genre name, an upper-cased
 * first-letter badge and a song count. If a fragment tagged "my_library" is found, its header gets
 * the total genre count. Tapping a row replaces the content frame with a SongListFragment2 that
 * receives the genre id, its name and the origin "genre". Colours, button backgrounds and the font
 * come from the "app_data" preferences and an asset typeface, which are loaded before the adapter
 * binds any row.
 */
package com.brisavex.neonplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.a.m;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class GenreListFragment extends m {
	
	/**
	 * Set in onCreateView and read by GenreAdapter.getView, so rows can only be bound after
	 * onCreateView has run.
	 */
	SharedPreferences prefs;
	Typeface typeface;
	ListView genreList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.artist_view, container, false);
		prefs = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);
		typeface = Typeface.createFromAsset(j().getAssets(), "RobotoCondensed-Light.ttf");
		
		genreList = (ListView) view.findViewById(R.id.lv_artists);
		
		ArrayList<Genre> genres = loadGenres();
		LibraryFragment libraryFragment = (LibraryFragment) j().getSupportFragmentManager().findFragmentByTag("my_library");
		
		if(libraryFragment != null) {
			// Zero and one both take the singular, so the header reads "0 Genre", "1 Genre" and
			// then "2 Genres".
			if(genres.size() < 2)
				libraryFragment.setCountText(genres.size() + " Genre");
			else
				libraryFragment.setCountText(genres.size() + " Genres");
		}
		
		GenreAdapter adapter = new GenreAdapter(j(), R.layout.artist_view_cell, genres);
		genreList.setAdapter(adapter);
		
		return view;
	}
	
	/**
	 * Runs one member query per genre row, so the cost grows with the number of genres. Any
	 * exception is printed and whatever was collected up to that point is returned, so the list
	 * may be empty but is never null.
	 */
	private ArrayList<Genre> loadGenres() {
		String[] projection = {
				MediaStore.Audio.Genres._ID,
				MediaStore.Audio.Genres.NAME
		};
		
		Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		
		Cursor cursor = null;
		ArrayList<Genre> genres = new ArrayList<Genre>();
		
		try {
			// The projection order fixes the column indexes read below: index 0 is _ID and index 1
			// is NAME.
			cursor = j().getContentResolver().query(uri, projection, null, null, MediaStore.Audio.Genres.NAME + " COLLATE LOCALIZED ASC");
			
			if(cursor != null) {
				while (cursor.moveToNext()) {
					
					// Only genres that have member songs are listed
					Cursor membersCursor = j().getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", cursor.getLong(0)), new String[] { MediaStore.Audio.AudioColumns.DISPLAY_NAME }, null, null, null);
					
					if (membersCursor != null && membersCursor.getCount() > 0) {
						// songCount is the row count of the members cursor, which is at least 1
						// here.
						Genre genre = new Genre();
						genre.id = cursor.getLong(0);
						genre.name = cursor.getString(1);
						genre.songCount = membersCursor.getCount();
						genres.add(genre);
					}
					
					// Each members cursor is closed inside the loop, so cursors do not pile up
					// while the outer cursor is walked.
					if (membersCursor != null) {
						membersCursor.close();
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			// Closing in finally releases the outer cursor on the exception path too.
			if (cursor != null) {
				cursor.close();
			}
		}
		return genres;
	}
	
	/**
	 * One kept genre row: the MediaStore id used for navigation, the display name (possibly empty)
	 * and the member count.
	 */
	private class Genre {
		String name;
		long id;
		int songCount;
	}
	
	/**
	 * Keeps its own reference to the same list given to super, and getView indexes into that list
	 * by position.
	 */
	private class GenreAdapter extends ArrayAdapter<Genre> {
		
		ArrayList<Genre> genres;
		
		public GenreAdapter(Context context, int resource, ArrayList<Genre> genres) {
			super(context, resource, genres);
			this.genres = genres;
		}
		
		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// Recycled rows are reused and only a fresh row is inflated, which is why every field
			// below is reset on each bind.
			if (v == null) {
				LayoutInflater inf = (LayoutInflater) j().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inf.inflate(R.layout.artist_view_cell, null);
			}
			
			TextView name = (TextView) v.findViewById(R.id.tv_title);
			name.setText(genres.get(position).name);
			name.setTypeface(typeface);
			LinearLayout letterLayout = (LinearLayout) v.findViewById(R.id.ll_thumb);
			letterLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
			TextView letterText = (TextView) v.findViewById(R.id.tv_first_letter);
			// a genre may have no name
			String genreName = genres.get(position).name;
			// The badge is the first character in upper case, so "rock" gives "R". A null or empty
			// name gives a blank badge instead of a substring error.
			letterText.setText(TextUtils.isEmpty(genreName) ? "" : genreName.substring(0, 1).toUpperCase());
			TextView albumText = (TextView) v.findViewById(R.id.tv_album);
			// The preference stores a colour resource id, not a colour value, so it is resolved
			// through the resources. The blue dark colour is the default.
			albumText.setTextColor(j().getResources().getColor(prefs.getInt("dark_color", R.color.blue_dark_color)));
			
			// Only exactly one song takes the singular. Because empty genres were dropped, the
			// count here is never 0.
			if(genres.get(position).songCount == 1)
				albumText.setText(genres.get(position).songCount + " Song");
			else
				albumText.setText(genres.get(position).songCount + " Songs");
			
			// A new listener is attached on every bind, so a recycled row always opens the genre
			// at its current position.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v1) {
					SongListFragment2 songListFragment = new SongListFragment2();
					Bundle args = new Bundle();
					args.putLong("genre_id", genres.get(position).id);
					args.putString("title", genres.get(position).name);
					args.putString("from", "genre");
					songListFragment.setArguments(args);
					j().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame1, songListFragment, "selected_playlist").commit();
				}
			});
			
			return v;
		}
	}
}
