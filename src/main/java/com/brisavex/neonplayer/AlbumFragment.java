/*
 * Shows the device's music folders as a grid in which each cell has the folder name, its song
 * count and up to three album-art thumbnails. onCreateView gets the folder map from
 * MediaUtils.getMusicFolders, sends a folder count to a LibraryFragment tagged "my_library" if
 * there is one, binds an AlbumAdapter and then starts AlbumArtLoader. The loader looks up art
 * paths in MediaStore on a background thread and adds them to the same PlaylistData objects that
 * the adapter reads, so cells fill in as each refresh arrives. Tapping a cell replaces
 * content_frame1 with a SongListFragment2 for that folder.
 */
package com.brisavex.neonplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.Albums;
import android.support.v4.a.m;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavex.neonplayer.utils.MediaUtils;
import com.brisavex.neonplayer.utils.PlaylistData;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;

public class AlbumFragment extends m {

	private GridView albumGrid;

	private SharedPreferences prefs;

	Typeface typeface;
	private BaseAdapter adapter;
	/**
	 * Shared by the adapter on the UI thread and by AlbumArtLoader on a background thread. Each
	 * key is the value passed as "key" to SongListFragment2.
	 */
	private Map<String, PlaylistData> albumMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.album_view, container, false);

		prefs = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);

		albumGrid = (GridView) v.findViewById(R.id.gv_album);
		
		typeface = Typeface.createFromAsset(j().getAssets(),"RobotoCondensed-Light.ttf");
		
		albumMap = MediaUtils.getMusicFolders(j());
		
		LibraryFragment libFragment = (LibraryFragment) j().getSupportFragmentManager().findFragmentByTag("my_library");

        if (libFragment != null) {
            // Sizes 0 and 1 give the singular, so "0 Folder" and "1 Folder", while 5 gives "5
            // Folders".
            if (albumMap.size() < 2) {
            	libFragment.setCountText(albumMap.size() + " Folder");

            } else {
            	libFragment.setCountText(albumMap.size() + " Folders");
            }

        }
		
		showAlbums(albumMap);
		
		// Started after showAlbums so that adapter is already set when onProgressUpdate calls
		// notifyDataSetChanged.
		new AlbumArtLoader().execute();

		return v;
	}
	
	private void showAlbums(Map<String, PlaylistData> folderMap) {
		adapter = new AlbumAdapter(folderMap);
		albumGrid.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	private class AlbumAdapter extends BaseAdapter {

		private Map<String, PlaylistData> folders;
		/**
		 * The map's entries in iteration order, so position i is the i-th folder. The loader
		 * extends the PlaylistData values these entries reach, so a refresh shows new art without
		 * rebuilding this list.
		 */
		private ArrayList entries;

		public AlbumAdapter(Map<String, PlaylistData> folderMap) {
			folders = folderMap;
			entries = new ArrayList<Map.Entry<String, PlaylistData>>();
			entries.addAll(folderMap.entrySet());
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, and nothing here looks items up by id.
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, which is why every branch below sets the visibility of
			// all three images, so no image from an earlier folder is left showing.
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) j().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.folder_view_cell, parent, false);
			}

			Map.Entry<String, PlaylistData> playlistEntry = (Entry<String, PlaylistData>) getItem(position);

			TextView tv_folderName = (TextView) view.findViewById(R.id.tv_album);
			tv_folderName.setText(playlistEntry.getValue().playlistName);
			tv_folderName.setTypeface(typeface);
			
			ImageView album1 = (ImageView)view.findViewById(R.id.album1);
			ImageView album2 = (ImageView)view.findViewById(R.id.album2);
			ImageView album3 = (ImageView)view.findViewById(R.id.album3);
			
			// The number of collected paths decides how many thumbnails appear. With 2 paths,
			// album1 and album2 load and album3 is GONE. With 0 paths, all three are hidden. Each
			// image is decoded at 150x150, center-cropped, and shows the blank placeholder until
			// it loads.
			if(playlistEntry.getValue().albumArtPaths.size() == 3){
				Picasso.with(j()).load(new File(playlistEntry.getValue().albumArtPaths.get(0))).placeholder(R.drawable.album_art_blank)
				.resize(150,150).centerCrop().into(album1);
				Picasso.with(j()).load(new File(playlistEntry.getValue().albumArtPaths.get(1))).placeholder(R.drawable.album_art_blank)
				.resize(150,150).centerCrop().into(album2);
				Picasso.with(j()).load(new File(playlistEntry.getValue().albumArtPaths.get(2))).placeholder(R.drawable.album_art_blank)
				.resize(150,150).centerCrop().into(album3);
				album1.setVisibility(View.VISIBLE);
				album2.setVisibility(View.VISIBLE);
				album3.setVisibility(View.VISIBLE);
			}else if(playlistEntry.getValue().albumArtPaths.size() == 2){
				Picasso.with(j()).load(new File(playlistEntry.getValue().albumArtPaths.get(0))).placeholder(R.drawable.album_art_blank)
				.resize(150,150).centerCrop().into(album1);
				Picasso.with(j()).load(new File(playlistEntry.getValue().albumArtPaths.get(1))).placeholder(R.drawable.album_art_blank)
				.resize(150,150).centerCrop().into(album2);
				album1.setVisibility(View.VISIBLE);
				album2.setVisibility(View.VISIBLE);
				album3.setVisibility(View.GONE);
			}else if(playlistEntry.getValue().albumArtPaths.size() == 1){
				Picasso.with(j()).load(new File(playlistEntry.getValue().albumArtPaths.get(0))).placeholder(R.drawable.album_art_blank)
				.resize(150,150).centerCrop().into(album1);
				album1.setVisibility(View.VISIBLE);
				album2.setVisibility(View.GONE);
				album3.setVisibility(View.GONE);
			}else{
				album1.setVisibility(View.GONE);
				album2.setVisibility(View.GONE);
				album3.setVisibility(View.GONE);
			}
			
			
			
			FrameLayout fl_songCount = (FrameLayout) view.findViewById(R.id.fl_cell);
			// Cell background comes from the "button_bg" preference and defaults to the blue
			// drawable.
			fl_songCount.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));

			TextView tv_songCount = (TextView) view.findViewById(R.id.tv_no_songs);
			// Only a count of exactly 1 is singular, so 0 gives "0 Songs".
			if (playlistEntry.getValue().count == 1) {
				tv_songCount.setText(playlistEntry.getValue().count + " Song");
			} else {
				tv_songCount.setText(playlistEntry.getValue().count + " Songs");
			}
			tv_songCount.setTypeface(typeface);

			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The entry is looked up again by the captured position when the click
					// happens, not when the view is bound.
					Map.Entry<String, PlaylistData> tempEntry = (Entry<String, PlaylistData>) getItem(position);

					SongListFragment2 songList = new SongListFragment2();
					Bundle b = new Bundle();
					b.putString("key", tempEntry.getKey());
					b.putString("name", tempEntry.getValue().playlistName);
					// "from" = "folder" tells the song list that "key" is a folder key from this
					// map.
					b.putString("from", "folder");
					songList.setArguments(b);
					j().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame1, songList, "selected_playlist").commit();

				}
			});

			return view;
		}
	}
	
	private class AlbumArtLoader extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			// Walks the shared map on the background thread and updates values in place.
			for (Entry<String, PlaylistData> entry : albumMap.entrySet()) {
				JSONArray albumIds = entry.getValue().albumIds;
				for(int i=0; i < albumIds.length(); i++){
					// Stays empty when j() is null or the row has no art, and the check below
					// skips empty paths.
					String albumArt = "";
					if(j() != null){
						try {
							// Asks the Albums table for ALBUM_ART where _ID equals this album id,
							// and reads only the first row.
							Cursor cursor = j().getContentResolver().query(Albums.EXTERNAL_CONTENT_URI,
									new String[] { AlbumColumns.ALBUM_ART }, MediaStore.Audio.Media._ID + " = ?",
									new String[] { String.valueOf(albumIds.get(i)) }, null);
							if (cursor.moveToNext() && cursor.getString(0) != null) {
								albumArt = cursor.getString(0);
							}
							cursor.close();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					PlaylistData playListData = entry.getValue();
					// Collect up to three distinct album arts per folder
					if(playListData.albumArtPaths.indexOf(albumArt) == -1 && albumArt.length() != 0){
						playListData.albumArtPaths.add(albumArt);
						if(playListData.albumArtPaths.size() == 3){
							break;
						}
					}
					// Puts the same PlaylistData object back under its own key.
					albumMap.put(entry.getKey(), playListData);
					// One progress call for each album id processed. onProgressUpdate then runs on
					// the UI thread.
					publishProgress();
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			// Rebinds visible cells so they pick up the paths added so far.
			adapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			for (Entry<String, PlaylistData> entry : albumMap.entrySet()) {
				System.out.println("album_art = "+entry.getValue().albumArtPaths.toString());
			}
			// A last refresh after all folders are done, which also covers folders whose loop
			// ended on the break without publishing progress.
			adapter.notifyDataSetChanged();
		}

	}

}
