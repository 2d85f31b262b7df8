/*
 * Lists every album in the device media library as a grid of cells. onCreateView loads the shared
 * "app_data" preferences and a condensed font, then reads all albums through loadAlbums. It
 * reports their count to the fragment tagged "my_library" when that fragment exists, and hands the
 * list to AlbumAdapter. Each cell shows the album's name, art, song count and the theme's button
 * background. Tapping a cell replaces content_frame1 with a SongListFragment2 for that album.
 * prefs and typeface are set in onCreateView and read by the adapter, so they are in place before
 * the grid asks for any cell.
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AlbumListFragment extends m {

	SharedPreferences prefs;
	Typeface typeface;
	GridView albumGrid;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.album_view, container, false);
		prefs = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);
		typeface = Typeface.createFromAsset(j().getAssets(), "RobotoCondensed-Light.ttf");

		albumGrid = (GridView) view.findViewById(R.id.gv_album);

		ArrayList<Album> albums = loadAlbums();
		LibraryFragment libraryFragment = (LibraryFragment) j().getSupportFragmentManager().findFragmentByTag("my_library");

		if(libraryFragment != null) {
			// Anything under two takes the singular, so 0 gives "0 Album" and 1 gives "1 Album",
			// while 5 gives "5 Albums".
			if(albums.size() < 2)
				libraryFragment.setCountText(albums.size() + " Album");
			else
				libraryFragment.setCountText(albums.size() + " Albums");
		}

		albumGrid.setAdapter(new AlbumAdapter(j(), R.layout.folder_view_cell, albums));

		return view;
	}

	private ArrayList<Album> loadAlbums() {
		// The loop below reads columns by index in this order (0 id, 1 name, 2 art path, 3 song
		// count), so reordering or inserting entries here changes what each getter returns.
		String[] projection = {
				MediaStore.Audio.Albums._ID,
				MediaStore.Audio.Albums.ALBUM,
				MediaStore.Audio.Albums.ALBUM_ART,
				MediaStore.Audio.Albums.NUMBER_OF_SONGS
		};

		Cursor cursor = null;
		ArrayList<Album> albums = new ArrayList<Album>();

		try {
			// No selection is given, so every album is returned, sorted by name with a
			// locale-aware collation.
			cursor = j().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null,
					MediaStore.Audio.Albums.ALBUM + " COLLATE LOCALIZED ASC");

			if(cursor != null) {
				while (cursor.moveToNext()) {
					Album album = new Album();
					album.id = cursor.getLong(0);
					album.name = cursor.getString(1);
					// A missing art path becomes "" so the adapter's new File never receives null,
					// which would throw.
					album.albumArt = cursor.getString(2) == null ? "" : cursor.getString(2);
					album.songCount = cursor.getInt(3);
					albums.add(album);
				}
			}

		} catch (Exception e) {
			// On failure the albums read so far are still returned, possibly none, and the finally
			// block closes the cursor either way.
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return albums;
	}

	private class Album {
		String name;
		String albumArt;
		long id;
		int songCount;
	}

	private class AlbumAdapter extends ArrayAdapter<Album> {

		ArrayList<Album> albums;

		public AlbumAdapter(Context context, int resource, ArrayList<Album> albums) {
			super(context, resource, albums);
			this.albums = albums;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// A recycled cell keeps every setting from the album it showed before, so each value
			// below is applied again on every call.
			if (v == null) {
				LayoutInflater inf = (LayoutInflater) j().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inf.inflate(R.layout.folder_view_cell, parent, false);
			}

			TextView name = (TextView) v.findViewById(R.id.tv_album);
			name.setText(albums.get(position).name);
			name.setTypeface(typeface);
			ImageView albumArt = (ImageView) v.findViewById(R.id.album1);
			Picasso.with(j()).load(new File(albums.get(position).albumArt)).placeholder(R.drawable.album_art_blank)
			.resize(150,150).centerCrop().into(albumArt);
			// The cell layout has three art slots; album2 and album3 are hidden so only this
			// album's own art shows.
			v.findViewById(R.id.album2).setVisibility(View.GONE);
			v.findViewById(R.id.album3).setVisibility(View.GONE);
			FrameLayout countLayout = (FrameLayout) v.findViewById(R.id.fl_cell);
			// "button_bg" holds a drawable resource id written by the theme screen; the blue
			// drawable is used until a theme has been chosen.
			countLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
			TextView countText = (TextView) v.findViewById(R.id.tv_no_songs);
			countText.setTypeface(typeface);

			// Only exactly 1 is singular here, so 0 gives "0 Songs".
			if(albums.get(position).songCount == 1)
				countText.setText(albums.get(position).songCount + " Song");
			else
				countText.setText(albums.get(position).songCount + " Songs");

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v1) {
					SongListFragment2 songListFragment = new SongListFragment2();
					Bundle args = new Bundle();
					// The album id travels as a string under "album_id", with "from" set to
					// "album" to mark which kind of list was tapped.
					args.putString("album_id", String.valueOf(albums.get(position).id));
					args.putString("from", "album");
					songListFragment.setArguments(args);
					j().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame1, songListFragment, "selected_playlist").commit();
				}
			});

			return v;
		}
	}
}
