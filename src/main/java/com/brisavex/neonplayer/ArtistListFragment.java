/*
 * Lists every artist in the device media library as rows with a first-letter badge and a track
 * count. onCreateView loads the "app_data" preferences and a condensed font, then reads the
 * artists through loadArtists. It sends their count to the fragment tagged "my_library" if that
 * fragment is present, and gives the list to ArtistAdapter. Tapping a row replaces content_frame1
 * with a SongListFragment2 for that artist. The adapter reads prefs and typeface, which
 * onCreateView sets before the adapter is attached.
 */
package com.brisavex.neonplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.a.m;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ArtistListFragment extends m {

	SharedPreferences prefs;
	Typeface typeface;
	ListView artistList;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.artist_view, container, false);
		prefs = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);
		typeface = Typeface.createFromAsset(j().getAssets(), "RobotoCondensed-Light.ttf");

		artistList = (ListView) view.findViewById(R.id.lv_artists);

		ArrayList<Artist> artists = loadArtists();
		LibraryFragment libraryFragment = (LibraryFragment) j().getSupportFragmentManager().findFragmentByTag("my_library");

		if(libraryFragment != null) {
			// Counts below two take the singular, so 0 and 1 give "0 Artist" and "1 Artist", and 3
			// gives "3 Artists".
			if(artists.size() < 2)
				libraryFragment.setCountText(artists.size() + " Artist");
			else
				libraryFragment.setCountText(artists.size() + " Artists");
		}

		artistList.setAdapter(new ArtistAdapter(j(), R.layout.artist_view_cell, artists));

		return view;
	}

	private ArrayList<Artist> loadArtists() {
		// This order fixes the indexes 0 to 2 that the loop below reads, so the two must change
		// together.
		String[] projection = {
				MediaStore.Audio.Artists._ID,
				MediaStore.Audio.Artists.ARTIST,
				MediaStore.Audio.Artists.NUMBER_OF_TRACKS
		};

		Cursor cursor = null;
		ArrayList<Artist> artists = new ArrayList<Artist>();

		try {
			// With no selection every artist comes back, ordered by name using a locale-aware
			// collation.
			cursor = j().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, null, null,
					MediaStore.Audio.Artists.ARTIST + " COLLATE LOCALIZED ASC");

			if(cursor != null) {
				while (cursor.moveToNext()) {
					Artist artist = new Artist();
					artist.id = cursor.getLong(0);
					artist.name = cursor.getString(1);
					// NUMBER_OF_TRACKS is the figure the rows later show as the song count.
					artist.songCount = cursor.getInt(2);
					artists.add(artist);
				}
			}

		} catch (Exception e) {
			// If the query or a read fails, the artists gathered so far are returned, possibly
			// none, and the cursor is still closed in finally.
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return artists;
	}

	private class Artist {
		String name;
		long id;
		int songCount;
	}

	private class ArtistAdapter extends ArrayAdapter<Artist> {

		ArrayList<Artist> artists;

		public ArtistAdapter(Context context, int resource, ArrayList<Artist> artists) {
			super(context, resource, artists);
			this.artists = artists;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// A recycled row still carries the previous artist's text, colours and click handler,
			// so all of them are set again on each call.
			if (v == null) {
				LayoutInflater inf = (LayoutInflater) j().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inf.inflate(R.layout.artist_view_cell, null);
			}

			TextView name = (TextView) v.findViewById(R.id.tv_title);
			name.setText(artists.get(position).name);
			name.setTypeface(typeface);
			LinearLayout letterLayout = (LinearLayout) v.findViewById(R.id.ll_thumb);
			// The badge background follows the stored "button_bg" drawable id, or the blue one
			// when nothing is stored.
			letterLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
			TextView letterText = (TextView) v.findViewById(R.id.tv_first_letter);
			// The badge shows the first character in upper case, e.g. "delta" gives "D".
			letterText.setText(artists.get(position).name.substring(0, 1).toUpperCase());
			TextView countText = (TextView) v.findViewById(R.id.tv_album);
			// "dark_color" stores a colour resource id, which is resolved here to an actual colour
			// before it is applied.
			countText.setTextColor(j().getResources().getColor(prefs.getInt("dark_color", R.color.blue_dark_color)));

			// Only a count of exactly 1 reads "Song"; 0 reads "0 Songs".
			if(artists.get(position).songCount == 1)
				countText.setText(artists.get(position).songCount + " Song");
			else
				countText.setText(artists.get(position).songCount + " Songs");

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v1) {
					SongListFragment2 songListFragment = new SongListFragment2();
					Bundle args = new Bundle();
					// The artist id is passed as a string under "artist_id", with "from" set to
					// "artist" to mark which kind of list opened the songs.
					args.putString("artist_id", String.valueOf(artists.get(position).id));
					args.putString("from", "artist");
					songListFragment.setArguments(args);
					j().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame1, songListFragment, "selected_playlist").commit();
				}
			});

			return v;
		}
	}
}
