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
	 * List of songs in the playlist.
	 */
	public JSONArray songs = new JSONArray();
	
	/**
	 * No of songs in the playlist
	 */
	public int count;
	
	/**
	 * Song Ids of the playlist (AlbumFragment's art loader adds to it while the grid reads it)
	 */
	public List<String> songIds = new CopyOnWriteArrayList<String>();

	public PlaylistData() {
	}
}
