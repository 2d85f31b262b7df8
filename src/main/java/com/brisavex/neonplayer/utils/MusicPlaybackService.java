/*
 * Runs music playback in a service. A single MediaPlayer is driven from four sources: the
 * RemoteMusicService binder returned by onBind, broadcasts sent by the notification's buttons, and
 * audio-focus, headset and clock events. The playlist and position are not held here between
 * calls. Each play, next, previous or completion re-reads the playlist and the stored keys
 * current_song_pos, current_song_seeked and repeat_mode from MultiprocessPreferences, and writes
 * its changes back there. Most binder methods are synchronized on the binder, and the notification
 * receivers and the background loader lock that same object, so songList, currentSongIndex,
 * currentSong and the player are used one caller at a time. Along the way it records listening
 * sessions, daily per-song play counts and one activity row per song in media.db, and keeps a
 * foreground notification showing the current song.
 */
package com.brisavex.neonplayer.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.player.remoteservice.RemoteMusicService;
import com.brisavex.neonplayer.MainActivity;
import com.brisavex.neonplayer.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MusicPlaybackService extends Service {


    /**
     * The one player reused for every song. It is reset and given a new data source on each start
     * rather than recreated, and audioSessionId is reapplied after each reset.
     */
    MediaPlayer mediaPlayer;
    Notification.Builder notificationBuilder;
    private ComponentName mediaButtonReceiver;
    /**
     * True from a start of playback until endSession runs. endSession writes a row only while this
     * is set, so a second close writes nothing.
     */
    private boolean sessionOpen;
    /**
     * Wall-clock millis at which the open session began; endSession resets it to 0 after writing
     * the row.
     */
    private long sessionStartTime;
    private Intent sessionIntent;
    private AudioManager audioManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set only when a focus loss paused a song that was playing, so regaining focus resumes that
     * song and not one the user paused.
     */
    private boolean pausedByFocusLoss;
    private ArrayList<Song> songList;
    /**
     * Lets countSongPlay count the same song id again after midnight; countSongPlay clears it once
     * used.
     */
    private boolean midnightPending;
    /**
     * Lets countSongPlay count the same song id again when recountCurrentSong asks for it;
     * countSongPlay clears it once used.
     */
    private boolean replayPending;
    /**
     * Id last counted by countSongPlay. Setting it to 0 makes the next start of any song count
     * again.
     */
    private long currentSongId;
    private SimpleDateFormat dateFormat;
    /**
     * Index into songList, re-read from current_song_pos before each use. The completion listener
     * briefly sets it to -1 so that its increment lands on 0.
     */
    int currentSongIndex;
    private Equalizer equalizer;
    /**
     * Resume offset in milliseconds; play() reloads it from current_song_seeked.
     */
    int seekPosition;
    /**
     * Audio session of mediaPlayer, read once in onCreate and set again after every reset, so the
     * equalizer created on it stays attached.
     */
    int audioSessionId;
    Song currentSong;

    //Audio focus listener
    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Focus-loss codes are negative (permanent, transient and can-duck) and gains
                    // are positive. Any loss pauses the song, including a loss where ducking would
                    // have been enough.
                    if (focusChange <= 0) {
                        try {
                            if (playbackBinder.isPlaying()) {
                                pausedByFocusLoss = true;
                                playbackBinder.pause();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else if (pausedByFocusLoss) {
                        pausedByFocusLoss = false;
                        try {
                            playbackBinder.play();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };


    //Complete Playback Listener
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {

            // A finished song is followed from its start, so the resume offset is cleared.
            seekPosition=0;
            // step through the current playlist as it is now
            songList = MediaUtils.loadCurrentPlaylist(MusicPlaybackService.this);
            currentSongIndex = MultiprocessPreferences.getReader(MusicPlaybackService.this)
                    .getInt("current_song_pos", 0);
            //we can turned on repeat all songs after the end of the list
            if(MultiprocessPreferences.getReader(MusicPlaybackService.this).getInt("repeat_mode", 0) == 1&&MultiprocessPreferences
                    .getReader(MusicPlaybackService.this).getInt("current_song_pos", 0) == songList.size()-1){
                // Repeat-all on the last song: store position 0 and set the index to -1, so the
                // increment below lands on 0. For a list of 5 at position 4, song 0 plays next.
                // For a list of 1 the check below is false (0 < 0), so playback stops at song 0
                // instead.
                MultiprocessPreferences.getReader(MusicPlaybackService.this).edit().putInt("current_song_pos", 0).apply();
                currentSongIndex = -1;
            }
            // Continue when a song follows the stored position, or when repeat mode is 2. Mode 2
            // skips the increment below, so the same song is played again.
            if(MultiprocessPreferences
                    .getReader(MusicPlaybackService.this).getInt("current_song_pos", 0) < songList.size()-1
                    || MultiprocessPreferences.getReader(MusicPlaybackService.this).getInt("repeat_mode", 0) == 2) {
                // completeKey is sent only when another song follows, never at the end of the
                // list.
                Intent countSongIntent = new Intent(PlayerBroadcastKeys.completeKey);

                sendBroadcast(countSongIntent);


                if(MultiprocessPreferences.getReader(MusicPlaybackService.this).getInt("repeat_mode", 0) != 2) {
                    currentSongIndex = currentSongIndex+1;
                }

                //playing the next song
                MultiprocessPreferences.getReader(MusicPlaybackService.this).edit().putInt("current_song_pos", currentSongIndex).apply();
                // The id and a zero offset are stored with the index so readers of these keys see
                // the new song from its start. playCurrentSong itself picks the song by
                // current_song_pos.
                MultiprocessPreferences.getReader(MusicPlaybackService.this).edit().putLong("current_song_id",
                        songList.get(currentSongIndex).id).apply();
                MultiprocessPreferences.getReader(MusicPlaybackService.this).edit().putLong("current_song_seeked", 0L).apply();

                //calling play function
                try {
                    playbackBinder.playCurrentSong();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }


            } else {

                // End of list without repeat: rewind the stored position to the first song but do
                // not start it. The notification then shows that song with the play icon, and the
                // session is closed.
                currentSongIndex  = 0;
                MultiprocessPreferences.getReader(MusicPlaybackService.this).edit().putInt("current_song_pos", currentSongIndex).apply();
                MultiprocessPreferences.getReader(MusicPlaybackService.this).edit().putLong("current_song_id",
                        songList.get(currentSongIndex).id).apply();
                MultiprocessPreferences.getReader(MusicPlaybackService.this).edit().putLong("current_song_seeked", 0L).apply();


                Intent intent = new Intent(PlayerBroadcastKeys.refreshPlayerAction);
                sendBroadcast(intent);
                currentSong = MediaUtils.getSong(songList.get(currentSongIndex).id, MusicPlaybackService.this, true);
                updateNotification(currentSong);
                endSession(false);

            }
        }
    };


    //Broadcast Receiver
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            // Locks the binder, so this cannot interleave with a synchronized binder call or with
            // the loader task.
            synchronized (playbackBinder) {
                //pause the mediaPlayer
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    endSession(false);
                    // Clearing the counted id makes the next start of this song count as a new
                    // play.
                    currentSongId = 0;
                }
                // The position is stored even when nothing was playing, so a later play() resumes
                // from here.
                MultiprocessPreferences.getReader(MusicPlaybackService.this).edit().putLong("current_song_seeked", mediaPlayer.getCurrentPosition()).apply();
                stopSelf();
                // Passing true to stopForeground also removes the notification.
                stopForeground(true);
                Intent intent = new Intent(PlayerBroadcastKeys.refreshPlayerAction);
                sendBroadcast(intent);
            }
        }
    };

    BroadcastReceiver playPauseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            synchronized (playbackBinder) {
                try {

                    if(playbackBinder.isPlaying()) {
                        playbackBinder.pause();
                    }
                    else {
                        playbackBinder.play();
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Rebuilds the notification so the play/pause icon matches the new state, using
                // the songList and currentSongIndex that the last binder call left.
                currentSong = MediaUtils.getSong(songList.get(currentSongIndex).id,MusicPlaybackService.this, true);
                updateNotification(currentSong);
            }
        }
    };

    BroadcastReceiver nextReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            synchronized (playbackBinder) {
                currentSongIndex = MultiprocessPreferences.getReader(MusicPlaybackService.this)
                .getInt("current_song_pos", 0);
                songList = MediaUtils.loadCurrentPlaylist(MusicPlaybackService.this);

                // Moves forward only when a song follows. On the last song nothing changes except
                // a redraw of the notification, and repeat mode is not consulted.
                if(currentSongIndex < songList.size()-1) {
                    //playing the next song
                    MultiprocessPreferences.getReader(MusicPlaybackService.this).edit().putInt("current_song_pos", currentSongIndex+1).apply();
                    // The index must be stored first, because playCurrentSong reads
                    // current_song_pos to choose the song.
                    MultiprocessPreferences.getReader(MusicPlaybackService.this).edit().putLong("current_song_id",
                            songList.get(currentSongIndex+1).id).apply();
                    //Updating the player UI
                    Intent nextSongIntent = new Intent(PlayerBroadcastKeys.refreshPlayerAction);
                    sendBroadcast(nextSongIntent);

                    //calling play function
                    try {
                        // Returns at once. Loading happens in playCurrentSong's background task,
                        // which posts the new song's notification when it starts playing.
                        playbackBinder.playCurrentSong();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
                // currentSong still holds the previous song here; the loader's own
                // updateNotification call replaces this redraw.
                updateNotification(currentSong);
            }
        }
    };

    BroadcastReceiver previousReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            synchronized (playbackBinder) {

                currentSongIndex = MultiprocessPreferences.getReader(MusicPlaybackService.this)
                        .getInt("current_song_pos", 0);
                songList = MediaUtils.loadCurrentPlaylist(MusicPlaybackService.this);

                // Moves back only from an index above 0; on the first song, only the notification
                // is redrawn.
                if(currentSongIndex>0) {
                    //playing the previous song
                    MultiprocessPreferences.getReader(MusicPlaybackService.this).edit().putInt("current_song_pos", currentSongIndex-1).apply();
                    MultiprocessPreferences.getReader(MusicPlaybackService.this).edit().putLong("current_song_id",
                            songList.get(currentSongIndex-1).id).apply();

                    Intent prevSongIntent = new Intent(PlayerBroadcastKeys.refreshPlayerAction);
                    sendBroadcast(prevSongIntent);
                    //calling play function
                    try {
                        playbackBinder.playCurrentSong();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                updateNotification(currentSong);
            }
        }
    };

    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            //ignore the sticky broadcast delivered when the receiver is registered
            if (headsetReceiver.isInitialStickyBroadcast()) {
                return;
            }
            //detect headset status
            int headsetStatus = intent.getIntExtra("state", 1);
            switch (headsetStatus) {
                case 0: //unplugged
                    try {
                        if(playbackBinder.isPlaying()) {
                            //inform the playback service
                            playbackBinder.pause();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
            }
        }
    };

    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // TIME_TICK arrives once a minute. The work below runs only when the formatted clock
            // reads exactly 00:00:00 while a session is open.
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            String time = new SimpleDateFormat("HH:mm:ss",
                    Locale.getDefault()).format(calendar.getTime());

            //check for new day
            if (time.equals("00:00:00") && sessionOpen) {
                // Splits the open session at midnight. endSession(true) files it under the day
                // just ended and skips its close broadcast, then a new session starts now, so
                // listeners never see the session closed.
                endSession(true);
                sessionOpen = true;
                sessionStartTime = calendar.getTimeInMillis();
                if (mediaPlayer.isPlaying()) {
                    // midnightPending lets countSongPlay count the playing song again, which gives
                    // it a row for the new date.
                    midnightPending = true;
                    countSongPlay(currentSongId);
                }
                Intent dayIntent = new Intent(PlayerBroadcastKeys.dateChangedKey);
                sendBroadcast(dayIntent);
            }
        }
    };

    /**
     * Adds one to today's count for songID in SongCounter, keyed by song id and a yyyy-MM-dd date
     * string. An existing row is incremented; otherwise a row with count 1 is inserted. A call
     * with the id already counted is ignored unless midnightPending or replayPending is set or
     * currentSongId was reset to 0. Example: song 42 is counted, paused and resumed, calling this
     * with 42 again, and nothing changes. After recountCurrentSong sets replayPending, today's
     * count for 42 goes from 1 to 2.
     */
    private void countSongPlay(long songID) {
        //skip if this song was already counted and nothing is pending
        if (currentSongId == songID && !midnightPending && !replayPending) {
            return;
        }

        //set the current song
        currentSongId = songID;

        //turn off pending flags
        if (midnightPending) {
            midnightPending = false;
        }
        if (replayPending) {
            replayPending = false;
        }

        // The date uses the default locale and time zone, so each row belongs to the device's
        // local calendar day.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // Opens media.db with schema version 3 through the helper; both the cursor and the
        // database are closed at the end of this method.
        PlayerDatabaseHelper playerDatabaseHelper =
                new PlayerDatabaseHelper(this, "media.db", null, 3);
        //get a writable database instance
        SQLiteDatabase sqlDB = playerDatabaseHelper.getWritableDatabase();

        //get the current time
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        ContentValues songValues = new ContentValues();
        //query for current song play count in the counter table
        Cursor queryCursor = sqlDB.query("SongCounter",
                new String[]{PlayerBroadcastKeys.countKey},
                "Song_Id = "
                        +currentSongId+ " AND "+PlayerBroadcastKeys.dateKey+" = '"+dateFormat.format(calendar.getTime())+"'", null, null, null, null);
        //currentSong already has an entry in the database
        if (queryCursor.getCount() > 0) {
            //get the current count
            queryCursor.moveToNext();
            // Only the first matching row is read. The update below rewrites every row for this
            // song and date with that count plus one.
            int songCount = queryCursor.getInt(0);
            //increment the count
            songCount++;
            //put new count back in
            songValues.put(PlayerBroadcastKeys.countKey, songCount);
            //update today's entry for the current song
            sqlDB.update("SongCounter", songValues,
                    "Song_Id = " + currentSongId + " AND " + PlayerBroadcastKeys.dateKey + " = '"
                            + dateFormat.format(calendar.getTime()) + "'", null);
        }
        //currentSong not already in database
        else {
            // First play of this song today: a new row with count 1 for today's date.
            songValues.put(PlayerBroadcastKeys.countKey, 1);
            songValues.put("Song_Id", currentSongId);
            songValues.put(PlayerBroadcastKeys.dateKey, dateFormat.format(calendar.getTime()));
            //insert it into the database
            sqlDB.insert("SongCounter", null, songValues);
        }

        queryCursor.close();
        sqlDB.close();
        // Listeners are told after the database is closed, so a reader sees the new count.
        sendBroadcast(new Intent(PlayerBroadcastKeys.songCounterUpdateAction));
    }

    /**
     * Rebuilds the foreground notification from scratch for currSong. It has a compact layout and,
     * from Jelly Bean on, an expanded one. Both show title, artist and art plus four buttons whose
     * broadcasts reach the receivers registered in onCreate. The play/pause icon reflects whether
     * mediaPlayer is playing at the moment of the call, so callers invoke this after changing the
     * player state.
     */
    private void updateNotification(Song currSong) {

        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_view);

        // Tapping the notification opens MainActivity with its parent activities on the back
        // stack. FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of
        // creating another.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingContentIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        notificationBuilder.setContent(remoteViews);
        notificationBuilder.setContentIntent(pendingContentIntent);
        Notification notification = notificationBuilder.build();

        // Notification controls button
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("Stop_Service"), 0);
        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("Play_Pause"), 0);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("Play_Next"), 0);
        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("Play_Prev"), 0);

        // Attaching the buttons to the button clicks
        remoteViews.setOnClickPendingIntent(R.id.iv_cross, stopPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_play_pause, playPausePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_next, nextPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_prev, previousPendingIntent);

        // Check to see whether mediaPlayer is playing or not
        if(mediaPlayer.isPlaying()) {
            remoteViews.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_action_pause1);
        }
        else {
            remoteViews.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_action_play1);
        }

        //updating album art layout
        if(currSong.albumArt.length()==0)
            remoteViews.setImageViewResource(R.id.iv_album_art, R.drawable.album_art_blank);
        else {
            // An empty albumArt path shows the blank art. Otherwise the file is decoded and
            // cropped to a 300x300 thumbnail, and the blank art is used when no bitmap results.
            Bitmap bitmap = BitmapFactory.decodeFile(currSong.albumArt);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 300, 300);
            if (bitmap != null)
                remoteViews.setImageViewBitmap(R.id.iv_album_art, bitmap);
            else
                remoteViews.setImageViewResource(R.id.iv_album_art, R.drawable.album_art_blank);
        }
        remoteViews.setTextViewText(R.id.tv_title, currSong.title);
        remoteViews.setTextViewText(R.id.tv_artist, currSong.artist);



        // bigContentView exists only from Jelly Bean on, so older versions get just the compact
        // view.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            RemoteViews expandedRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_view_expanded);
            expandedRemoteViews.setTextViewText(R.id.tv_title, currSong.title);
            expandedRemoteViews.setTextViewText(R.id.tv_album, currSong.album);
            expandedRemoteViews.setTextViewText(R.id.tv_artist, currSong.artist);

            //updating album art layout
            if(currSong.albumArt.length()==0)
                expandedRemoteViews.setImageViewResource(R.id.iv_album_art, R.drawable.album_art_blank);
            else {
                Bitmap bitmap = BitmapFactory.decodeFile(currSong.albumArt);
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 300, 300);
                if (bitmap != null)
                    expandedRemoteViews.setImageViewBitmap(R.id.iv_album_art, bitmap);
                else
                    expandedRemoteViews.setImageViewResource(R.id.iv_album_art, R.drawable.album_art_blank);
            }

            // Attaching the buttons to the button clicks
            expandedRemoteViews.setOnClickPendingIntent(R.id.iv_cross, stopPendingIntent);
            expandedRemoteViews.setOnClickPendingIntent(R.id.iv_play_pause, playPausePendingIntent);
            expandedRemoteViews.setOnClickPendingIntent(R.id.iv_next, nextPendingIntent);
            expandedRemoteViews.setOnClickPendingIntent(R.id.iv_prev, previousPendingIntent);

            if(mediaPlayer.isPlaying())
                expandedRemoteViews.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_action_pause1);
            else
                expandedRemoteViews.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_action_play1);
            notification.bigContentView=expandedRemoteViews;
        }
        // Every call uses id 1, so each one replaces the single notification and keeps the service
        // in the foreground.
        startForeground(1, notification);
    }

    // Record a session ending
    private void endSession(boolean nextday) {
        // Writes the open session's start and end millis and its date to SessionStatisticsTable
        // and marks it closed. When no session is open nothing is written, so repeated pause or
        // stop calls add no rows.
        if(sessionOpen) {
            sessionOpen = false;
            long sessionEndTime;
            Calendar nowTime = Calendar.getInstance(Locale.getDefault());
            sessionEndTime = nowTime.getTimeInMillis();
            // Enter in database
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            PlayerDatabaseHelper playerDatabaseHelper =
                    new PlayerDatabaseHelper(this, "media.db", null, 3);

            SQLiteDatabase sqlDB = playerDatabaseHelper.getWritableDatabase();
            ContentValues sessionValues = new ContentValues();
            sessionValues.put(PlayerBroadcastKeys.startTimeKey, sessionStartTime);
            sessionValues.put(PlayerBroadcastKeys.endTimeKey, sessionEndTime);
            if(nextday)
                nowTime.add(Calendar.DATE, -1);
            // With nextday the date is moved back one day, because the midnight tick calls this
            // just after the date changed. A session ended at 00:00 is therefore dated the day
            // that just finished.
            sessionValues.put(PlayerBroadcastKeys.dateKey, dateFormat.format(nowTime.getTime()));
            sqlDB.insert("SessionStatisticsTable", null, sessionValues);
            sqlDB.close();
            sessionStartTime = 0;
            if(!nextday) {
                //Broadcast session close
                sessionIntent = new Intent(PlayerBroadcastKeys.sessionStatusChangedAction);
                sessionIntent.putExtra("is_session_open", sessionOpen);
                sendBroadcast(sessionIntent);
            }
        }
    }

    //the playback service's binder
    private final RemoteMusicService.Stub playbackBinder = new RemoteMusicService.Stub() {

        // Synchronized binder methods lock playbackBinder itself, the same monitor the
        // notification receivers and the loader task take. Calls from clients and from this
        // service's own receivers therefore run one at a time. getAudioSessionId and shutDown do
        // not lock.
        @Override
        public synchronized void togglePlayPause() throws RemoteException {

            if(isPlaying()) {
                pause();
            }
            else {
                play();
            }
        }

        @Override
        public synchronized void seekTo(int position) throws RemoteException {

            mediaPlayer.seekTo(position);
        }

        @Override
        public int getAudioSessionId() throws RemoteException {

            // Set once in onCreate and reapplied after each reset, so the value stays valid for
            // the service's lifetime.
            return audioSessionId;
        }

        @Override
        public synchronized long getSessionStartTime() throws RemoteException {

            // Returns 0 while no session is open.
            return sessionStartTime;
        }

        @Override
        public synchronized void restartSession() throws RemoteException {
            // Moves the start of the current session to now without closing it or writing a row.
            Calendar nowTime = Calendar.getInstance(Locale.getDefault());
            sessionStartTime = nowTime.getTimeInMillis();
        }

        @Override
        public synchronized void recountCurrentSong() throws RemoteException {
            // While playing, replayPending lets countSongPlay count the current song once more
            // today. When not playing, clearing the id makes the next start count instead.
            if (mediaPlayer.isPlaying()) {
                replayPending = true;
                countSongPlay(currentSongId);
            } else {
                currentSongId = 0;
            }
        }


        @Override
        public synchronized boolean isPlaying() throws RemoteException {

            return mediaPlayer.isPlaying();
        }

        @Override
        public synchronized long getPosition() throws RemoteException {

            return mediaPlayer.getCurrentPosition();
        }


        // Starts the song at current_song_pos from its beginning, with no saved offset, unlike
        // play(). The synchronized method only requests focus, registers receivers and launches
        // the task, then returns. The task does the blocking prepare() on a background thread and
        // takes the binder lock itself, since the method's lock is released by then.
        @Override
        public synchronized void playCurrentSong() throws RemoteException {

            // Request audio focus
            audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // inform the audio manager we're now handling media buttons
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            //setup registration for Headset change
            registerReceiver(headsetReceiver,
                    new IntentFilter("android.intent.action.HEADSET_PLUG"));
            // Start playing the new song
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // the list, index, song and player are shared with the binder calls and the notification's buttons
                    synchronized (playbackBinder) {

                        // Each start opens media.db once; the finally block closes it whether or
                        // not the song started.
                        PlayerDatabaseHelper playerDatabaseHelper =
                                new PlayerDatabaseHelper(MusicPlaybackService.this,
                                        "media.db", null, 3);
                        SQLiteDatabase sqlDB = playerDatabaseHelper.getWritableDatabase();

                        // checking if the mediaPlayer was used to play an audio track
                        if(mediaPlayer.isPlaying()) {
                            //stop the mediaPlayer
                            mediaPlayer.stop();
                        }
                        //reset the mediaPlayer
                        mediaPlayer.reset();
                        // reset() returns the player to idle and clears its settings, so the fixed
                        // audio session is set again before the new source, keeping the equalizer
                        // bound.
                        mediaPlayer.setAudioSessionId(audioSessionId);
                        try {

                            // Reload the song list
                            songList = MediaUtils.loadCurrentPlaylist(MusicPlaybackService.this);
                            // The caller chooses the song by writing current_song_pos before
                            // calling; the playlist is reloaded so the index refers to the current
                            // list.
                            currentSongIndex  = MultiprocessPreferences.getReader(MusicPlaybackService.this)
                                    .getInt("current_song_pos", 0);
                            // getSong loads the full details for the playlist entry's id, and its
                            // path becomes the player's URI. prepare() below blocks until the
                            // source is ready, which is why this work runs off the caller's
                            // thread.
                            currentSong = MediaUtils.getSong(songList.get(currentSongIndex).id,MusicPlaybackService.this, true);
                            // Set the data source of MediaPlayer to the selected song
                            mediaPlayer.setDataSource(MusicPlaybackService.this,
                                    Uri.parse(currentSong.path));
                            //prepare for playback
                            mediaPlayer.prepare();
                            //start playback
                            mediaPlayer.start();


                            //count this play for today
                            countSongPlay(songList.get(currentSongIndex).id);

                            // Session Management
                            Calendar nowTime = Calendar.getInstance(Locale.getDefault());
                            // A session is opened only if none is running, so moving between songs
                            // keeps the session's start time. Listeners are told only when a
                            // session opens.
                            if(!sessionOpen) {
                                sessionOpen = true;
                                sessionStartTime = nowTime.getTimeInMillis();
                                //broadcast session open
                                sessionIntent = new Intent(PlayerBroadcastKeys.sessionStatusChangedAction);
                                sessionIntent.putExtra("is_session_open", sessionOpen);
                                sendBroadcast(sessionIntent);
                            }
                            updateNotification(currentSong);

                            //perform entry/update on the activity table
                            Cursor queryCursor = sqlDB.query("ActivityTable", new String[] {"Play_Frequency"},
                                    "Song_Id = "
                                            +songList.get(currentSongIndex).id, null, null, null, null);
                            // One ActivityTable row per song id. A first play inserts the song's
                            // details with Play_Frequency 1 and Rating 0.0. Later plays increment
                            // Play_Frequency and refresh Album_Id, the active flag and Timemillis;
                            // for example, a row with Play_Frequency 4 becomes 5.
                            ContentValues songValues = new ContentValues();
                            songValues.put("Timemillis", nowTime.getTimeInMillis());
                            if(queryCursor.getCount() == 0) {

                                songValues.put("Song_Id", songList.get(currentSongIndex).id);
                                songValues.put("Play_Frequency", 1);
                                songValues.put("Rating", 0.0);
                                songValues.put("Song_Title", currentSong.title);
                                songValues.put("Artist", currentSong.artist);
                                songValues.put("Album", currentSong.album);
                                songValues.put("Album_art", currentSong.albumArt);
                                songValues.put("Album_Id", currentSong.albumId);
                                songValues.put("Media_URI", currentSong.path);
                                songValues.put("Song_Duration", currentSong.duration);
                                songValues.put(PlayerBroadcastKeys.isActiveKey, 1);
                                sqlDB.insert("ActivityTable", null, songValues);

                            } else{
                                queryCursor.moveToNext();
                                int songCount = queryCursor.getInt(0);
                                songValues.put(PlayerBroadcastKeys.isActiveKey, 1);
                                songValues.put("Album_Id", currentSong.albumId);
                                //increment the play count
                                songValues.put("Play_Frequency", songCount + 1);

                                sqlDB.update("ActivityTable", songValues,
                                        "Song_Id = " + songList.get(currentSongIndex).id, null);

                            }
                            queryCursor.close();

                            // Sent only when everything above succeeded. On a caught exception the
                            // stack trace is printed, and no refresh is sent from here.
                            Intent refreshIntent = new Intent(PlayerBroadcastKeys.refreshPlayerAction);
                            sendBroadcast(refreshIntent);
                        }

                        // catching exception
                        catch(IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch(SecurityException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            //close the database
                            sqlDB.close();
                        }

                        // No result is produced. onPostExecute passes null to the empty
                        // onSongLoaded hook on the main thread.
                        return null;
                    }
                }


                @Override
                protected void onPostExecute(String result) {

                    onSongLoaded(result);
                }

                protected void onSongLoaded(String result)
                {
                }
            }.execute(null, null, null);
        }


        // Acts only while playing. It pauses, closes the session, and stores the position in
        // current_song_seeked so play() can resume there, then refreshes the UI and notification.
        // For example, pausing at 73500 ms stores 73500.
        @Override
        public synchronized void pause() throws RemoteException {
            // checking if the mediaPlayer was used to play an audio track
            if(mediaPlayer.isPlaying()) {
                //pause the mediaPlayer
                mediaPlayer.pause();
                endSession(false);
                seekPosition = mediaPlayer.getCurrentPosition();
                MultiprocessPreferences.getReader(MusicPlaybackService.this)
                        .edit().putLong("current_song_seeked", seekPosition).apply();
                Intent intent = new Intent(PlayerBroadcastKeys.refreshPlayerAction);
                sendBroadcast(intent);

                currentSong = MediaUtils.getSong(songList.get(currentSongIndex).id,MusicPlaybackService.this, true);
                updateNotification(currentSong);
            }
        }

        // Resumes the song at current_song_pos from current_song_seeked. The player is reset and
        // the source prepared again instead of simply restarted, so it resumes from the stored
        // keys even in a newly created service. This runs on the calling thread, so prepare()
        // blocks the caller.
        @Override
        public synchronized void play() throws RemoteException {
            // If not playing then only play
            if(!mediaPlayer.isPlaying()) {
                // Request audio focus
                audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // inform the audio manager we're now handling media buttons
                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
                //setup registration for Headset change
                registerReceiver(headsetReceiver,
                        new IntentFilter("android.intent.action.HEADSET_PLUG"));

                //reset the mediaPlayer
                mediaPlayer.reset();
                mediaPlayer.setAudioSessionId(audioSessionId);
                currentSongIndex = MultiprocessPreferences.getReader(MusicPlaybackService.this)
                        .getInt("current_song_pos", 0);
                // Example: a pause at 73500 ms stored 73500, so after prepare() the player seeks
                // to 73500 and continues from there.
                seekPosition = (int)MultiprocessPreferences.getReader(MusicPlaybackService.this)
                        .getLong("current_song_seeked",0L);
                try {

                    // Reload the song list
                    songList = MediaUtils.loadCurrentPlaylist(MusicPlaybackService.this);
                    currentSong = MediaUtils.getSong(songList.get(currentSongIndex).id,MusicPlaybackService.this, true);

                    mediaPlayer.setDataSource(MusicPlaybackService.this,
                            Uri.parse(currentSong.path));
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.start();
                    // On a plain resume the same id was already counted, so this changes nothing.
                    // It counts only after the id was reset to 0 or a pending flag was set.
                    countSongPlay(songList.get(currentSongIndex).id);

                    Calendar nowTime = Calendar.getInstance(Locale.getDefault());
                    // Unlike playCurrentSong, the session is opened and announced whether or not
                    // one was already open.
                    sessionOpen = true;
                    sessionStartTime = nowTime.getTimeInMillis();
                    //broadcast session open
                    sessionIntent = new Intent(PlayerBroadcastKeys.sessionStatusChangedAction);
                    sessionIntent.putExtra("is_session_open", sessionOpen);
                    sendBroadcast(sessionIntent);

                    updateNotification(currentSong);
                    //perform entry/update on the activity table
                    PlayerDatabaseHelper playerDatabaseHelper =
                            new PlayerDatabaseHelper(MusicPlaybackService.this,
                                    "media.db", null, 3);

                    SQLiteDatabase sqlDB = playerDatabaseHelper.getWritableDatabase();
                    Cursor queryCursor = sqlDB.query("ActivityTable", new String[]{"Play_Frequency"},
                            "Song_Id = "
                                    +songList.get(currentSongIndex).id, null, null, null, null);

                    ContentValues songValues = new ContentValues();
                    // A resume refreshes Timemillis, Album_Id and the active flag but leaves
                    // Play_Frequency unchanged, so only playCurrentSong counts new plays here. A
                    // missing row is inserted with frequency 1.
                    songValues.put("Timemillis", nowTime.getTimeInMillis());
                    if(queryCursor.getCount() == 0) {
                        songValues.put("Song_Id", songList.get(currentSongIndex).id);
                        songValues.put("Play_Frequency", 1);
                        songValues.put("Rating", 0.0);

                        songValues.put("Song_Title", currentSong.title);
                        songValues.put("Artist", currentSong.artist);
                        songValues.put("Album", currentSong.album);
                        songValues.put("Album_art", currentSong.albumArt);
                        songValues.put("Album_Id", currentSong.albumId);
                        songValues.put("Media_URI", currentSong.path);
                        songValues.put("Song_Duration", currentSong.duration);
                        songValues.put(PlayerBroadcastKeys.isActiveKey, 1);
                        sqlDB.insert("ActivityTable", null, songValues);

                    }else{
                        queryCursor.moveToNext();
                        songValues.put(PlayerBroadcastKeys.isActiveKey, 1);
                        songValues.put("Album_Id", currentSong.albumId);
                        sqlDB.update("ActivityTable", songValues,
                                "Song_Id = " + songList.get(currentSongIndex).id, null);

                    }
                    queryCursor.close();


                    sqlDB.close();
                    Intent refreshIntent = new Intent(PlayerBroadcastKeys.refreshPlayerAction);
                    sendBroadcast(refreshIntent);
                }

                // catching exception
                catch(IllegalArgumentException e) {
                    e.printStackTrace();
                } catch(SecurityException e) {
                    e.printStackTrace();
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // the song could not be started: let the screens show that nothing plays
                if(!mediaPlayer.isPlaying()) {
                    sendBroadcast(new Intent(PlayerBroadcastKeys.refreshPlayerAction));
                }

            }
        }

        @Override
        public synchronized long getDuration() throws RemoteException {

            return mediaPlayer.getDuration();
        }

        @Override
        public void shutDown() throws RemoteException {

            // Leaves the foreground state, dropping the notification, and asks the service to
            // stop.
            stopForeground(true);
            stopSelf();
        }
    };


    @Override
    public IBinder onBind(Intent intent) {

        return playbackBinder;
    }

    @Override
    public void onCreate() {
        // Shared builder: setOngoing keeps the notification from being swiped away, and
        // updateNotification sets new content on it each time.
        notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.noti_icon).setOngoing(true);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock named after this class. Because it is not reference counted, the
        // single release() in onDestroy frees it however many times it was acquired.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        //keep the wake lock until release() is called
        wakeLock.setReferenceCounted(false);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Component handed to the audio manager as the media-button receiver on each play.
        mediaButtonReceiver =
                new ComponentName(getPackageName(),
                        MyMediaButtonReceiver.class.getName());

        // These action strings match the PendingIntents built in updateNotification. TIME_TICK is
        // delivered only to receivers registered at runtime, as here.
        registerReceiver(stopReceiver, new IntentFilter("Stop_Service"));
        registerReceiver(playPauseReceiver, new IntentFilter("Play_Pause"));
        registerReceiver(nextReceiver, new IntentFilter("Play_Next"));
        registerReceiver(previousReceiver, new IntentFilter("Play_Prev"));
        registerReceiver(timeTickReceiver, new IntentFilter("android.intent.action.TIME_TICK"));

        // Create the mediaPlayer
        mediaPlayer = new MediaPlayer();
        //initialize
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // The completion listener handles advancing, repeating and stopping at the end of the
        // list.
        mediaPlayer.setOnCompletionListener(completionListener);
        // Starts from the stored offset so a play() right after creation resumes where the last
        // pause left off.
        seekPosition = (int)MultiprocessPreferences.getReader(this).getLong("current_song_seeked",0L);
        //create the equalizer
        audioSessionId = mediaPlayer.getAudioSessionId();
        // Equalizer at priority 0 on the player's session. It keeps applying across resets because
        // every play path sets audioSessionId again.
        equalizer = new Equalizer(0, audioSessionId);

        if(MultiprocessPreferences.getReader(this).getBoolean("is_equalizer_active", true)){
            // With presets available, the stored current_preset is tried first. If usePreset
            // throws, for example for an index beyond the device's presets, the stored per-band
            // levels eqv0, eqv1 and so on are applied instead. With no presets, no levels are set
            // and the equalizer is just enabled.
            if (equalizer.getNumberOfPresets() > 0){
                try {
                    equalizer.usePreset((short) MultiprocessPreferences.getReader(this)
                                    .getInt("current_preset", 0)
                    );
                }catch (Exception e){
                    for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
                        equalizer.setBandLevel((short) i, (short) MultiprocessPreferences.getReader(this)
                                .getInt("eqv" + i, 0));

                    }
                }

            }
            equalizer.setEnabled(true);
        } else
            equalizer.setEnabled(false);

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener, and no advance to the next song follows an error.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                System.out.println("error ...."+what);
                return true;
            }
        });
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any open session and clears the counted id before resources are released.
        endSession(false);
        currentSongId = 0;
        //release the audio focus
        audioManager.abandonAudioFocus(audioFocusListener);
        //release the wake lock
        wakeLock.release();
        //unregister remote control receiver
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);

        // Each receiver is unregistered on its own, catching IllegalArgumentException. One that
        // was never registered, such as headsetReceiver before any play, therefore does not stop
        // the rest of the teardown.
        try {
            unregisterReceiver(stopReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(playPauseReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(nextReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(previousReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(timeTickReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The equalizer is released before the player whose session it is attached to.
        equalizer.release();
        //check if the mediaPlayer is in use
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        try {
            // shutDown is called directly on the local binder to leave the foreground state and
            // request the stop.
            playbackBinder.shutDown();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
