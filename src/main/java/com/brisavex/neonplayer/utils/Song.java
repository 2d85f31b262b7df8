package com.brisavex.neonplayer.utils;

public class Song {

	public long id;
	public String title;
	public String albumId;
	public String album;
	public String artistId;
	public String artist;
	public String path;
	/**
	 * Formatted duration text, e.g. 3:25
	 */
	public String duration;
	public long durationMillis;
	/**
	 * Album art file path, "" when there is none
	 */
	public String albumArt = "";

	public Song() {
	}
}
