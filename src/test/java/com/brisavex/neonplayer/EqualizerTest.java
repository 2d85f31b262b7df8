/*
 * Checks the equalizer screen under a shadow equalizer that answers the way a device does.
 * openEqualizer goes there through Settings and lays the window out, and band() finds one band's
 * seek bar. screensEqualizer reads the screen's own Equalizer by reflection. The first test moves
 * a band, toggles the equalizer off and on, then reopens the screen to see the level kept. The
 * second toggles before the playback service has connected, then checks that the band rows are not
 * duplicated once it connects or after a stop and restart.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.Equalizer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.brisavex.neonplayer.utils.MultiprocessPreferences;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.util.ReflectionHelpers;

/** The Equalizer screen, opened from Settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest {

    /**
     * The device's equalizer: Robolectric's has 5 bands and 0 presets but no level range and no band
     * level until one is set (reading one fails). A device's reads -15..15 dB and flat bands.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Answers the two parameters the base shadow lacks and passes every other one to it.
         */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // The parameter id is the first int in native byte order; duplicate leaves the
            // caller's buffer position and order untouched.
            int name = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
            if (name == Equalizer.PARAM_BAND_LEVEL) {
                // Two zero bytes read as a band level of 0, a flat band.
                return Optional.of(ByteBuffer.allocate(2));
            }
            if (name == Equalizer.PARAM_LEVEL_RANGE) {
                // Two shorts, minimum then maximum, in the same native order the reader uses.
                return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
                        .putShort(0, (short) -1500).putShort(2, (short) 1500));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    MainActivity main;

    View openEqualizer() {
        NowPlayingTest.click(main.findViewById(R.id.ll_settings));
        NowPlayingTest.click(main.getFragmentManager().findFragmentByTag("settings").getView()
                .findViewById(R.id.ll_eq));
        // Laying out at 1080 by 1920 gives the views real sizes before the seek bars are driven.
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        AppHost.idle();
        return main.getFragmentManager().findFragmentByTag("equalizer").getView();
    }

    static SeekBar band(View screen, int band) {
        // Band rows sit at the odd indexes of ll_equalizer with the seek bar second in each row,
        // so band 2 is child 5 and five bands fill ten children.
        return (SeekBar) ((LinearLayout) ((LinearLayout) screen.findViewById(R.id.ll_equalizer))
                .getChildAt(2 * band + 1)).getChildAt(1);
    }

    Equalizer screensEqualizer() {
        return ReflectionHelpers.getField(main.getFragmentManager().findFragmentByTag("equalizer"), "equalizer");
    }

    @Test
    public void savesTheBandsAndSwitchesOnAndOff() throws Exception {
        AppHost.start(new StringReader(NowPlayingTest.LIBRARY));
        main = AppHost.launch();
        View screen = openEqualizer();
        Spinner presets = (Spinner) screen.findViewById(R.id.sp_presets);
        assertEquals(1, presets.getCount());
        assertEquals("Custom", presets.getSelectedItem());
        // Five bands at two children each give ten.
        assertEquals(10, ((LinearLayout) screen.findViewById(R.id.ll_equalizer)).getChildCount());

        SeekBar bar = band(screen, 2);
        // Max is the range width, 1500 - (-1500) = 3000, and progress 1500 is level 0 shifted by
        // the 1500 minimum.
        assertEquals(3000, bar.getMax());
        assertEquals(1500, bar.getProgress());
        // two steps up with the arrow key (each a twentieth of the range), as the user moves it
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHost.idle();
        // Two steps of 150 give 1500 + 300 = 1800, so the level is 1800 - 1500 = 300, stored under
        // "eqv2" for band 2.
        assertEquals(1800, bar.getProgress());
        assertEquals(300, screensEqualizer().getBandLevel((short) 2));
        assertEquals(300, MultiprocessPreferences.getReader(main).getInt("eqv2", 0));

        Button onOff = (Button) screen.findViewById(R.id.bt_eq);
        NowPlayingTest.click(onOff);
        assertEquals("OFF", onOff.getText().toString());
        // Turning off both disables the Equalizer and stores false; the default of true in the
        // read means a missing key would fail the check.
        assertFalse(screensEqualizer().getEnabled());
        assertFalse(MultiprocessPreferences.getReader(main).getBoolean("is_equalizer_active", true));
        NowPlayingTest.click(onOff);
        assertEquals("ON", onOff.getText().toString());
        assertTrue(screensEqualizer().getEnabled());

        NowPlayingTest.click(screen.findViewById(R.id.iv_back));
        screen = openEqualizer();
        // After reopening, band 2 shows its stored level again while band 1 stays flat at 1500.
        assertEquals(1800, band(screen, 2).getProgress());
        assertEquals(300, screensEqualizer().getBandLevel((short) 2));
        assertEquals(1500, band(screen, 1).getProgress());
    }

    @Test
    public void onOffBeforeTheServiceConnectsAndOneRowPerBandAfterARestart() throws Exception {
        AppHost.start(new StringReader(NowPlayingTest.LIBRARY));
        // The activity is built directly, without the launcher, so no idle runs before the screen
        // opens.
        ActivityController<MainActivity> window = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        main = window.get();
        NowPlayingTest.click(main.findViewById(R.id.ll_settings));
        main.getFragmentManager().findFragmentByTag("settings").getView().findViewById(R.id.ll_eq).performClick();
        // Pending transactions run without idling, so the screen exists while the service
        // connection is still queued.
        main.getFragmentManager().executePendingTransactions();
        View screen = main.getFragmentManager().findFragmentByTag("equalizer").getView();
        // the service's connection arrives with the next idle
        Button onOff = (Button) screen.findViewById(R.id.bt_eq);
        onOff.performClick();
        assertEquals("OFF", onOff.getText().toString());
        // The switch changes and is stored even before the service is there.
        assertFalse(MultiprocessPreferences.getReader(main).getBoolean("is_equalizer_active", true));
        AppHost.idle();
        // Once connected, there is still one row per band.
        assertEquals(10, ((LinearLayout) screen.findViewById(R.id.ll_equalizer)).getChildCount());

        // the user leaves the app and comes back to the screen
        window.pause().stop().restart().start().resume();
        AppHost.idle();
        // Coming back to the screen must not add a second set of rows.
        assertEquals(10, ((LinearLayout) screen.findViewById(R.id.ll_equalizer)).getChildCount());
    }
}
