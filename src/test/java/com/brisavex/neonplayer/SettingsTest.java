/*
 * Opens the Settings tab and checks each row: share, like, rate and contact start intents, while
 * the equalizer and theme rows swap in fragments. It reuses NowPlayingTest's library and click
 * helper, and each check reads the next intent the activity started.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Settings tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class SettingsTest {

    MainActivity main;

    @Before
    public void openSettings() throws Exception {
        AppHost.start(new StringReader(NowPlayingTest.LIBRARY));
        main = AppHost.launch();
        NowPlayingTest.click(main.findViewById(R.id.ll_settings));
    }

    /**
     * Returns the next started intent, or null when the row only swaps fragments, as for the
     * equalizer and theme rows.
     */
    Intent started(int button) {
        NowPlayingTest.click(main.getFragmentManager().findFragmentByTag("settings").getView().findViewById(button));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Asserts the intent is a chooser and unwraps the intent it offers.
     */
    static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void opensTheScreensAndStartsTheIntents() {
        Intent share = chosen(started(R.id.ll_share));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The shared image must exist as a non-empty file at the URI's path.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.brisavex.neonplayer"));

        // With no social app installed, like opens the page through a web URL.
        Intent like = started(R.id.ll_like);
        assertEquals(Intent.ACTION_VIEW, like.getAction());
        assertEquals("https://social.example/pages/1000000000000000", like.getDataString());
        assertEquals("market://details?id=com.brisavex.neonplayer", started(R.id.ll_rate).getDataString());
        Intent contact = chosen(started(R.id.ll_contact));
        assertEquals(Intent.ACTION_SENDTO, contact.getAction());
        // Decoded, since the data string of a mailto URI may hold escaped characters.
        assertEquals("mailto:contact@mail.example", Uri.decode(contact.getDataString()));

        started(R.id.ll_eq);
        assertNotNull(main.getFragmentManager().findFragmentByTag("equalizer"));
        // Going back from the equalizer first shows the settings fragment again, so started can
        // find the theme row.
        View back = main.getFragmentManager().findFragmentByTag("equalizer").getView().findViewById(R.id.iv_back);
        NowPlayingTest.click(back);
        started(R.id.ll_change_theme);
        assertNotNull(main.getFragmentManager().findFragmentByTag("change_theme"));
    }

    @Test
    public void likeOpensTheFacebookAppWhenItIsThere() {
        // Installing a package under the social app's name makes like use the app's own scheme
        // instead of the web address.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(main.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/1000000000000000", started(R.id.ll_like).getDataString());
    }
}
