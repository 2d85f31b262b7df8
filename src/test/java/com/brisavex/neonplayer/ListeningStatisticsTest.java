/*
 * Robolectric tests of the listening statistics that the player writes to media.db
 * (SessionStatisticsTable, per-day SongCounter and ActivityTable's Play_Frequency), and of what
 * the Now Playing screen shows: daily intake, the weekly bar chart, counters, the info dialog and
 * the reset dialog. setUp fixes the local time of day and opens media.db, so rows can be seeded
 * before launch and checked afterwards. Songs are played by tapping rows of the current playlist,
 * and ACTION_TIME_TICK broadcasts make the app react to a moved clock.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.PlayerDatabaseHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.player.remoteservice.RemoteMusicService;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Listening statistics: the service's play counts, sessions and recently played songs in media.db,
 * and what NowPlayingFragment shows of them. The app reads the time of day through Calendar and the
 * default time zone, so the tests set the local time of day with a time zone.
 */
@RunWith(RobolectricTestRunner.class)
public class ListeningStatisticsTest {

    private static final long DAY = 86400000L;
    /**
     * The rows are tab-separated: path, title, artist, album, genre, duration in ms, then one more
     * number. The first row, Alpha, is the one the checks below count as Song_Id 1.
     */
    private static final String LIBRARY = "/m/a.mp3\tAlpha\tAnn\tOne\tRock\t180000\t1700000000\n"
            + "/m/b.mp3\tBravo\tBen\tTwo\tPop\t200000\t1700000000\n"
            + "/m/c.mp3\tCharlie\tCid\tThree\tJazz\t160000\t1700000000\n";

    /**
     * This saves the JVM-wide default zone, because setTimeOfDay replaces it and tearDown must put
     * it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private long dayStart;
    private SQLiteDatabase db;
    private RemoteMusicService player;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        long now = System.currentTimeMillis();
        // Epoch milliseconds minus their remainder by DAY gives UTC midnight of the current day;
        // for example, 1.5 days becomes 1 day.
        dayStart = now - now % DAY;
        // Starting at noon keeps launch and today's date well away from midnight.
        setTimeOfDay(DAY / 2);
        db = new PlayerDatabaseHelper(RuntimeEnvironment.getApplication(), "media.db", null, 3).getWritableDatabase();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Local time becomes the given time after the start of the test's day (DAY: the next midnight). */
    private void setTimeOfDay(long millis) {
        // The zone offset is dayStart + millis − now, so the local clock reads now + offset =
        // dayStart + millis. For example, at 10:00 UTC with millis = 12 h the offset is +2 h and
        // local time is 12:00. The offset stays within ±1 day, which fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (dayStart + millis - System.currentTimeMillis()), "Test"));
    }

    /** The local date, days from today. */
    private String date(int days) {
        // SimpleDateFormat uses the default zone, so the date follows setTimeOfDay. days * DAY is
        // computed as a long.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(System.currentTimeMillis() + days * DAY);
    }

    /**
     * A session's length is EndTime − StartTime; for example, millis 90000 shows as 00:01:30.
     */
    private void session(int days, long millis) {
        ContentValues row = new ContentValues();
        row.put("StartTime", 1000L);
        row.put("EndTime", 1000L + millis);
        row.put("Date", date(days));
        db.insert("SessionStatisticsTable", null, row);
    }

