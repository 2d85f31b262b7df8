package com.brisavex.neonplayer.utils;

import java.util.ArrayList;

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
	 * Song Ids of the playlist
	 */
	public ArrayList<String> songIds = new ArrayList<String>();

	public PlaylistData() {
	}
}
