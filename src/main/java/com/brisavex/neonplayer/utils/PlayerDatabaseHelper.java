/*
 * Creates and upgrades the player's SQLite schema: five tables holding song activity, the current
 * playlist, custom playlists, session times and per-date song counts. Several column names come
 * from PlayerBroadcastKeys, so changing one of those constants renames the column in newly created
 * tables but not in existing ones.
 */
package com.brisavex.neonplayer.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlayerDatabaseHelper extends SQLiteOpenHelper {

	Context context;

	public PlayerDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	public final String createActivityTableSql = "CREATE TABLE ActivityTable (Sequence INTEGER PRIMARY KEY AUTOINCREMENT, Song_Id LONG,Rating FLOAT,Play_Frequency INTEGER,"
		+ PlayerBroadcastKeys.isActiveKey
		+ " INTEGER,Song_Title TEXT,Artist TEXT,Album TEXT,Album_Id TEXT,Album_art TEXT,Song_Duration TEXT,Media_URI TEXT,Timemillis INTEGER);";

	public final String createCurrentPlaylistSql = "CREATE TABLE CurrentPlaylistTable (Sequence INTEGER PRIMARY KEY AUTOINCREMENT, Song_Id LONG,Song_Title TEXT,Song_Duration TEXT);";

	public final String createMyPlaylistSql = "CREATE TABLE MyCustomPlaylistTable (Sequence INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ PlayerBroadcastKeys.playlistIdKey + " TEXT," + PlayerBroadcastKeys.playlistNameKey
		+ " TEXT,Song_Id LONG,Song_Title TEXT,Song_Duration TEXT,Album TEXT,Album_art TEXT" + ");";

	public final String createSessionSql = "CREATE TABLE SessionStatisticsTable (Sequence INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ PlayerBroadcastKeys.startTimeKey + " LONG," + PlayerBroadcastKeys.endTimeKey + " LONG," + PlayerBroadcastKeys.dateKey + " TEXT);";

	public final String createSongCounterSql = "CREATE TABLE SongCounter (Sequence INTEGER PRIMARY KEY AUTOINCREMENT, " + PlayerBroadcastKeys.countKey + " INTEGER,Song_Id LONG,"
		+ PlayerBroadcastKeys.dateKey + " TEXT);";

	/**
	 * Runs only for a database that does not exist yet and creates all five tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createActivityTableSql);
		db.execSQL(createCurrentPlaylistSql);
		db.execSQL(createMyPlaylistSql);
		db.execSQL(createSessionSql);
		db.execSQL(createSongCounterSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each branch creates the tables the old version lacked: from 1 the last three, from 2
		// only the session and counter tables. Any other oldVersion leaves the schema unchanged.
		if (oldVersion == 1) {
			db.execSQL(createMyPlaylistSql);
			db.execSQL(createSessionSql);
			db.execSQL(createSongCounterSql);
		} else if (oldVersion == 2) {
			db.execSQL(createSessionSql);
			db.execSQL(createSongCounterSql);
		}
	}
}