    private long count(String sql) {
        // longForQuery returns the first column of the first row and throws when the query returns
        // no rows.
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void launch() throws Exception {
        AppHost.start(new StringReader(LIBRARY));
        // The binder is wrapped before launch so the test can query the same service the app uses.
        player = RemoteMusicService.Stub.asInterface(AppHost.service.onBind(null));
        main = AppHost.launch();
    }

    private void tapSong(int position) {
        ListView playlist = (ListView) main.findViewById(R.id.lv_current_playlist);
        // The row view is built through the adapter and clicked, so this does not depend on which
        // rows are laid out.
        playlist.getAdapter().getView(position, null, playlist).performClick();
        AppHost.idle();
    }

    @Test
    public void countsPlaysSessionsAndRecentSongsAndShowsThem() throws Exception {
        // This seeds a 90 s session today and a one-hour session two days ago.
        session(0, 90000);
        session(-2, 3600000);
        launch();
        assertEquals("00:01:30", text(R.id.tv_daily_intake));
        BarChart chart = (BarChart) main.findViewById(R.id.chart1);
        // Chart entry 5 holds the hour from two days ago, and entry 6, the day after, is empty.
        assertEquals(3600000f, chart.getData().getDataSetByIndex(0).getEntryForIndex(5).getY(), 0);
        assertEquals(0f, chart.getData().getDataSetByIndex(0).getEntryForIndex(6).getY(), 0);
        assertEquals(View.GONE, main.findViewById(R.id.ll_no_session_data).getVisibility());

        // Tapping Alpha, Bravo, Alpha gives three plays of two distinct songs. That is where
        // "03/", "02", Alpha's count of 2 and Bravo's single ActivityTable row come from.
        tapSong(0);
        tapSong(1);
        tapSong(0);
        assertEquals("03/", text(R.id.tv_song_counter));
        assertEquals("02", text(R.id.tv_song_counter_unique));
        assertEquals(2, count("SELECT count FROM SongCounter WHERE Song_Id = 1 AND Date = '" + date(0) + "'"));
        assertEquals(2, count("SELECT Play_Frequency FROM ActivityTable WHERE Song_Id = 1"));
        assertEquals(1, count("SELECT COUNT(*) FROM ActivityTable WHERE Song_Id = 2"));

        // Pausing closes the open session, which makes a second row for today.
        main.findViewById(R.id.ll_play_pause).performClick();
        assertEquals(2, count("SELECT COUNT(*) FROM SessionStatisticsTable WHERE Date = '" + date(0) + "'"));

        main.findViewById(R.id.iv_info).performClick();
        assertEquals("Statistics", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private void tick() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppHost.idle();
    }

    @Test
    public void midnightClosesTheDaysSessionAndCountsThePlayingSongAnew() throws Exception {
        // This launches ten minutes before local midnight and plays song 1, which opens a session.
        setTimeOfDay(DAY - 600000);
        String day = date(0);
        launch();
        tapSong(0);
        setTimeOfDay(DAY - 1000);
        tick();
        // A tick one second before midnight must write no session.
        assertEquals(0, count("SELECT COUNT(*) FROM SessionStatisticsTable"));

        // The tick at midnight must close the old day's session and count song 1 on both dates. It
        // must also start a new session, which the later pause writes under the new date.
        setTimeOfDay(DAY);
        tick();
        // date(0) now gives the new day, because local time is midnight.
        String nextDay = date(0);
        assertEquals(1, count("SELECT COUNT(*) FROM SessionStatisticsTable WHERE Date = '" + day + "'"));
        assertEquals(1, count("SELECT count FROM SongCounter WHERE Song_Id = 1 AND Date = '" + day + "'"));
        assertEquals(1, count("SELECT count FROM SongCounter WHERE Song_Id = 1 AND Date = '" + nextDay + "'"));
        assertTrue(player.getSessionStartTime() > 0);

        main.findViewById(R.id.ll_play_pause).performClick();
        assertEquals(1, count("SELECT COUNT(*) FROM SessionStatisticsTable WHERE Date = '" + nextDay + "'"));
    }

    /**
     * Option is the dialog item index: 0 resets today's statistics and 1 resets all of them.
     */
    private void reset(int option) {
        main.findViewById(R.id.ll_statistics).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void longPressResetsTodaysOrAll() throws Exception {
        session(0, 90000);
        session(-2, 3600000);
        launch();
        tapSong(0);
        tapSong(1);
        // Resetting today leaves only the session from two days ago. The first of today's
        // SongCounter rows is song 2, the last tapped, and the counter shows one play.
        reset(0);
        assertEquals(1, count("SELECT COUNT(*) FROM SessionStatisticsTable"));
        assertEquals("00:00:00", text(R.id.tv_daily_intake));
        assertEquals("01/", text(R.id.tv_song_counter));
        assertEquals(2, count("SELECT Song_Id FROM SongCounter WHERE Date = '" + date(0) + "'"));

        // Resetting everything empties the sessions and shows the empty-chart view, but one
        // SongCounter row remains.
        reset(1);
        assertEquals(0, count("SELECT COUNT(*) FROM SessionStatisticsTable"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_no_session_data).getVisibility());
        assertEquals(1, count("SELECT COUNT(*) FROM SongCounter"));
    }
}
