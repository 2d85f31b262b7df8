/*
 * Opens Change theme from Settings, picks Green, and checks the stored preference ids. It also
 * checks the resulting colours on this screen, on the main window, its tab bar and mini player,
 * and on Settings after going back.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change theme, opened from Settings. */
@RunWith(RobolectricTestRunner.class)
public class ChangeThemeTest {

    /**
     * Holds only for views whose background is a plain colour; any other drawable makes the cast
     * fail.
     */
    static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void choosingAThemeStoresItAndTheOpenScreensTakeIt() throws Exception {
        AppHost.start(new StringReader(NowPlayingTest.LIBRARY));
        MainActivity main = AppHost.launch();
        NowPlayingTest.click(main.findViewById(R.id.ll_settings));
        NowPlayingTest.click(main.getFragmentManager().findFragmentByTag("settings").getView()
                .findViewById(R.id.ll_change_theme));
        View screen = main.getFragmentManager().findFragmentByTag("change_theme").getView();
        ListView themes = (ListView) screen.findViewById(R.id.lv_themes);
        assertEquals("Green", themes.getItemAtPosition(1));

        // The row view comes from the adapter so the click carries a real view, with position and
        // id both 1.
        themes.performItemClick(themes.getAdapter().getView(1, null, themes), 1, 1);
        AppHost.idle();
        SharedPreferences prefs = main.getSharedPreferences("app_data", 0);
        // Preferences store resource ids rather than colours, so they are compared with R values.
        assertEquals(R.color.green_bg, prefs.getInt("theme", 0));
        assertEquals(R.color.green_secondary, prefs.getInt("secondary_color", 0));
        assertEquals(R.color.green_dark_color, prefs.getInt("dark_color", 0));
        assertEquals(R.drawable.button_bg_green, prefs.getInt("button_bg", 0));
        assertEquals(R.drawable.bg_green, prefs.getInt("music_player_bg", 0));
        // Views hold resolved colours, so the green resource is resolved here before comparing.
        int green = main.getColor(R.color.green_bg);
        assertEquals(green, colour(screen.findViewById(R.id.ll_parent)));
        assertEquals(green, colour(main.findViewById(R.id.parent)));
        assertEquals(R.drawable.tab_bar_green,
                shadowOf(main.findViewById(R.id.ll_tab_bar).getBackground()).getCreatedFromResId());
        assertEquals(main.getColor(R.color.green_dark_color), colour(main.findViewById(R.id.ll_mini_player)));

        NowPlayingTest.click(screen.findViewById(R.id.iv_back));
        View settings = main.getFragmentManager().findFragmentByTag("settings").getView();
        // The Settings screen made after the change also opens in green.
        assertEquals(green, colour(settings.findViewById(R.id.sv_settings)));
    }
}
