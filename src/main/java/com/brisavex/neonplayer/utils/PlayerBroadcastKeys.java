package com.brisavex.neonplayer.utils;

/**
 * Keys and action names shared across the player; several are also used as database column names.
 */
public class PlayerBroadcastKeys {

	/**
	 * Several of these strings are also column names in PlayerDatabaseHelper, so renaming one
	 * changes the table schema.
	 */
	public static String isActiveKey = "Is_Active";
	public static String playlistNameKey = "PlaylistName";
	public static String playlistIdKey = "PlaylistID";
	public static String refreshPlayerAction = "refresh_player";
	public static String sessionStatusChangedAction = "session_status_changed";
	public static String songCounterUpdateAction = "song_counter_update";

	public static String completeKey = "complete";
	public static String startTimeKey = "StartTime";
	public static String endTimeKey = "EndTime";
	public static String dateKey = "Date";
	public static String dateChangedKey = "DateChanged";
	public static String countKey = "count";

}
