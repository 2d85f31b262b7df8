package com.brisavex.neonplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import com.brisavex.neonplayer.utils.MusicPlaybackService;

import device.MediaLibraryProvider;

import java.io.Reader;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, as the device does it: the media library, the player's media, the playback service
 * bound to whoever asks, the storage permission. Then the app's own launch.
 */
public class AppHost {

    public static MusicPlaybackService service;

    /** Fills the media library stand-in from a library file and binds a created playback service. */
    public static MusicPlaybackService start(Reader library) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Background work runs at once where it is started, on the starting thread, so that idle()
        // brings its results and a lock the starter holds is its own
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable work) {
                work.run();
            }
        });
        Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
        // Fills the media provider from the library text before anything queries it.
        MediaLibraryProvider.load(app.getContentResolver(), library);

        // Each song's path gets its own duration, so the player reports that song's length and
        // tests tell songs apart by it. The 0 is the preparation delay.
        Cursor songs = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION}, null, null, null);
        while (songs.moveToNext()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songs.getString(0)),
                    new ShadowMediaPlayer.MediaInfo(songs.getInt(1), 0));
        }
        songs.close();

        service = Robolectric.buildService(MusicPlaybackService.class).create().get();
        // Every bind to the playback service gets this one instance's binder, so the app and the
        // tests see the same player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlaybackService.class), service.onBind(null));
        // Granted before launch so the launcher's permission check passes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return service;
    }

    /** Starts the launcher and builds the MainActivity that it opens. */
    public static MainActivity launch() {
        // MainActivity is built from the intent the launcher started, so it gets whatever extras
        // the launcher passes.
        Activity launcher = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Lets the service connection and AsyncTask results land before tests look at the screen.
        idle();
        return main;
    }

    /** Lets posted work and AsyncTask results arrive. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
