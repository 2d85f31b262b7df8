/*
 * A gate in front of MainActivity that needs WRITE_EXTERNAL_STORAGE. If the permission is already
 * granted, it starts MainActivity and finishes without ever showing its own layout. Otherwise it
 * shows a themed layout and requests the permission, either directly or after a rationale dialog.
 * Request code 100 ties each request to onRequestPermissionsResult. A denial ends by revealing
 * messageView and keeping the user on this screen.
 */
package com.brisavex.neonplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.a.d;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class PermissionCheckActivity extends d {

    private TextView messageView;
    private SharedPreferences prefs;

    /**
     * OK re-requests with code 100, and "Not Now" only reveals the message. Either way the
     * activity stays open until a grant arrives.
     */
    private void showPermissionRationale() {
        new AlertDialog.Builder(this).setMessage("You need to grant access to your media files to continue.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(PermissionCheckActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    }
                }).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                messageView.setVisibility(View.VISIBLE);
            }
        }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // Crash reporting is set up first, before the permission check.
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            setContentView(R.layout.permission_check_activity);

            // Uses the same "app_data" resource-id keys and blue defaults as MainActivity's theme,
            // so this screen matches the chosen colors.
            prefs = getSharedPreferences("app_data", android.content.Context.MODE_PRIVATE);

            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(getResources().getColor(prefs.getInt("dark_color", R.color.blue_dark_color)));
            }

            LinearLayout ll_parent = (LinearLayout) findViewById(R.id.ll_parent);
            ll_parent.setBackgroundColor(getResources().getColor(prefs.getInt("theme", R.color.blue_bg)));

            // messageView is assigned only in this branch, which is also the only place a request
            // or the dialog starts, so the result handler can use it.
            messageView = (TextView) findViewById(R.id.message);

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the dialog asks for the permission again.
                showPermissionRationale();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        } else {
            // Permission has already been granted
            startActivity(new Intent(PermissionCheckActivity.this, MainActivity.class));

            finish();
        }
    }

    /**
     * Only code 100 is handled. An empty grantResults counts as a denial. After a denial the
     * rationale dialog appears again while the system still allows one. Otherwise, for example
     * once the user picked "don't ask again", only the message is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(PermissionCheckActivity.this, MainActivity.class));

                    finish();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionRationale();
                    } else {
                        messageView.setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
        }
    }
}
