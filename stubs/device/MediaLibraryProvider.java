// Stand-in for the device's media library (Android's MediaStore provider, authority "media"), for Robolectric; not the app's code.
package device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;

/**
 * The device's media library over an in-memory SQLite database, answering the MediaStore URIs
 * the app uses (any volume name, e.g. "external"):
 * <pre>
 *   VOLUME/audio/media            audio rows         (query, insert, delete)
 *   VOLUME/audio/media/#          one audio row      (query, delete)
 *   VOLUME/audio/albums[/#]       albums             (query)
 *   VOLUME/audio/artists[/#]      artists            (query)
 *   VOLUME/audio/genres[/#]       genres             (query, insert)
 *   VOLUME/audio/genres/#/members a genre's audio    (query, insert audio_id)
 * </pre>
 * Projection, selection, arguments and sort order go to SQLite unchanged. Albums and artists
 * are views grouped over the audio rows, so they list only what has songs.
 * Fill it with {@link #load(ContentResolver, Reader)}: a song a line, tab-separated
 * (path, title, artist, album, genre, duration ms, date added s); blank and # lines skipped.
 */
public class MediaLibraryProvider extends ContentProvider {

    private static final int MEDIA = 1;
    private static final int MEDIA_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ALBUMS_ID = 4;
    private static final int ARTISTS = 5;
    private static final int ARTISTS_ID = 6;
    private static final int GENRES = 7;
    private static final int GENRES_ID = 8;
    private static final int GENRE_MEMBERS = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", MEDIA);
        MATCHER.addURI("media", "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/albums/#", ALBUMS_ID);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#", ARTISTS_ID);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#", GENRES_ID);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
    }

    static final String[] SCHEMA = {
        "CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT NOT NULL UNIQUE, album_art TEXT)",
        "CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT NOT NULL UNIQUE)",
        "CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE)",
        "CREATE TABLE audio_meta (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT NOT NULL UNIQUE,"
            + " _display_name TEXT, title TEXT, album_id INTEGER, artist_id INTEGER, genre_id INTEGER,"
            + " duration INTEGER, is_music INTEGER NOT NULL DEFAULT 1, date_added INTEGER)",
        "CREATE VIEW audio AS SELECT m._id AS _id, m._data AS _data, m._display_name AS _display_name,"
            + " m.title AS title, m.album_id AS album_id, al.album AS album, m.artist_id AS artist_id,"
            + " ar.artist AS artist, m.genre_id AS genre_id, g.name AS genre, m.duration AS duration,"
            + " m.is_music AS is_music, m.date_added AS date_added"
            + " FROM audio_meta m LEFT JOIN albums al ON al._id = m.album_id"
            + " LEFT JOIN artists ar ON ar._id = m.artist_id LEFT JOIN genres g ON g._id = m.genre_id",
        "CREATE VIEW album_info AS SELECT al._id AS _id, al._id AS album_id, al.album AS album,"
            + " al.album_art AS album_art, a.artist_id AS artist_id, a.artist AS artist,"
            + " COUNT(*) AS numsongs FROM albums al JOIN audio a ON a.album_id = al._id GROUP BY al._id",
        "CREATE VIEW artist_info AS SELECT ar._id AS _id, ar.artist AS artist,"
            + " COUNT(DISTINCT m.album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
            + " FROM artists ar JOIN audio_meta m ON m.artist_id = ar._id GROUP BY ar._id",
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // With a null name, SQLiteOpenHelper keeps the database in memory, so this library starts
        // empty each time the provider is created; Android's media provider keeps its database on
        // disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case MEDIA_ID:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                // fall through
            case MEDIA:
                qb.setTables("audio");
                break;
            case ALBUMS_ID:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                // fall through
            case ALBUMS:
                qb.setTables("album_info");
                break;
            case ARTISTS_ID:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                // fall through
            case ARTISTS:
                qb.setTables("artist_info");
                break;
            case GENRES_ID:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                // fall through
            case GENRES:
                qb.setTables("genres");
                break;
            case GENRE_MEMBERS:
                qb.setTables("audio");
                qb.appendWhere("genre_id = " + Long.parseLong(uri.getPathSegments().get(3)));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Media: takes _data (required), title, artist, album, genre, album_art, duration, is_music,
     * date_added, _display_name; creates the album, artist and genre rows as needed.
     * Genres: takes name. Genre members: takes audio_id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                id = db.insert("audio_meta", null, audioRow(db, values));
                break;
            case GENRES:
                id = idFor(db, "genres", "name", values.getAsString("name"));
                break;
            case GENRE_MEMBERS:
                ContentValues v = new ContentValues();
                v.put("genre_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = values.getAsLong("audio_id");
                db.update("audio_meta", v, "_id = " + id, null);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    private ContentValues audioRow(SQLiteDatabase db, ContentValues in) {
        String path = in.getAsString("_data");
        String name = in.containsKey("_display_name")
                ? in.getAsString("_display_name") : new File(path).getName();
        String title = in.getAsString("title");
        if (title == null) {
            title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        }
        ContentValues row = new ContentValues();
        row.put("_data", path);
        row.put("_display_name", name);
        row.put("title", title);
        row.put("album_id", idFor(db, "albums", "album", orUnknown(in.getAsString("album"))));
        row.put("artist_id", idFor(db, "artists", "artist", orUnknown(in.getAsString("artist"))));
        String genre = in.getAsString("genre");
        if (genre != null && genre.length() > 0) {
            row.put("genre_id", idFor(db, "genres", "name", genre));
        }
        if (in.containsKey("album_art")) {
            ContentValues art = new ContentValues();
            art.put("album_art", in.getAsString("album_art"));
            db.update("albums", art, "_id = " + row.getAsLong("album_id"), null);
        }
        Long duration = in.getAsLong("duration");
        row.put("duration", duration == null ? 0 : duration);
        Integer isMusic = in.getAsInteger("is_music");
        row.put("is_music", isMusic == null ? 1 : isMusic);
        Long added = in.getAsLong("date_added");
        row.put("date_added", added == null ? System.currentTimeMillis() / 1000 : added);
        return row;
    }

    private static String orUnknown(String s) {
        return s == null || s.length() == 0 ? MediaStore.UNKNOWN_STRING : s;
    }

    private static long idFor(SQLiteDatabase db, String table, String column, String value) {
        Cursor c = db.query(table, new String[] {"_id"}, column + " = ?", new String[] {value},
                null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put(column, value);
        return db.insert(table, null, v);
    }

    /** Deletes songs (the audio view's selection); their albums and artists go with their last song. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                where = selection == null ? "" : " WHERE " + selection;
                break;
            case MEDIA_ID:
                where = " WHERE _id = " + ContentUris.parseId(uri)
                        + (selection == null ? "" : " AND (" + selection + ")");
                break;
            default:
                throw new IllegalArgumentException("Cannot delete from " + uri);
        }
        int count = helper.getWritableDatabase().delete("audio_meta",
                "_id IN (SELECT _id FROM audio" + where + ")", selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, while Android's media provider updates the rows a media URI
        // selects.
        throw new UnsupportedOperationException("The media library stand-in does not update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case GENRE_MEMBERS:
                return "vnd.android.cursor.dir/audio";
            case MEDIA_ID:
                return "vnd.android.cursor.item/audio";
            case ALBUMS:
                return "vnd.android.cursor.dir/albums";
            case ARTISTS:
                return "vnd.android.cursor.dir/artists";
            case GENRES:
                return "vnd.android.cursor.dir/genre";
            default:
                return null;
        }
    }

    /**
     * Reads a library file (a song a line, tab-separated: path, title, artist, album, genre,
     * duration in ms, date added in seconds since the epoch; blank lines and lines starting with
     * # are skipped) and inserts each song through the media provider, as a media scanner does.
     * Returns the number of songs inserted.
     */
    public static int load(ContentResolver resolver, Reader in) throws IOException {
        BufferedReader reader = new BufferedReader(in);
        int count = 0;
        int lineNumber = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            if (f.length < 7) {
                throw new IOException("line " + lineNumber + ": expected 7 tab-separated fields"
                        + " (path, title, artist, album, genre, duration, date added), got " + f.length);
            }
            ContentValues v = new ContentValues();
            v.put("_data", f[0].trim());
            v.put("title", f[1].trim());
            v.put("artist", f[2].trim());
            v.put("album", f[3].trim());
            v.put("genre", f[4].trim());
            try {
                v.put("duration", Long.parseLong(f[5].trim()));
                v.put("date_added", Long.parseLong(f[6].trim()));
            } catch (NumberFormatException e) {
                throw new IOException("line " + lineNumber + ": duration and date added must be numbers", e);
            }
            v.put("is_music", 1);
            if (resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v) == null) {
                throw new IOException("line " + lineNumber + ": not inserted (duplicate path?) " + f[0]);
            }
            count++;
        }
        return count;
    }
}
