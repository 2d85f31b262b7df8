/*
 * Exercises MultiprocessPreferences from two contexts, the application and a created
 * MusicPlaybackService, writing through one and reading through the other. It also checks that
 * absent keys give the caller's default and that a delete on one key's URI empties the whole
 * store. The provider must throw IllegalArgumentException for URIs that do not match its key and
 * type pattern, and for a type name it does not handle.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.MusicPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app (main process) and the playback service (process ":remote") share their settings
 * through the manifest's MultiprocessPreferences content provider, which keeps them in its own process.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiprocessPreferencesTest {

    /**
     * Main-process context used for most reads and writes below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void valuesWrittenByOneProcessAreReadByAnother() {
        MusicPlaybackService service = Robolectric.buildService(MusicPlaybackService.class).create().get();
        // 1L << 40 does not fit in an int, so reading it back whole shows longs are not narrowed
        // on their way through the provider.
        MultiprocessPreferences.getReader(app).edit()
                .putInt("current_song_pos", 3).putLong("current_song_id", 1L << 40).putBoolean("is_equalizer_active", false)
                .apply();

        // A reader built on the service's context rather than the application's.
        MultiprocessPreferences.PrefReader other = MultiprocessPreferences.getReader(service);
        assertEquals(3, other.getInt("current_song_pos", 0));
        assertEquals(1L << 40, other.getLong("current_song_id", 0L));
        assertFalse(other.getBoolean("is_equalizer_active", true));

        // Writing back with commit here, after apply above, covers both ways of saving an edit.
        other.edit().putLong("current_song_seeked", 61_000L).putBoolean("is_equalizer_active", true).commit();
        assertEquals(61_000L, MultiprocessPreferences.getReader(app).getLong("current_song_seeked", 0L));
        assertTrue(MultiprocessPreferences.getReader(app).getBoolean("is_equalizer_active", false));
        // the provider's own store holds them
        assertEquals(61_000L, PreferenceManager.getDefaultSharedPreferences(app).getLong("current_song_seeked", 0L));
    }

    @Test
    public void absentValuesGiveTheDefaults() {
        MultiprocessPreferences.PrefReader prefs = MultiprocessPreferences.getReader(app);
        // Booleans are tried with both defaults, so a reader that always returned true or always
        // false could not pass.
        assertEquals(7, prefs.getInt("absent", 7));
        assertEquals(-9L, prefs.getLong("absent", -9L));
        assertTrue(prefs.getBoolean("absent", true));
        assertFalse(prefs.getBoolean("absent", false));
    }

    @Test
    public void deleteClearsEveryValue() {
        MultiprocessPreferences.getReader(app).edit().putInt("a", 1).putLong("b", 2L).apply();
        // The URI names key "a" with type "integer", yet the next checks show "b" is cleared too:
        // delete empties the store regardless of the key.
        app.getContentResolver().delete(MultiprocessPreferences.buildUri(app, "a", "integer"), null, null);
        assertEquals(0, MultiprocessPreferences.getReader(app).getInt("a", 0));
        assertEquals(0L, MultiprocessPreferences.getReader(app).getLong("b", 0L));
    }

    @Test
    public void urisOutsideItsPatternAreRefused() {
        ContentResolver resolver = app.getContentResolver();
        // Replacing the path with a single segment drops the type; appending "more" adds one
        // segment too many; both shapes must be refused.
        Uri root = MultiprocessPreferences.buildUri(app, "key", "type").buildUpon().path("key").build();
        Uri deeper = MultiprocessPreferences.buildUri(app, "key", "type").buildUpon().appendPath("more").build();
        // Insert, query and delete must each throw, so a URI accepted by any one of them fails the
        // test.
        for (Uri uri : new Uri[]{root, deeper}) {
            try {
                resolver.insert(uri, new ContentValues());
                fail();
            } catch (IllegalArgumentException expected) {
            }
            try {
                resolver.query(uri, null, null, null, null);
                fail();
            } catch (IllegalArgumentException expected) {
            }
            try {
                resolver.delete(uri, null, null);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void unknownTypeOfAStoredValueIsRefused() {
        MultiprocessPreferences.getReader(app).edit().putInt("a", 1).apply();
        // "a" is stored as an int, but the type segment names "double", which the provider must
        // refuse on query.
        Uri uri = MultiprocessPreferences.buildUri(app, "a", "double");
        try {
            app.getContentResolver().query(uri, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
