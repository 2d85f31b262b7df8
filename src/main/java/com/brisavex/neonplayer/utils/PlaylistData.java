package com.brisavex.neonplayer.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class PlaylistData {

	/**
	 * Playlist name
	 */
	public String playlistName;

	/**
	 * Playlist unique ID
	 */
	public String playlistId;

	/**
	 * Album ids of the playlist's songs (a folder keeps up to ten).
	 */
	public JSONArray albumIds = new JSONArray();
	
	/**
	 * No of songs in the playlist
	 */
	public int count;
	
	/**
	 * Album art paths of the playlist (AlbumFragment's art loader adds to it while the grid reads it)
	 */
	public List<String> albumArtPaths = new CopyOnWriteArrayList<String>();

	/**
	 * Plain holder whose public fields callers fill in. The art list is copy-on-write, so the grid
	 * can iterate while the loader appends.
	 */
	public PlaylistData() {
	}
}
