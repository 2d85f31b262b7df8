/*
 * Static helpers for a music player: they turn playback positions into percentages and back,
 * convert dp to pixels, and format durations. They also read songs from the external MediaStore
 * audio table and keep the current playlist in the SQLite table CurrentPlaylistTable of
 * "media.db". Each query method fills Song objects by column index, so every read depends on the
 * order of its projection array, and formatDuration supplies the duration text.
 * saveCurrentPlaylist writes the rows that loadCurrentPlaylist reads back, and
 * updateCurrentSongPos uses that saved list to realign the "current_song_pos" and
 * "current_song_id" preferences.
 */
package com.brisavex.neonplayer.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MediaUtils
{

    /**
     * Returns the given percent of a duration in milliseconds, with the result truncated to whole
     * seconds. The duration is first cut to whole seconds, scaled, cut again and multiplied back;
     * for example 50 percent of 125500 ms gives 125 s, then 62.5 truncated to 62, which returns
     * 62000.
     */
    public static int percentOfDuration(int percent,long duration)
    {
        int time = (int)(duration / 1000);
        time = (int) (time * ((double)percent/100));
        return time*1000;
    }

    /**
     * applyDimension multiplies the dip value by the screen density and the cast drops the
     * fraction, so 16 dip at density 2.0 gives 32 pixels.
     */
    public static int dipToPixels( int dipValue,Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);

    }
    /**
     * Both values are truncated to whole seconds before dividing, so 45900 of 90000 ms gives 45 /
     * 90 * 100 = 50. When the duration is under one second, totalSeconds is 0 and the double
     * division gives NaN (result 0) or Infinity (result Integer.MAX_VALUE).
     */
    public static int getProgressPercent(long currentPosition,long duration)
    {
        Double progress = 0D;
        int currentSeconds = (int)(currentPosition / 1000);
        int totalSeconds = (int) (duration / 1000);
        progress = (((double)currentSeconds)/totalSeconds) * 100;
        return progress.intValue();
    }

    /**
     * Looks up one audio row by id and returns a Song that is never null: if no row matches or the
     * query throws, the returned object keeps its default fields. Only this method sets
     * durationMillis, and the album art path is looked up in a second query only when
     * getAlbumartURL is true.
     */
    public static Song getSong(long id,Context context,boolean getAlbumartURL)
    {
        Cursor cursor = null;
        // The id is a long, so it can be joined into the selection text as a bare number.
        String where = MediaStore.Audio.Media._ID + " = " + id;
        String [] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION
        };
        Song song = new Song();
        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cursor = context.getContentResolver().query(uri,
                    projection,
                    where,
                    null,
                    null);
            if(cursor!=null&& cursor.getCount()>0)
            {
                // Only the first matching row is read; columns are taken by their place in the
                // projection, and DISPLAY_NAME at index 7 is not read.
                cursor.moveToNext();
                 song.id = cursor.getLong(0);
                song.title = cursor.getString(1);
                song.albumId = cursor.getString(2);
                song.album = cursor.getString(3);
                song.artistId = cursor.getString(4);
                song.artist = cursor.getString(5);
                song.path = cursor.getString(6);
                song.duration = formatDuration(cursor.getLong(8));
                song.durationMillis = cursor.getLong(8);
                if(getAlbumartURL)
                {
                    // The album id from the song row selects its Albums entry; the value is quoted
                    // because albumId is held as a string.
                    String albumArtWhere = MediaStore.Audio.Albums._ID + " = '"  + song.albumId + "'";
                    Cursor albumArtCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums.ALBUM_ART}, albumArtWhere, null, null);
                    if(albumArtCursor!=null) {
                        // A missing album row or a null ALBUM_ART value leaves albumArt as an
                        // empty string, while a null cursor leaves the field untouched.
                        if(albumArtCursor.moveToNext() && albumArtCursor.getString(0)!=null)
                            song.albumArt = albumArtCursor.getString(0);
                        else
                        {
                            song.albumArt = "";
                        }
                        albumArtCursor.close();
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing in finally releases the song cursor even when a read throws partway through
            // filling the Song.
            if(cursor!=null)
                cursor.close();

        }
        return song;
    }


    /**
     * Under one hour the result is m:ss, for example 125000 ms gives 2:05; from one hour up it is
     * h:mm:ss, so 3725000 ms gives 1:02:05. Each lower unit subtracts the whole higher units
     * already counted, and %01d adds no padding to the leading field.
     */
    public static String formatDuration(long millis) {
        if(millis < (1000 * 60 * 60)){
            return String.format(Locale.getDefault(),"%01d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        }
        else
        {
            return String.format(Locale.getDefault(), "%01d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        }
    }
    /**
     * Returns the ids of rows flagged as music, ordered by title with localized collation; a null
     * cursor or an exception yields an empty or partial list rather than null.
     */
    public static ArrayList<Long> getAllSongIds(Context context)
    {
        Cursor cursor = null;
        String sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC";
        String queryStr = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String [] projection = {
                MediaStore.Audio.Media._ID
        };
        ArrayList<Long> retVal = new ArrayList<>();
        try {

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cursor = context.getContentResolver().query(uri, projection, queryStr, null, sortOrder);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    retVal.add(cursor.getLong(0));
                }
            } else System.out.println("null");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor!=null)
                cursor.close();
        }
        return retVal;
    }
    /**
     * Uses the same music filter and title order as getAllSongIds but builds full Song objects;
     * durationMillis and albumArt stay unset here.
     */
    public static ArrayList<Song> getAllSongs(Context context, boolean shuffle) {
        Cursor cursor = null;
        String sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC";
        String queryStr = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String [] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION
        };
        ArrayList<Song> retVal = new ArrayList<>();
        try {

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cursor = context.getContentResolver().query(uri, projection, queryStr, null, sortOrder);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Song songItem = new Song();
                    songItem.id = cursor.getLong(0);
                    songItem.title = cursor.getString(1);
                    songItem.albumId = cursor.getString(2);
                    songItem.album = cursor.getString(3);
                    songItem.artistId = cursor.getString(4);
                    songItem.artist = cursor.getString(5);
                    songItem.path = cursor.getString(6);
                    songItem.duration = formatDuration(cursor.getLong(8));
                    retVal.add(songItem);
                }
            } else System.out.println("null");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor!=null)
                cursor.close();
        }
        // Shuffling happens after the cursor is closed, so it works on the finished list rather
        // than the query order.
        if(shuffle)
            Collections.shuffle(retVal);
        return retVal;
    }

    /**
     * Replaces the stored playlist with songsList, keeping its order of insertion. Each Song needs
     * a non-null title and duration, since SQLiteStatement.bindString rejects null.
     */
    public static void saveCurrentPlaylist(Context context, ArrayList<Song> songsList)
    {
        PlayerDatabaseHelper helper = new PlayerDatabaseHelper(context,"media.db",null,3);
        SQLiteDatabase database = helper.getWritableDatabase();

        // All earlier rows are deleted before the transaction begins, so the table holds only the
        // list being saved.
        database.delete("CurrentPlaylistTable",null,null);
        // The first column is left unbound
        SQLiteStatement statement = database.compileStatement("INSERT INTO CurrentPlaylistTable VALUES(?,?,?,?);");
        database.beginTransaction();
        for(int i =0;i<songsList.size();i++)
        {
            // Clearing bindings each pass keeps values from the previous song out of the next
            // insert.
            statement.clearBindings();
            statement.bindLong(2,songsList.get(i).id);
            statement.bindString(3,songsList.get(i).title);
            statement.bindString(4,songsList.get(i).duration);
            statement.execute();
        }
        // All the inserts commit together when endTransaction runs after this call.
        database.setTransactionSuccessful();
        database.endTransaction();
        statement.close();
        database.close();
    }

    /**
     * Returns up to 30 music rows, newest first, from songs added in the last two months, skipping
     * any id in excludedSongs.
     */
    public static ArrayList<Song> getRecentSongsExcluding(Context context, ArrayList<Long> excludedSongs)
    {

        Cursor cursor = null;
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.add(Calendar.MONTH,-2);
        System.out.println(cal.getTimeInMillis() / 1000);
        String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
        // DATE_ADDED is stored in seconds, so the cutoff in milliseconds is divided by 1000 before
        // it is compared.
        String queryStr = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DATE_ADDED + " > " + cal.getTimeInMillis() / 1000;
        String [] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED
        };
        ArrayList<Song> retVal = new ArrayList<>();
        try {

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cursor = context.getContentResolver().query(uri, projection, queryStr, null, sortOrder);
            // Too few songs added in the last two months: fall back to all music
            if(cursor!=null&& cursor.getCount() < 9) {
                // The first cursor is closed before its reference is replaced, because finally
                // only closes the cursor held last. A null cursor skips the fallback and the
                // method returns an empty list.
                cursor.close();
                queryStr = MediaStore.Audio.Media.IS_MUSIC + " != 0 ";
                cursor = context.getContentResolver().query(uri, projection, queryStr, null, sortOrder);
            }
            if (cursor != null) {
                // The limit counts only added songs, so excluded rows do not use up any of the 30
                // places.
                while (cursor.moveToNext() && retVal.size() < 30) {
                    System.out.println(cursor.getString(9));
                    Song songItem = new Song();
                    songItem.id = cursor.getLong(0);
                    songItem.title = cursor.getString(1);
                    songItem.albumId = cursor.getString(2);
                    songItem.album = cursor.getString(3);
                    songItem.artistId = cursor.getString(4);
                    songItem.artist = cursor.getString(5);
                    songItem.path = cursor.getString(6);
                    songItem.duration = formatDuration(cursor.getLong(8));
                    // cursor.getLong is autoboxed to Long, so indexOf matches by value through
                    // equals; each check scans the whole exclusion list.
                    if(excludedSongs.indexOf(cursor.getLong(0)) == -1)
                        {
                        retVal.add(songItem);
                        }
                }
            } else System.out.println("null");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor!=null)
                cursor.close();
        }

        return retVal;
    }
    /**
     * Groups music files by their parent directory. The map key and playlistId are the full folder
     * path, playlistName is its last segment, count is the number of songs, and albumIds collects
     * up to 10 album ids with repeats allowed. HashMap iteration order is unspecified.
     */
    public static Map<String,PlaylistData> getMusicFolders(Context context) {
        Cursor cursor = null;
        String sortOrder = null;
        String queryStr = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String [] projection = {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID
        };
        Map<String,PlaylistData> retVal = new HashMap<>();
        try {

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cursor = context.getContentResolver().query(uri, projection, queryStr, null, sortOrder);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    File file = new File(cursor.getString(0));
                    PlaylistData playlistData;
                    if(!retVal.containsKey(file.getParent()))
                    {
                        // The last path segment names the folder, so "/storage/emulated/0/Music"
                        // gives "Music".
                        String [] folders = file.getParent().split("/");

                        playlistData = new PlaylistData();
                        playlistData.playlistName = folders[folders.length - 1];
                        playlistData.playlistId = file.getParent();
                        playlistData.albumIds.put(cursor.getString(1));
                        playlistData.count = 1;
                        retVal.put(playlistData.playlistId,playlistData);
                    }
                    else
                    {
                        playlistData = retVal.get(file.getParent());
                        playlistData.count ++;
                        // The first song adds one id and later songs add more only while fewer
                        // than 10 are held, which caps the list at 10.
                        if(playlistData.albumIds.length() < 10)
                            playlistData.albumIds.put(cursor.getString(1));
                    }
                    retVal.put(playlistData.playlistId,playlistData);
                }
            } else System.out.println("null");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor!=null)
                cursor.close();
        }

        return retVal;
    }
    /**
     * Reads back the rows written by saveCurrentPlaylist; only id, title and duration text are
     * filled, and no sort order is given to the query.
     */
    public static ArrayList<Song> loadCurrentPlaylist(Context context)
    {
        ArrayList<Song> retVal = new ArrayList<>();
        PlayerDatabaseHelper helper = new PlayerDatabaseHelper(context,"media.db",null,3);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.query("CurrentPlaylistTable",
                new String [] {"Song_Id","Song_Title","Song_Duration"},null,null,null,null,null);
        while(cursor.moveToNext())
        {
            Song song = new Song();
            song.id = cursor.getLong(0);
            song.title = cursor.getString(1);
            song.duration = cursor.getString(2);
            retVal.add(song);
        }
        cursor.close();
        database.close();
        return retVal;
    }

    // After songs leave the current playlist, point the saved position at the current song again
    public static void updateCurrentSongPos(Context context)
    {
        // The position is worked out from the list saved on disk, so the playlist has to be saved
        // before this is called.
        ArrayList<Song> playlist = loadCurrentPlaylist(context);
        MultiprocessPreferences.PrefReader prefs = MultiprocessPreferences.getReader(context);
        long currentSongId = prefs.getLong("current_song_id", 0L);
        for(int i = 0; i < playlist.size(); i++)
        {
            // When the current song is still in the list, its new index is stored and the saved
            // song id stays as it is.
            if(playlist.get(i).id == currentSongId)
            {
                prefs.edit().putInt("current_song_pos", i).apply();
                return;
            }
        }
        // An empty playlist leaves every preference unchanged.
        if(playlist.size() > 0)
        {
            // the current song itself is gone: take the song now at its place
            int pos = Math.min(prefs.getInt("current_song_pos", 0), playlist.size() - 1);
            // The old position is capped at the last index, so a saved position of 5 in a list now
            // holding 4 songs becomes 3. That song becomes the current one, and its seek position
            // is reset to 0.
            prefs.edit().putInt("current_song_pos", pos).putLong("current_song_id", playlist.get(pos).id)
                    .putLong("current_song_seeked", 0L).apply();
        }
    }
}
