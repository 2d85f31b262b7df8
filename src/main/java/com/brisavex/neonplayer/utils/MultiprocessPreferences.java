package com.brisavex.neonplayer.utils;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.brisavex.neonplayer.R;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MultiprocessPreferences extends ContentProvider {

    /**
     * Values build up across put calls and are only written when apply or commit sends them to
     * insert; the values are not cleared afterwards, so a second apply resends them all.
     */
    public static class PrefEditor {

        Context context;

        private PrefEditor( Context context ) {
            this.context = context;
        }

        private ContentValues values = new ContentValues();

        // add more functions if you want to support other types

        public PrefEditor putInt( String key, int value ) {
            values.put( key, value );
            return this;
        }

        public PrefEditor putLong( String key, long value ) {
            values.put( key, value );
            return this;
        }

        public PrefEditor putBoolean( String key, boolean value ) {
            values.put( key, value );
            return this;
        }

        /**
         * The "key" and "type" segments only satisfy the two-segment URI pattern; insert ignores
         * the path and takes keys and types from the ContentValues.
         */
        public void apply() {
            context.getContentResolver().insert( buildUri( context, "key", "type" ), values );
        }
        
        /**
         * Goes through the same insert as apply; insert itself chooses between an asynchronous and
         * a synchronous preference write.
         */
        public void commit() {
        	apply();
        }

    }

    public static class PrefReader {

        private Context context;

        private PrefReader(Context context) {
            this.context = context;
        }

        // add more functions if you want to support other types

        public int getInt( String key , int defValue) {
        	// Queries a URI ending in /key/integer; readInt returns column 0 of the first row, or
        	// defValue if the key is absent.
        	return readInt( context.getContentResolver().query( buildUri( context, key, "integer" ), null,
                    null, null, null ), defValue);
        }

        public long getLong( String key , long defValue) {
            return readLong( context.getContentResolver().query( buildUri( context, key, "long" ), null,
                    null, null, null ), defValue );
        }

        public PrefEditor edit() {
            return new PrefEditor( context );
        }

        /**
         * Get boolean preference
         * 
         * @param key
         * @param defValue
         * @return defValue if no value is available with the key, otherwise the stored value.
         */
        public boolean getBoolean( String key , boolean defValue) {
            // Asks for type "boolean", which query answers with 1 or 0 rather than a Boolean.
            Cursor cr = context.getContentResolver().query( buildUri( context, key, "boolean" ), null,
                    null, null, null );
            return readBoolean( cr, defValue );
        }

    }

    public static PrefReader getReader( Context context ) {
        return new PrefReader( context );
    }
   
    /**
     * Turns the 1/0 integer back into a boolean: a row holding 1 gives true, while a null cursor
     * or no row gives defValue; the cursor is closed here.
     */
    private static boolean readBoolean( Cursor cr, boolean defValue) {
        boolean value = defValue;
        if (cr != null) {
            if (cr.moveToFirst()) {
                value = ( cr.getInt( 0 ) > 0 );
            } else {
                value = defValue;
            }
            cr.close();
        }
        return value;
    }

    /**
     * A null cursor or an empty cursor (the key is absent) leaves defValue; a non-null cursor is
     * always closed.
     */
    private static int readInt( Cursor cr, int defValue) {
    	int value = defValue;
        if (cr != null) {
            if (cr.moveToFirst()) {
                value = cr.getInt(0);
            }
            cr.close();
        }
        return value;
    }

    private static long readLong( Cursor cr, long defValue ) {
    	long value = defValue;
        if (cr != null) {
            if (cr.moveToFirst()) {
               value = cr.getLong(0);
            }
            cr.close();
        }
        return value;
    }


    /**
     * Code the matcher returns for any two-segment path; 1 << 16 is 65536.
     */
    private final static int ROOT_MATCH = 1 << 16;
    /**
     * Shared by all instances and set only by init; query, insert and delete use it without a null
     * check, so init must have run first.
     */
    private static UriMatcher uriMatcher;
    public static String authority;
    public static Uri contentUri;

    @SuppressLint( "NewApi" )
	@Override
    public Uri insert( Uri uri, ContentValues values ) {
        switch ( uriMatcher.match( uri ) ) {
        case ROOT_MATCH: {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( getContext().getApplicationContext() )
                    .edit();
            Set<Entry<String, Object>> keyValues = values.valueSet();
            for ( Map.Entry<String, Object> item : keyValues ) {
                Object value = item.getValue();
                String key = item.getKey();
                // A null value removes the key rather than storing null.
                if ( value == null ) {
                    editor.remove( key );
                }
                else {
                    if ( value instanceof String ) {
                        editor.putString( key, (String) value );
                    }
                    else if ( value instanceof Boolean ) {
                        editor.putBoolean( key, (Boolean) value );
                    }
                    else if ( value instanceof Long ) {
                        editor.putLong( key, (Long) value );
                    }
                    else if ( value instanceof Integer ) {
                        editor.putInt( key, (Integer) value );
                    }
                    else if ( value instanceof Float ) {
                        editor.putFloat( key, (Float) value );
                    }
                    else {
                        // Any other value class, such as a byte array, is rejected; the message
                        // shows the URI, not the key.
                        throw new IllegalArgumentException( "Unsupported type " + uri );
                    }
                }
            }
            // SharedPreferences.Editor.apply exists from API 9 on, one level above FROYO; older
            // systems fall back to a blocking commit.
            if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ) {
                editor.apply();
            }
            else {
                editor.commit();
            }
        }
            break;
        default:
            throw new IllegalArgumentException( "Unsupported uri " + uri );
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // init may already have run through buildUri in this process, so it is done only once.
        if ( uriMatcher == null ) {
            init( getContext() );
        }
        return true;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        switch ( uriMatcher.match( uri ) ) {
        case ROOT_MATCH: {
            String key = uri.getPathSegments().get( 0 );
            String type = uri.getPathSegments().get( 1 );
            // The single column is named after the key; readers only use index 0.
            MatrixCursor cursor = new MatrixCursor( new String[] { key } );
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext().getApplicationContext() );
            // An absent key yields a cursor with no rows, which the read helpers turn into the
            // caller's default.
            if ( prefs.contains( key ) ) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                if ( "string".equals( type ) ) {
                    builder.add( prefs.getString( key, null ) );
                }
                else if ( "boolean".equals( type ) ) {
                    builder.add( prefs.getBoolean( key, false ) ? 1 : 0 );
                }
                else if ( "long".equals( type ) ) {
                    builder.add( prefs.getLong( key, 0 ) );
                }
                else if ( "integer".equals( type ) ) {
                    builder.add( prefs.getInt( key, 0 ) );
                }
                else if ( "float".equals( type ) ) {
                    builder.add( prefs.getFloat( key, 0 ) );
                }
                else {
                    throw new IllegalArgumentException( "Unsupported type " + uri );
                }
            }
            return cursor;
        }
        default:
            throw new IllegalArgumentException( "Unsupported uri " + uri );
        }
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
        throw new UnsupportedOperationException();
    }

    public static final Uri buildUri( Context context, String key, String type ) {
        if ( contentUri == null ) {
            init( context );
        }
        return contentUri.buildUpon().appendPath( key ).appendPath( type ).build();
    }

    private static void init( Context context ) {
        // The authority comes from a string resource and must match the provider's declared
        // authority for resolver calls to reach it.
        authority = context.getString( R.string.multiprocess_preferences_authority );
        uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
        uriMatcher.addURI( authority, "*/*", ROOT_MATCH );
        contentUri = Uri.parse( "content://" + authority );
    }

    @Override
    public String getType( Uri uri ) {
        return "vnd.android.cursor.item/vnd." + authority + ".item";
    }

    @Override
    public int delete( Uri arg0, String arg1, String[] arg2 ) {
        // Clears every preference whatever key the URI names, then reports 0 rows.
        switch ( uriMatcher.match( arg0 ) ) {
        case ROOT_MATCH: {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext().getApplicationContext() );
            prefs.edit().clear().commit();
        }
            break;
        default:
            throw new IllegalArgumentException( "Unsupported uri " + arg0 );
        }
        return 0;
    }
}
