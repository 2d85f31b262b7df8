/*
 * Drives the now-playing screen: it shows the current song and its progress, the current playlist,
 * and today's listening time, play counts and a chart of the past seven days. Playback itself runs
 * behind the bound RemoteMusicService interface, while the current position, song id, seek offset
 * and repeat mode are read and written through MultiprocessPreferences, so the service and this
 * screen share that state. The service is bound in onStart and unbound in onStop, and the
 * broadcast receivers are registered in onResume and unregistered in onPause. Statistics come from
 * the SessionStatisticsTable and SongCounter tables of media.db, matched by a yyyy-MM-dd date
 * string.
 */
package com.brisavex.neonplayer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.player.remoteservice.RemoteMusicService;
import com.brisavex.neonplayer.utils.MediaUtils;
import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.MusicPlaybackService;
import com.brisavex.neonplayer.utils.PlayerBroadcastKeys;
import com.brisavex.neonplayer.utils.PlayerDatabaseHelper;
import com.brisavex.neonplayer.utils.Song;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class NowPlayingFragment extends android.support.v4.a.m implements View.OnClickListener, View.OnTouchListener {

    /**
     * isServiceBound is set when the service connects and cleared on disconnect and in onStop;
     * every call on playbackService outside onServiceConnected and the click handlers is guarded
     * by it. isPlaying mirrors the play/pause icon so that the play/pause button knows which way
     * to toggle.
     */
    boolean isServiceBound, isPlaying;
    Handler handler;
    SharedPreferences prefs;
    /**
     * Length of the current song in milliseconds, set by updateNowPlaying and reloadPlaylist;
     * progressUpdater and the seek bar use it to convert between playback position and bar
     * progress.
     */
    long duration;
    LinearLayout prevLayout, nextLayout, shuffleLayout, noSessionDataLayout,
            statisticsLayout, parentLayout, repeatLayout;
    Typeface condensedTypeface;
    TextView songNameText, artistText, albumText, durationText, timeText, statusText,
            dailyIntakeTitle, songCounterTitle, weeklyTitle, noDataText, songsCountText;
    ListView playlistView;
    SeekBar seekBar;
    ImageView albumArtView, playPauseImage, repeatImage;
    TextView dailyIntakeText, songCounterText, uniqueSongCounterText;
    SimpleDateFormat dateFormat;
    CountDownTimer sessionTimer;
    /**
     * Stays null until onServiceConnected runs and is not cleared on disconnect, so isServiceBound
     * is the flag to check before using it.
     */
    private RemoteMusicService playbackService;
    private ArrayList<Song> playlist;
    private PlaylistAdapter playlistAdapter;
    /**
     * Marks sessionTotalMillis as current for today; clearing it makes the next updateDailyIntake
     * query the database again.
     */
    private boolean statsLoaded;
    /**
     * Sum in milliseconds of today's stored sessions, cached so the half-second timer ticks do not
     * hit the database each time.
     */
    private long sessionTotalMillis;
    private BarChart chart;
    /**
     * Becomes true as soon as any of the last seven days has listening time and is set back to
     * false only by the reset dialog; TimeValueFormatter reads it to hide the labels of the sample
     * bars.
     */
    private boolean hasWeeklyData;

    /**
     * Self-repeating task: each run reads the position from the service, updates the time text and
     * seek bar, and posts itself again 100 ms later. It keeps running until
     * handler.removeCallbacks(progressUpdater) is called.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            long currentDuration = 0;

            try {
                // On a RemoteException the position stays 0, so the bar and time briefly show the
                // start of the song.
                currentDuration = playbackService.getPosition();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The progress is taken against the duration field, so it matches the song last loaded
            // by updateNowPlaying or reloadPlaylist.
            int progress = MediaUtils.getProgressPercent(currentDuration, duration);

            timeText.setText(MediaUtils.formatDuration(currentDuration));

            seekBar.setProgress(progress);

            // Schedule the next update
            handler.postDelayed(this, 100);

        }
    };

    /**
     * Android sends the TIME_TICK broadcast once a minute; this receiver uses it to refresh the
     * statistics when the day rolls over.
     */
    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            try {
                // Only a tick at exactly midnight while no session is open triggers the reload;
                // with an open session, the reload is left to other paths.
                if (hourFormat.format(calendar.getTime()).equals("00:00:00")
                        && playbackService.getSessionStartTime() == 0) {
                    loadWeeklyChart();
                    updateDailyIntake();
                    updateSongCounter();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the completeKey broadcast by scrolling the list to the stored current position and
     * redrawing the rows, so that the highlight moves to the new song.
     */
    BroadcastReceiver songChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // In repeat mode 2 (repeat one) the same song plays again, so the list is not
            // scrolled.
            if (MultiprocessPreferences.getReader(j()).getInt("repeat_mode", 0) != 2) {
                playlistView.smoothScrollToPosition(MultiprocessPreferences.getReader(j())
                        .getInt("current_song_pos", 0));
            }
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * On the refresh action it scrolls to the stored position and reloads the song details,
     * play/pause state and progress through updateNowPlaying.
     */
    BroadcastReceiver trackScrollReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            playlistView.smoothScrollToPosition(MultiprocessPreferences.getReader(j())
                    .getInt("current_song_pos", 0));
            updateNowPlaying();
        }
    };

    /**
     * Follows the service's session state: an open session starts the live timer for today's
     * total, and a closed one stops it.
     */
    BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (arg1.getBooleanExtra("is_session_open", false)) {
                sessionTimer.start();
            } else {
                sessionTimer.cancel();
                // After a session closes, the cached total is marked stale so that the next update
                // reads the stored sessions again instead of adding live time to an old sum.
                statsLoaded = false;
            }
        }
    };

    /**
     * Refreshes the play counts whenever the service reports a counted song.
     */
    BroadcastReceiver songCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            updateSongCounter();
        }
    };

    /**
     * On the date-changed broadcast, it rebuilds all three statistics views for the new day.
     */
    BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            loadWeeklyChart();
            // Must be cleared before updateDailyIntake, or that call would reuse yesterday's
            // cached total.
            statsLoaded = false;
            updateDailyIntake();
            updateSongCounter();
        }
    };

    /**
     * Turns the binder into the RemoteMusicService interface and syncs the screen with the
     * service: play/pause icon, progress loop, session timer and today's total.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName p1, IBinder p2) {

            playbackService = RemoteMusicService.Stub.asInterface(p2);
            isServiceBound = true;
            boolean isCurrentPlaying = false;
            try {
                isCurrentPlaying = playbackService.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // When already playing, the pause icon is shown and the progress loop is started;
            // otherwise the stored seek offset is displayed, since there is no live position to
            // poll.
            if (isCurrentPlaying) {
                playPauseImage.setImageResource(R.drawable.ic_action_pause);
                isPlaying = true;
                handler.post(progressUpdater);
            } else {
                playPauseImage.setImageResource(R.drawable.play);
                isPlaying = false;

                long currentDuration = MultiprocessPreferences.getReader(j())
                        .getLong("current_song_seeked", 0L);
                timeText.setText(MediaUtils.formatDuration(currentDuration));
            }

            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }

            // If a session is already running, the live timer starts so that today's total keeps
            // counting up.
            try {
                if (playbackService.getSessionStartTime() > 0) {
                    sessionTimer.start();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            updateDailyIntake();

        }

        @Override
        public void onServiceDisconnected(ComponentName p1) {
            // Only the flag is cleared; the stale playbackService reference stays, and the
            // isServiceBound guards keep it from being used.
            isServiceBound = false;
        }
    };

    /**
     * Shows today's listening time as HH:MM:SS. It adds the cached total of today's finished
     * sessions to the time elapsed in the open session, if any. It runs on every session timer
     * tick, so the database is read only when statsLoaded is false.
     */
    private void updateDailyIntake() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        if (!statsLoaded) {
            PlayerDatabaseHelper databaseHelper = new PlayerDatabaseHelper(j(),
                    "media.db", null, 3);
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            // Selects the start and end of every session stored under today's date string, which
            // is built with the same yyyy-MM-dd format used by all the statistics queries.
            Cursor cursor = database.query("SessionStatisticsTable", new String[]{
                            PlayerBroadcastKeys.startTimeKey, PlayerBroadcastKeys.endTimeKey},
                    PlayerBroadcastKeys.dateKey + " = '" + dateFormat.format(calendar.getTime()) + "'",
                    null, null, null, null);

            sessionTotalMillis = 0;
            while (cursor.moveToNext()) {
                long startTime = cursor.getLong(0);
                long endTime = cursor.getLong(1);

                long temp = endTime - startTime;
                // Rows whose end is not after their start add nothing, so a session that is still
                // open or broken cannot lower the total.
                if (temp > 0) {
                    sessionTotalMillis += temp;
                }
            }
            cursor.close();
            database.close();

            statsLoaded = true;
        }

        long duration = 0;
        try {
            // A session start later than the current time means the clock has moved back; the
            // service is told to restart the session instead of counting negative time.
            if (playbackService.getSessionStartTime() > calendar.getTimeInMillis()) {
                playbackService.restartSession();
            }

            // With an open session, the live part is now minus its start. For example, 600000 ms
            // stored plus a session started 120000 ms ago gives 720000 ms.
            if (playbackService.getSessionStartTime() > 0) {
                duration = sessionTotalMillis + calendar.getTimeInMillis() - playbackService.getSessionStartTime();
            } else {
                duration = sessionTotalMillis;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // A negative total still left means today's stored rows cannot be used, so they are
        // deleted and zero is shown.
        if (duration < 0) {
            PlayerDatabaseHelper mHelper = new PlayerDatabaseHelper(j(),
                    "media.db", null, 3);
            SQLiteDatabase db = mHelper.getWritableDatabase();

            db.delete("SessionStatisticsTable",
                    PlayerBroadcastKeys.dateKey + " = '" + dateFormat.format(calendar.getTime()) + "'",
                    null);

            db.close();
            duration = 0;
        }

        // Converted to whole seconds and split into fields, so 3725000 ms becomes 3725 s and is
        // shown as 01:02:05.
        duration /= 1000;
        dailyIntakeText.setText(String.format("%02d:%02d:%02d", duration / 3600, (duration % 3600) / 60,
                (duration % 60)));
    }

    /**
     * Shows today's plays as total/unique: the count column summed over today's SongCounter rows,
     * and the number of those rows.
     */
    private void updateSongCounter() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        PlayerDatabaseHelper mHelper = new PlayerDatabaseHelper(j(),
                "media.db", null, 3);
        SQLiteDatabase db = mHelper.getReadableDatabase();

        Cursor cursor = db.query("SongCounter",
                new String[]{PlayerBroadcastKeys.countKey},
                PlayerBroadcastKeys.dateKey + " = '" + dateFormat.format(calendar.getTime()) + "'",
                null, null, null, null);

        // Each row holds one song's play count for the day, so the sum is all plays; rows for 3, 1
        // and 2 plays give 6 total and 3 unique, shown as "06/" and "03".
        int count = 0;
        while (cursor.moveToNext()) {
            int counter = cursor.getInt(0);
            count += counter;
        }

        songCounterText.setText(String.format("%02d", count) + "/");
        // The row count is read before the cursor is closed.
        uniqueSongCounterText.setText(String.format("%02d", cursor.getCount()));

        cursor.close();
        db.close();
    }

    /**
     * Fills the bar chart with one bar for each of the seven days before today, today itself not
     * included. Each bar is the summed positive session length in milliseconds. When none of those
     * days has data, it shows fixed sample bars and the no-data overlay.
     */
    private void loadWeeklyChart() {

        // Resets any zoom or pan on the chart before the new data is applied.
        chart.fitScreen();

        PlayerDatabaseHelper mHelper = new PlayerDatabaseHelper(j(),
                "media.db", null, 3);
        SQLiteDatabase db = mHelper.getReadableDatabase();

        ArrayList<BarEntry> entries = new ArrayList<>();

        // With i counting down from 7 to 1, the first bar is seven days ago and the last is
        // yesterday, so the bars run oldest to newest from left to right.
        for (int i = 7; i >= 1; i--) {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.add(Calendar.DAY_OF_MONTH, -i);

            Cursor cursor = db.query("SessionStatisticsTable",
                    new String[]{PlayerBroadcastKeys.startTimeKey, PlayerBroadcastKeys.endTimeKey},
                    PlayerBroadcastKeys.dateKey + " = '" + dateFormat.format(calendar.getTime()) + "'",
                    null, null, null, null);

            long duration = 0;
            while (cursor.moveToNext()) {
                long startTime = cursor.getLong(0);
                long endTime = cursor.getLong(1);

                long temp = endTime - startTime;
                if (temp > 0) {
                    duration += temp;
                }
            }
            // Set only to true here and never cleared in this method, so a chart that once had
            // data keeps the real-data labels.
            if (duration > 0) {
                hasWeeklyData = true;
            }
            // The x position is 8 - i, so i = 7 gives x = 1 and i = 1 gives x = 7, which is the
            // position DayAxisValueFormatter turns back into a weekday.
            entries.add(new BarEntry(8 - i, duration));

            cursor.close();
        }

        db.close();

        // The real entries are all zero, so they are dropped and replaced with sample bars;
        // TimeValueFormatter labels these with a placeholder instead of a time.
        if (!hasWeeklyData) {
            entries.clear();
            noSessionDataLayout.setVisibility(View.VISIBLE);

            // Sample bars shown while there is no session data
            entries.add(new BarEntry(1, 5e6f));
            entries.add(new BarEntry(2, 8e6f));
            entries.add(new BarEntry(3, 6e6f));
            entries.add(new BarEntry(4, 5e6f));
            entries.add(new BarEntry(5, 2e6f));
            entries.add(new BarEntry(6, 7e6f));
            entries.add(new BarEntry(7, 3e6f));

        } else {
            noSessionDataLayout.setVisibility(View.GONE);
        }

        BarDataSet set1;

        // On later calls the existing data set is updated in place and the chart is told its data
        // changed, which keeps the colours and settings from the first call.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            set1 = (BarDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(entries);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            set1 = new BarDataSet(entries, "");
            // Seven colours, one per bar; the chart library cycles through the list by entry
            // index.
            set1.setColors(
                    Color.rgb(193, 37, 82),
                    Color.rgb(51, 51, 255),
                    Color.rgb(245, 199, 0),
                    Color.rgb(106, 150, 31),
                    Color.rgb(179, 100, 53),
                    Color.rgb(102, 178, 255),
                    Color.rgb(255, 128, 0)
            );

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            // The stored preference is a colour resource id, not a colour value, and is resolved
            // through getResources().
            data.setValueTextColor(getResources().getColor(prefs.getInt(
                    "secondary_color", R.color.blue_secondary)));
            // Bars sit one x unit apart, so a width of 0.9 leaves a small gap between them.
            data.setBarWidth(0.9f);
            chart.setData(data);
        }
        // The formatter is set on every call, so both the new and the reused data sets get the
        // hours:minutes labels.
        set1.setValueFormatter(new TimeValueFormatter());
    }

    /**
     * Reloads the now-playing panel from the stored current song id. It refreshes the list
     * highlight and syncs the play/pause icon and progress loop with the service when bound. It
     * then shows the stored seek offset, which the progress loop replaces within 100 ms if the
     * song is playing.
     */
    private void updateNowPlaying() {

        Song song = MediaUtils.getSong(MultiprocessPreferences.getReader(j())
                .getLong("current_song_id", 0L), j(), true);

        // Must be set before any progress is computed below or by progressUpdater, since both
        // divide the position by this length.
        duration = song.durationMillis;

        songNameText.setText(song.title);
        albumText.setText(song.album);
        artistText.setText(song.artist);
        durationText.setText(song.duration);
        // Picasso loads the album art from its file path, scaled and centre-cropped to 300x300,
        // and shows the blank cover until the image is ready.
        Picasso.with(j()).load(new File(song.albumArt)).placeholder(R.drawable.album_art_blank)
                .resize(300, 300).centerCrop().into(albumArtView);

        if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
        }

        // Before the service connects, the icon and loop are left alone and onServiceConnected
        // sets them later.
        if (isServiceBound) {
            boolean isCurrentPlaying = false;
            try {
                isCurrentPlaying = playbackService.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (isCurrentPlaying) {
                playPauseImage.setImageResource(R.drawable.ic_action_pause);
                isPlaying = true;
                handler.post(progressUpdater);
            } else {
                playPauseImage.setImageResource(R.drawable.play);
                isPlaying = false;
                handler.removeCallbacks(progressUpdater);
            }
        }

        long currentDuration = MultiprocessPreferences.getReader(j())
                .getLong("current_song_seeked", 0L);
        int progress = MediaUtils.getProgressPercent(currentDuration, duration);
        timeText.setText(MediaUtils.formatDuration(currentDuration));
        seekBar.setProgress(progress);
    }

    /**
     * Inflates the layout, binds the views, applies the theme stored in app_data, fills the
     * playlist, sets the repeat button from the stored mode, and configures and loads the weekly
     * chart. It also creates the session timer that onResume and the receivers start and stop.
     */
    @Override
    public View onCreateView(LayoutInflater p1, ViewGroup p2, Bundle p3) {

        View rootView = p1.inflate(R.layout.now_playing, p2, false);

        // All statistics rows are matched on this yyyy-MM-dd string, so stored dates must use the
        // same form for the queries to find them.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        Typeface digitalTypeface = Typeface.createFromAsset(j().getAssets(), "digital.ttf");
        dailyIntakeText = (TextView) rootView.findViewById(R.id.tv_daily_intake);
        dailyIntakeText.setTypeface(digitalTypeface);
        songCounterText = (TextView) rootView.findViewById(R.id.tv_song_counter);
        songCounterText.setTypeface(digitalTypeface);
        uniqueSongCounterText = (TextView) rootView.findViewById(R.id.tv_song_counter_unique);
        uniqueSongCounterText.setTypeface(digitalTypeface);
        noSessionDataLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_session_data);
        statisticsLayout = (LinearLayout) rootView.findViewById(R.id.ll_statistics);
        // A long press on the statistics panel opens a choice between clearing today's rows and
        // clearing all rows. A second dialog confirms before anything is deleted.
        statisticsLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View p1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(j());
                builder.setTitle("Reset Statistics");
                final CharSequence[] options = {"Reset Today's", "Reset All"};
                // -1 leaves no option preselected; picking one closes this dialog at once and
                // opens the confirmation, with the option text in its message.
                builder.setSingleChoiceItems(options, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p1, final int which) {
                                p1.dismiss();
                                new AlertDialog.Builder(j())
                                        .setTitle(R.string.app_name)
                                        .setMessage("Are you sure you want to "
                                                + String.valueOf(options[which]) + " statistics?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface p1, int p2) {
                                                PlayerDatabaseHelper mHelper
                                                        = new PlayerDatabaseHelper(j(),
                                                        "media.db", null, 3);
                                                SQLiteDatabase db = mHelper.getWritableDatabase();
                                                // Option 0 deletes only today's rows from both
                                                // tables; option 1 empties both tables.
                                                if (which == 0) {
                                                    Calendar calendar = Calendar.getInstance(Locale.getDefault());
                                                    db.delete("SessionStatisticsTable",
                                                            PlayerBroadcastKeys.dateKey
                                                                    + " = '" + dateFormat.format(calendar.getTime()) + "'",
                                                            null);

                                                    db.delete("SongCounter",
                                                            PlayerBroadcastKeys.dateKey + " = '" + dateFormat.format(calendar.getTime()) + "'",
                                                            null);
                                                } else {
                                                    db.delete("SessionStatisticsTable", null, null);
                                                    db.delete("SongCounter", null, null);
                                                }
                                                try {
                                                    // After the rows are gone, the service re-counts the
                                                    // current song and restarts any open session, so
                                                    // that time and plays from before the reset are not
                                                    // carried into the new totals.
                                                    playbackService.recountCurrentSong();
                                                    if (playbackService.getSessionStartTime() > 0) {
                                                        playbackService.restartSession();
                                                    }
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }

                                                if (hasWeeklyData) {
                                                    hasWeeklyData = false;
                                                }
                                                // All three views are rebuilt. statsLoaded is
                                                // cleared before updateDailyIntake so that the
                                                // deleted rows are not taken from the cache.
                                                loadWeeklyChart();
                                                statsLoaded = false;
                                                updateDailyIntake();
                                                updateSongCounter();

                                                db.close();
                                            }
                                        })
                                        .setNegativeButton("Not Sure",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface p1, int p2) {
                                                    }
                                                }).show();
                            }
                        });
                builder.setNegativeButton("Not Now", null);
                builder.create().show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        // Holds the theme choices as resource ids (colours and drawables); every lookup below
        // falls back to the blue resources when a key is missing.
        prefs = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);
        handler = new Handler();

        condensedTypeface = Typeface.createFromAsset(j().getAssets(),
                "RobotoCondensed-Light.ttf");

        playlistView = (ListView) rootView.findViewById(R.id.lv_current_playlist);

        LinearLayout playPauseLayout = (LinearLayout) rootView.findViewById(R.id.ll_play_pause);
        playPauseLayout.setOnClickListener(this);

        LinearLayout listLayout = (LinearLayout) rootView.findViewById(R.id.ll_list);
        LinearLayout playerLayout = (LinearLayout) rootView.findViewById(R.id.ll_player);

        // The view held in shuffleLayout is the one that shuffles the current playlist in onTouch;
        // prev, next and this view use touch listeners so they can show a pressed background.
        shuffleLayout = (LinearLayout) rootView.findViewById(R.id.ll_expand_player);
        shuffleLayout.setOnTouchListener(this);
        prevLayout = (LinearLayout) rootView.findViewById(R.id.ll_prev);
        prevLayout.setOnTouchListener(this);
        nextLayout = (LinearLayout) rootView.findViewById(R.id.ll_next);
        nextLayout.setOnTouchListener(this);
        repeatLayout = (LinearLayout) rootView.findViewById(R.id.ll_repeat);
        repeatLayout.setOnClickListener(this);

        songNameText = (TextView) rootView.findViewById(R.id.tv_song_name);
        artistText = (TextView) rootView.findViewById(R.id.tv_artist);
        albumText = (TextView) rootView.findViewById(R.id.tv_album);
        durationText = (TextView) rootView.findViewById(R.id.tv_duration);
        timeText = (TextView) rootView.findViewById(R.id.tv_time);

        statusText = (TextView) rootView.findViewById(R.id.tv_status);
        dailyIntakeTitle = (TextView) rootView.findViewById(R.id.tv_daily_intake_title);
        songCounterTitle = (TextView) rootView.findViewById(R.id.tv_song_counter_title);
        weeklyTitle = (TextView) rootView.findViewById(R.id.tv_weekly_title);
        noDataText = (TextView) rootView.findViewById(R.id.tv_no_data);

        TextView shuffleAllText = (TextView) rootView.findViewById(R.id.tv_shuffle_all);
        shuffleAllText.setOnClickListener(this);

        songsCountText = (TextView) rootView.findViewById(R.id.tv_no_songs);

        View view1 = rootView.findViewById(R.id.v_v1);
        View view2 = rootView.findViewById(R.id.v_v2);
        View view3 = rootView.findViewById(R.id.v_v3);
        View divider = rootView.findViewById(R.id.divider);

        albumArtView = (ImageView) rootView.findViewById(R.id.iv_mini_album_art);
        albumArtView.setOnClickListener(this);

        FrameLayout headerLayout = (FrameLayout) rootView.findViewById(R.id.fl_header_bar);

        playPauseImage = (ImageView) rootView.findViewById(R.id.iv_play_pause);
        repeatImage = (ImageView) rootView.findViewById(R.id.iv_repeat);
        parentLayout = (LinearLayout) rootView.findViewById(R.id.ll_parent);
        ImageView infoImage = (ImageView) rootView.findViewById(R.id.iv_info);
        infoImage.setOnClickListener(this);

        seekBar = (SeekBar) rootView.findViewById(R.id.sb_music_seek);
        // The seek bar drawables also come from stored resource ids, with blue defaults.
        seekBar.setProgressDrawable(getResources().getDrawable(prefs.getInt(
                "seek_style", R.drawable.music_seekbar_bg_blue)));
        seekBar.setThumb(getResources().getDrawable(prefs.getInt(
                "seek_thumb", R.drawable.seekbar_bg_thumb_blue)));
        seekBar.setThumbOffset(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar p1, int p2, boolean p3) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar p1) {
                // Stops the progress loop while the user drags, so the loop does not move the
                // thumb back to the playing position.
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar p1) {
                // Seeking happens only while bound and playing; when paused, the drag changes
                // nothing in the service and the loop is not restarted.
                if (isServiceBound) {
                    try {
                        if (playbackService.isPlaying()) {
                            // The bar progress is converted back to a position in milliseconds of
                            // the current song through the duration field.
                            int currentPosition =
                                    MediaUtils.percentOfDuration(p1.getProgress(), duration);
                            playbackService.seekTo(currentPosition);

                            handler.post(progressUpdater);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Applies the stored theme: background, secondary colour on the texts and separators, dark
        // colour on the header and statistics panel, and the button background on each control.
        parentLayout.setBackgroundColor(getResources().getColor(prefs.getInt("theme", R.color.blue_bg)));

        statusText.setTextColor(j().getResources().getColor(prefs.getInt(
                "secondary_color", R.color.blue_secondary)));
        view1.setBackgroundColor(getResources().getColor(prefs.getInt(
                "secondary_color", R.color.blue_secondary)));
        view2.setBackgroundColor(getResources().getColor(prefs.getInt(
                "secondary_color", R.color.blue_secondary)));
        view3.setBackgroundColor(getResources().getColor(prefs.getInt(
                "secondary_color", R.color.blue_secondary)));
        divider.setBackgroundColor(getResources().getColor(prefs.getInt(
                "secondary_color", R.color.blue_secondary)));
        headerLayout.setBackgroundColor(getResources().getColor(prefs.getInt(
                "dark_color", R.color.blue_dark_color)));
        statisticsLayout.setBackgroundColor(getResources().getColor(prefs.getInt(
                "dark_color", R.color.blue_dark_color)));
        dailyIntakeText.setTextColor(j().getResources().getColor(prefs.getInt(
                "secondary_color", R.color.blue_secondary)));
        songCounterText.setTextColor(j().getResources().getColor(prefs.getInt(
                "secondary_color", R.color.blue_secondary)));
        uniqueSongCounterText.setTextColor(j().getResources().getColor(prefs.getInt(
                "secondary_color", R.color.blue_secondary)));
        songCounterTitle.setTextColor(j().getResources().getColor(prefs.getInt(
                "secondary_color", R.color.blue_secondary)));
        dailyIntakeTitle.setTextColor(j().getResources().getColor(prefs.getInt(
                "secondary_color", R.color.blue_secondary)));
        weeklyTitle.setTextColor(j().getResources().getColor(prefs.getInt(
                "secondary_color", R.color.blue_secondary)));
        noDataText.setTextColor(j().getResources().getColor(prefs.getInt(
                "secondary_color", R.color.blue_secondary)));

        shuffleLayout.setBackgroundResource(prefs.getInt(
                "button_bg", R.drawable.button_bg_blue));
        playPauseLayout.setBackgroundResource(prefs.getInt(
                "button_bg", R.drawable.button_bg_blue));
        prevLayout.setBackgroundResource(prefs.getInt(
                "button_bg", R.drawable.button_bg_blue));
        nextLayout.setBackgroundResource(prefs.getInt(
                "button_bg", R.drawable.button_bg_blue));
        repeatLayout.setBackgroundResource(prefs.getInt(
                "button_bg", R.drawable.button_bg_blue));
        albumArtView.setBackgroundResource(prefs.getInt(
                "button_bg", R.drawable.button_bg_blue));

        // Reads the saved current playlist; the same list is used by the adapter, the prev/next
        // handlers and the shuffle button.
        playlist = MediaUtils.loadCurrentPlaylist(j());

        // With an empty playlist, the player controls are hidden and the status text is shown in
        // their place.
        if (playlist.size() == 0) {
            playerLayout.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);

            listLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        // Any size of 0 or 1 takes the singular word, so an empty list reads "0 Song".
        if (playlist.size() <= 1) {
            songsCountText.setText(playlist.size() + " Song");
        } else {
            songsCountText.setText(playlist.size() + " Songs");
        }

        playlistAdapter = new PlaylistAdapter(j(), R.layout.current_playlist_cell, playlist);
        playlistView.setAdapter(playlistAdapter);
        // Selecting the row above the current one puts the playing song second from the top; with
        // the current position at 0, the value passed is -1.
        playlistView.setSelection(MultiprocessPreferences.getReader(j())
                .getInt("current_song_pos", 0) - 1);

        // Repeat mode 0 shows the plain repeat icon on a normal button, 1 the same icon on a
        // selected button, and any other value the repeat-one icon on a selected button.
        if (MultiprocessPreferences.getReader(j()).getInt("repeat_mode", 0) == 0) {
            repeatImage.setImageResource(R.drawable.ic_action_repeat);
            repeatLayout.setBackgroundResource(prefs.getInt(
                    "button_bg", R.drawable.button_bg_blue));
        } else if (MultiprocessPreferences.getReader(j()).getInt("repeat_mode", 0) == 1) {
            repeatImage.setImageResource(R.drawable.ic_action_repeat);
            repeatLayout.setBackgroundResource(prefs.getInt(
                    "button_bg_selected", R.drawable.button_bg_blue_selected));
        } else {
            repeatImage.setImageResource(R.drawable.ic_action_repeat_one);
            repeatLayout.setBackgroundResource(prefs.getInt(
                    "button_bg_selected", R.drawable.button_bg_blue_selected));
        }

        // The chart is for display only: touch, zoom, legend, description, axis lines, grid lines
        // and y labels are all turned off, leaving the bars, their value labels and the weekday
        // names.
        chart = (BarChart) rootView.findViewById(R.id.chart1);

        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        chart.setTouchEnabled(false);
        chart.setScaleEnabled(false);
        chart.getAxisLeft().setDrawAxisLine(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getXAxis().setDrawGridLines(false);
        chart.getAxisLeft().setDrawLabels(false);
        chart.getAxisRight().setDrawLabels(false);
        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);

        chart.setMaxVisibleValueCount(10);
        chart.setPinchZoom(false);

        chart.setDrawGridBackground(false);

        // The x axis turns bar positions 1 to 7 into weekday names through DayAxisValueFormatter.
        DayAxisValueFormatter xAxisFormatter = new DayAxisValueFormatter(chart);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // A granularity of 1 and seven labels give one label per integer x, one for each bar.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        xAxis.setValueFormatter(xAxisFormatter);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setLabelCount(8, false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(10f);
        // Both y axes start at zero, so the bar heights stay in proportion to the time they stand
        // for.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setLabelCount(8, false);
        rightAxis.setSpaceTop(10f);
        rightAxis.setAxisMinimum(0f);

        chart.getXAxis().setTextColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));

        // The chart is filled here once; later refreshes come from the receivers and the reset
        // dialog.
        loadWeeklyChart();

        chart.animateY(500);

        // A 30 s countdown ticking every 500 ms that restarts itself when it finishes. In effect,
        // it calls updateDailyIntake about twice a second until cancel() is called.
        sessionTimer = new CountDownTimer(30000, 500) {
            @Override
            public void onFinish() {
                // Starting again in onFinish is what keeps the timer repeating past its 30 s span.
                sessionTimer.start();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                updateDailyIntake();
            }
        };

        return rootView;
    }

    /**
     * Public entry point that reloads the saved playlist, rebuilds the adapter and refreshes the
     * song details and stored progress. Unlike updateNowPlaying, it does not touch the play/pause
     * icon, the progress loop or the song count text.
     */
    public void reloadPlaylist() {
        playlist = MediaUtils.loadCurrentPlaylist(j());
        playlistAdapter = new PlaylistAdapter(j(), R.layout.current_playlist_cell, playlist);
        playlistView.setAdapter(playlistAdapter);
        playlistView.setSelection(MultiprocessPreferences.getReader(j())
                .getInt("current_song_pos", 0) - 1);

        Song song = MediaUtils.getSong(MultiprocessPreferences.getReader(j())
                .getLong("current_song_id", 0L), j(), true);

        duration = song.durationMillis;

        songNameText.setText(song.title);
        albumText.setText(song.album);
        artistText.setText(song.artist);
        durationText.setText(song.duration);
        Picasso.with(j()).load(new File(song.albumArt)).placeholder(R.drawable.album_art_blank)
                .resize(300, 300).centerCrop().into(albumArtView);

        // Progress and time both come from the stored seek offset, not from the service.
        int progress = MediaUtils.getProgressPercent(
                MultiprocessPreferences.getReader(j()).getLong("current_song_seeked", 0), duration);
        timeText.setText(MediaUtils.formatDuration(
                MultiprocessPreferences.getReader(j()).getLong("current_song_seeked", 0)));
        seekBar.setProgress(progress);
    }

    /**
     * Undoes onResume: it stops the session timer and progress loop and unregisters all six
     * receivers.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Both must stop here, because each one writes to views on every tick.
        sessionTimer.cancel();

        handler.removeCallbacks(progressUpdater);

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so each
        // unregister is wrapped on its own and one failure does not skip the rest.
        try {
            j().unregisterReceiver(timeTickReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            j().unregisterReceiver(trackScrollReceiver);
        } catch (IllegalArgumentException e) {
        }

        try {
            j().unregisterReceiver(songChangeReceiver);
        } catch (IllegalArgumentException e) {
        }

        try {
            j().unregisterReceiver(sessionReceiver);
        } catch (IllegalArgumentException e) {
        }

        try {
            j().unregisterReceiver(songCountReceiver);
        } catch (IllegalArgumentException e) {
        }

        try {
            j().unregisterReceiver(reloadReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Click handling for play/pause, shuffle-all, the info dialog, opening the full player and the
     * repeat button.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.ll_play_pause:

                // The toggle follows the local isPlaying flag, not the service. The icon and flag
                // change first, then the service is told, and the progress loop is started or
                // stopped to match.
                if (isPlaying) {
                    playPauseImage.setImageResource(R.drawable.play);
                    isPlaying = false;
                    try {
                        playbackService.pause();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    handler.removeCallbacks(progressUpdater);
                } else {
                    playPauseImage.setImageResource(R.drawable.ic_action_pause);
                    isPlaying = true;
                    try {
                        playbackService.play();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    handler.post(progressUpdater);
                }

                break;

            case R.id.tv_shuffle_all:
                // Replaces the current playlist with all songs, saves it, and starts from its
                // first song.
                playlist = MediaUtils.getAllSongs(j(), true);
                MediaUtils.saveCurrentPlaylist(j(), playlist);
                // For a non-empty list it stores position 0, the first song's id and a zero
                // offset, then asks the service to play, which happens only after those three
                // values are stored.
                if (playlist.size() > 0) {
                    MultiprocessPreferences.getReader(j()).edit()
                            .putInt("current_song_pos", 0).apply();
                    MultiprocessPreferences.getReader(j()).edit()
                            .putLong("current_song_id", playlist.get(0).id).apply();
                    MultiprocessPreferences.getReader(j()).edit()
                            .putLong("current_song_seeked", 0L).apply();

                    if (isServiceBound) {
                        try {
                            playbackService.playCurrentSong();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (playlist.size() <= 1) {
                    songsCountText.setText(playlist.size() + " Song");
                } else {
                    songsCountText.setText(playlist.size() + " Songs");
                }

                // A new adapter is made because the playlist field now refers to a new list.
                playlistAdapter = new PlaylistAdapter(j(),
                        R.layout.current_playlist_cell, playlist);
                playlistView.setAdapter(playlistAdapter);
                break;

            case R.id.iv_info:
                new AlertDialog.Builder(j())
                        .setTitle("Statistics")
                        .setMessage("Today's music intake\nhr:min:sec format.\n\nNo. of songs played today\nX/Y format.\nX is no. of total songs played.\nY is  no. of unique songs played.\n\nWeekly statistics\nGraph showing prev. 7 days music statistics.\n\nLong press to reset statistics.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface p1, int p2) {

                                    }
                                })
                        .show();
                break;
            // Replaces the full-screen container with a PlayerFragment, using the down/up
            // animations.
            case R.id.iv_mini_album_art:
                j().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.down, R.anim.up)
                        .replace(R.id.ll_full_fragment_container,
                                new PlayerFragment(), "music_player")
                        .commit();
                break;

            // Cycles the stored repeat mode 0 → 1 → 2 → 0, updating the icon and button background
            // to match each mode.
            case R.id.ll_repeat:
                if (MultiprocessPreferences.getReader(j())
                        .getInt("repeat_mode", 0) == 0) {
                    MultiprocessPreferences.getReader(j()).edit()
                            .putInt("repeat_mode", 1).apply();
                    repeatImage.setImageResource(R.drawable.ic_action_repeat);
                    repeatLayout.setBackgroundResource(prefs.getInt(
                            "button_bg_selected", R.drawable.button_bg_blue_selected));

                } else if (MultiprocessPreferences.getReader(j())
                        .getInt("repeat_mode", 0) == 1) {
                    MultiprocessPreferences.getReader(j()).edit()
                            .putInt("repeat_mode", 2).apply();
                    repeatImage.setImageResource(R.drawable.ic_action_repeat_one);
                    repeatLayout.setBackgroundResource(prefs.getInt(
                            "button_bg_selected", R.drawable.button_bg_blue_selected));
                } else {
                    MultiprocessPreferences.getReader(j()).edit()
                            .putInt("repeat_mode", 0).apply();
                    repeatImage.setImageResource(R.drawable.ic_action_repeat);
                    repeatLayout.setBackgroundResource(prefs.getInt(
                            "button_bg", R.drawable.button_bg_blue));
                }
                break;
        }
    }

    /**
     * Handles prev, next and playlist shuffle: ACTION_DOWN shows the selected background and
     * ACTION_UP restores it and performs the action. Returning true consumes every event, so these
     * views get the full touch sequence.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        switch (view.getId()) {

            case R.id.ll_prev:

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    prevLayout.setBackgroundResource(prefs.getInt(
                            "button_bg_selected", R.drawable.button_bg_blue_selected));

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    prevLayout.setBackgroundResource(prefs.getInt(
                            "button_bg", R.drawable.button_bg_blue));

                    int currentPosition = MultiprocessPreferences.getReader(j())
                            .getInt("current_song_pos", 0);

                    // At position 0 there is no previous song, so nothing changes. Otherwise the
                    // position, id and a zero offset are stored for the song one place back, and
                    // the service plays it.
                    if (currentPosition > 0) {
                        MultiprocessPreferences.getReader(j()).edit()
                                .putInt("current_song_pos",
                                        currentPosition - 1).apply();
                        MultiprocessPreferences.getReader(j()).edit()
                                .putLong("current_song_id",
                                        playlist.get(currentPosition - 1).id).apply();
                        MultiprocessPreferences.getReader(j()).edit()
                                .putLong("current_song_seeked",
                                        0L).apply();

                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }

                        // Scrolls to the old position, which keeps the newly current song near the
                        // visible rows.
                        playlistView.smoothScrollToPosition(currentPosition);

                        if (isServiceBound) {
                            try {
                                playbackService.playCurrentSong();
                            } catch (RemoteException e) {
                            }
                        }
                    }
                }

                break;

            case R.id.ll_next:

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    nextLayout.setBackgroundResource(prefs.getInt(
                            "button_bg_selected", R.drawable.button_bg_blue_selected));

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    nextLayout.setBackgroundResource(prefs.getInt(
                            "button_bg", R.drawable.button_bg_blue));

                    int currentPosition = MultiprocessPreferences.getReader(j())
                            .getInt("current_song_pos", 0);

                    // At the last position nothing happens. For example, with 5 songs the next
                    // step works from positions 0 to 3.
                    if (currentPosition < playlist.size() - 1) {
                        MultiprocessPreferences.getReader(j()).edit()
                                .putInt("current_song_pos",
                                        currentPosition + 1).apply();
                        MultiprocessPreferences.getReader(j()).edit()
                                .putLong("current_song_id",
                                        playlist.get(currentPosition + 1).id).apply();
                        MultiprocessPreferences.getReader(j()).edit()
                                .putLong("current_song_seeked",
                                        0L).apply();

                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }

                        playlistView.smoothScrollToPosition(currentPosition);

                        if (isServiceBound) {
                            try {
                                playbackService.playCurrentSong();
                            } catch (RemoteException e) {
                            }
                        }
                    }
                }

                break;

            // Shuffles the current playlist in place, saves it and makes its new first song
            // current with a zero offset.
            case R.id.ll_expand_player:

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    shuffleLayout.setBackgroundResource(prefs.getInt(
                            "button_bg_selected", R.drawable.button_bg_blue_selected));

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    int currentPosition = MultiprocessPreferences.getReader(j())
                            .getInt("current_song_pos", 0);

                    shuffleLayout.setBackgroundResource(prefs.getInt(
                            "button_bg", R.drawable.button_bg_blue));

                    Collections.shuffle(playlist);
                    MediaUtils.saveCurrentPlaylist(j(), playlist);
                    MultiprocessPreferences.getReader(j()).edit()
                            .putInt("current_song_pos", 0).apply();
                    MultiprocessPreferences.getReader(j()).edit()
                            .putLong("current_song_id", playlist.get(0).id).apply();
                    MultiprocessPreferences.getReader(j()).edit()
                            .putLong("current_song_seeked", 0L).apply();

                    playlistAdapter = new PlaylistAdapter(j(),
                            R.layout.current_playlist_cell, playlist);
                    playlistView.setAdapter(playlistAdapter);
                    // The list selection uses the position from before the shuffle, while playback
                    // restarts at position 0.
                    playlistView.setSelection(currentPosition - 1);

                    if (isServiceBound) {
                        try {
                            playbackService.playCurrentSong();
                        } catch (RemoteException e) {
                        }
                    }
                }

                break;
        }
        return true;
    }

    /**
     * Starts the session timer if the service is bound and a session is open, refreshes the
     * counters and now-playing panel, and registers the six receivers that onPause removes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isServiceBound) {
            try {
                if (playbackService.getSessionStartTime() > 0) {
                    sessionTimer.start();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // On the first resume the service is usually not yet bound, so updateNowPlaying skips the
        // play/pause sync and onServiceConnected does it later.
        updateSongCounter();
        updateNowPlaying();

        // Each receiver gets its own filter for one action: refresh, song complete, session
        // status, song counter, date change and the system time tick.
        IntentFilter filter = new IntentFilter(PlayerBroadcastKeys.refreshPlayerAction);
        j().registerReceiver(trackScrollReceiver, filter);

        filter = new IntentFilter(PlayerBroadcastKeys.completeKey);
        j().registerReceiver(songChangeReceiver, filter);

        filter = new IntentFilter(PlayerBroadcastKeys.sessionStatusChangedAction);
        j().registerReceiver(sessionReceiver, filter);

        filter = new IntentFilter(PlayerBroadcastKeys.songCounterUpdateAction);
        j().registerReceiver(songCountReceiver, filter);

        filter = new IntentFilter(PlayerBroadcastKeys.dateChangedKey);
        j().registerReceiver(reloadReceiver, filter);

        // TIME_TICK is a system broadcast and can only be received through a receiver registered
        // in code, as here.
        filter = new IntentFilter("android.intent.action.TIME_TICK");
        j().registerReceiver(timeTickReceiver, filter);
    }

    /**
     * Pairs with the bind in onStart; the flag is cleared here as well, since
     * onServiceDisconnected is not called for an unbind.
     */
    @Override
    public void onStop() {
        super.onStop();
        j().unbindService(serviceConnection);
        isServiceBound = false;
    }

    // bound at each start, as it is unbound at each stop
    @Override
    public void onStart() {
        // BIND_AUTO_CREATE creates the service if it is not already running; onServiceConnected
        // runs once the binder arrives.
        super.onStart();
        Intent intent = new Intent(j(), MusicPlaybackService.class);
        j().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Labels the x axis with short weekday names, turning a bar position back into the date it
     * stands for.
     */
    private class DayAxisValueFormatter implements IAxisValueFormatter {

        private BarLineChartBase<?> chart;
        private SimpleDateFormat dayFormat;

        public DayAxisValueFormatter(BarLineChartBase<?> chart) {
            this.chart = chart;
            // The "E" pattern gives the short weekday name in the default locale.
            dayFormat = new SimpleDateFormat("E", Locale.getDefault());
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // the bar at x stands for the day 8 - x days ago
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            // For x = 1 this adds -7 days, a week ago; for x = 7 it adds -1, yesterday. Rounding
            // guards against float values that are not exact.
            calendar.add(Calendar.DAY_OF_MONTH, Math.round(value) - 8);
            Log.e("", "setData: " + calendar.get(Calendar.DAY_OF_WEEK));
            return dayFormat.format(calendar.getTime());
        }

    }

    /**
     * Labels each bar with its time as hours:minutes, or with fixed text while the sample bars are
     * shown.
     */
    private class TimeValueFormatter implements IValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {
            long millis = (long) value;
            long seconds = millis / 1000;
            long hours = seconds / 3600;
            long minutes = seconds % 3600 / 60;
            // While hasWeeklyData is false the bars are samples, so a placeholder is shown instead
            // of their made-up times.
            if (!hasWeeklyData) {
                return "x:yz";
            }
            // Hours are padded to width 2 and minutes to two digits, so 5400000 ms gives 5400 s, 1
            // hour and 30 minutes, shown as " 1:30". A day under one second shows "-:-".
            return seconds == 0 ? "-:-" : String.format("%2d:%02d", hours, minutes);
        }
    }

    /**
     * List adapter for the current playlist. It highlights the row whose song id matches the
     * stored current song id and plays a song when its row is tapped.
     */
    private class PlaylistAdapter extends ArrayAdapter<Song> {

        ArrayList<Song> songs;
        boolean isCurrentPlaying;

        public PlaylistAdapter(Context context, int textViewResourceId, ArrayList<Song> objects) {
            super(context, textViewResourceId, objects);
            songs = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused as they are, so every branch below must set each view state
            // it depends on.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) j()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.current_playlist_cell, parent, false);
            }

            CardView cardView = (CardView) convertView.findViewById(R.id.card_view);

            TextView songNameText = (TextView) convertView.findViewById(R.id.tv_song);
            songNameText.setText(songs.get(position).title);

            TextView durationText = (TextView) convertView.findViewById(R.id.tv_duration);
            durationText.setText("" + songs.get(position).duration);

            ImageView playPauseImage = (ImageView) convertView.findViewById(R.id.iv_play_pause);

            // Only while bound is the small play/pause icon set from the service's playing state;
            // the result is kept in the isCurrentPlaying field.
            if (isServiceBound) {
                try {
                    isCurrentPlaying = playbackService.isPlaying();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                if (isCurrentPlaying) {
                    playPauseImage.setImageResource(R.drawable.play_small);
                } else {
                    playPauseImage.setImageResource(R.drawable.pause_small);
                }

            }

            // Rows are matched by song id, not position, so the highlight follows the song even
            // when the list order changes.
            if (songs.get(position).id == MultiprocessPreferences.getReader(j())
                    .getLong("current_song_id", 0L)) {

                songNameText.setTextColor(j().getResources().getColor(android.R.color.white));
                playPauseImage.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.GONE);

                cardView.setCardBackgroundColor(getResources()
                        .getColor(prefs.getInt("dark_color", R.color.blue_dark_color)));
                cardView.setCardElevation(MediaUtils.dipToPixels(2, j()));

            } else {

                songNameText.setTypeface(condensedTypeface);
                songNameText.setTextColor(j().getResources()
                        .getColor(R.color.grey_secondary));
                playPauseImage.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);

                cardView.setCardBackgroundColor(
                        getResources().getColor(android.R.color.transparent));
                cardView.setCardElevation(0);
            }

            // A tap stores the row's position, its song id and a zero offset, redraws the list so
            // the highlight moves, and asks the service to play that song if bound.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    MultiprocessPreferences.getReader(j()).edit()
                            .putInt("current_song_pos", position).apply();
                    MultiprocessPreferences.getReader(j()).edit()
                            .putLong("current_song_id",
                                    playlist.get(position).id).apply();
                    MultiprocessPreferences.getReader(j()).edit()
                            .putLong("current_song_seeked", 0L).apply();

                    playlistAdapter.notifyDataSetChanged();

                    if (isServiceBound) {
                        try {
                            playbackService.playCurrentSong();
                        } catch (RemoteException e) {
                        }
                    }
                }
            });

            return convertView;
        }
    }

}
