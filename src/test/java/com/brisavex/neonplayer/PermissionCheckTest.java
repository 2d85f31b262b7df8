/*
 * Tests PermissionCheckActivity, which checks write access to external storage before opening
 * MainActivity. Three cases are covered: already granted, not granted and asked at once, and not
 * granted with a rationale dialog shown first. Results are delivered by calling
 * onRequestPermissionsResult directly with request code 100, and started activities are read from
 * the shadow to see whether MainActivity opened.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher checks the storage permission before the main window opens. */
@RunWith(RobolectricTestRunner.class)
public class PermissionCheckTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The message view is GONE until the user refuses and VISIBLE after.
     */
    private static int messageVisibility(PermissionCheckActivity activity) {
        return activity.findViewById(R.id.message).getVisibility();
    }

    /** Whether the activity has started MainActivity (asking for a permission starts the system's screen). */
    private static boolean openedMain(PermissionCheckActivity activity) {
        // Reading a started intent takes it off the shadow's queue, so each call sees only
        // activities started since the previous call; the class check skips the permission
        // screen's intent.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    private static void assertAskedFor(ShadowActivity.PermissionsRequest request) {
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // The code the activity must request with, and the one each test passes back in results.
        assertEquals(100, request.requestCode);
    }

    @Test
    public void grantedOpensMainActivityAndFinishes() {
        // Granting before setup lets the check pass on the activity's first run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        PermissionCheckActivity activity = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();

        assertTrue(openedMain(activity));
        assertTrue(activity.isFinishing());
        // Nothing is requested when access is already there.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void notGrantedAsksThenRefusalShowsTheMessage() {
        PermissionCheckActivity activity = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();

        assertAskedFor(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, messageVisibility(activity));

        // A denial shows the message and does not open MainActivity.
        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, messageVisibility(activity));
        assertFalse(openedMain(activity));

        // A later grant under the same request code still opens MainActivity and finishes the
        // activity, so the message screen does not block the user.
        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(openedMain(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedWithRationaleShowsTheDialog() {
        // With a rationale due, the activity shows its dialog first and makes no request until the
        // positive button is pressed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(STORAGE, true);
        PermissionCheckActivity activity = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to grant access to your media files to continue.", shadowOf(dialog).getMessage());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertAskedFor(shadowOf(activity).getLastRequestedPermission());

        // An empty result array counts as a refusal: a new dialog must be showing, separate from
        // the first.
        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[0]);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        // Declining in the dialog falls back to the message, and MainActivity stays closed.
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, messageVisibility(activity));
        assertFalse(openedMain(activity));
    }
}
