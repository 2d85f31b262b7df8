/*
 * Settings screen whose six rows either swap another screen into content_frame or hand off to
 * other apps through intents. onCreateView inflates the layout, registers this fragment as the
 * click listener of every row and colours the rows from theme values saved in the "app_data"
 * preferences. onClick then dispatches on the id of the clicked row. The like row goes through
 * createFacebookIntent, which asks isAppEnabled whether to use an app link or the web page held in
 * facebookUrl.
 */
package com.brisavex.neonplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements View.OnClickListener itself so all six rows share the single onClick switch below.
 */
public class SettingsFragment extends android.support.v4.a.m implements View.OnClickListener {

    ScrollView scrollView;
    /**
     * Set in onCreateView; the keys "theme", "button_bg" and "secondary_color" each hold a
     * resource id, not a colour or drawable value.
     */
    private SharedPreferences preferences;

    /**
     * Web page opened when the app link can't be used: the app is missing or disabled, the check
     * throws, or no activity handles the app link.
     */
    private String facebookUrl = "https://social.example/pages/1000000000000000";

    /**
     * Only builds the intent and never launches it, so ActivityNotFoundException has to be handled
     * by the caller. Any exception during the check falls back to facebookUrl.
     */
    private Intent createFacebookIntent() {
        try {
            if (isAppEnabled("com.facebook.katana")) {
                // The page id here is the same number that ends facebookUrl, so both routes open
                // the same page.
                return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + "1000000000000000"));
            } else {
                return new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
            }
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
        }
    }

    /**
     * Returns true only if the package is installed and its ApplicationInfo.enabled flag is set. A
     * package that isn't installed throws NameNotFoundException, which is logged and gives false.
     */
    private boolean isAppEnabled(String appName) {
        PackageManager packageManager = j().getPackageManager();
        try {
            // The result is unused: the call only serves as an installed check, throwing before
            // getApplicationInfo is reached.
            packageManager.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return packageManager.getApplicationInfo(appName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);

        // SongsFragment reads its "button_bg" and "dark_color" values from this same file, so one
        // theme choice colours both screens.
        preferences = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);

        LinearLayout ll_eq = (LinearLayout) view.findViewById(R.id.ll_eq);
        ll_eq.setOnClickListener(this);
        LinearLayout ll_change_theme = (LinearLayout) view.findViewById(R.id.ll_change_theme);
        ll_change_theme.setOnClickListener(this);
        LinearLayout ll_share = (LinearLayout) view.findViewById(R.id.ll_share);
        ll_share.setOnClickListener(this);
        LinearLayout ll_like = (LinearLayout) view.findViewById(R.id.ll_like);
        ll_like.setOnClickListener(this);
        LinearLayout ll_rate = (LinearLayout) view.findViewById(R.id.ll_rate);
        ll_rate.setOnClickListener(this);
        LinearLayout ll_contact = (LinearLayout) view.findViewById(R.id.ll_contact);
        ll_contact.setOnClickListener(this);

        TextView tv_eq = (TextView) view.findViewById(R.id.tv_eq);
        TextView tv_change_theme = (TextView) view.findViewById(R.id.tv_change_theme);
        TextView tv_share = (TextView) view.findViewById(R.id.tv_share);
        TextView tv_like = (TextView) view.findViewById(R.id.tv_like);
        TextView tv_rate = (TextView) view.findViewById(R.id.tv_rate);
        TextView tv_contact = (TextView) view.findViewById(R.id.tv_contact);

        scrollView = (ScrollView) view.findViewById(R.id.sv_settings);
        // The stored colour resource id is resolved through getResources(); with no saved theme
        // the blue defaults apply.
        scrollView.setBackgroundColor(getResources().getColor(preferences.getInt("theme", R.color.blue_bg)));

        // All six rows get the same background drawable id from "button_bg".
        ll_eq.setBackgroundResource(preferences.getInt("button_bg", R.drawable.button_bg_blue));
        ll_change_theme.setBackgroundResource(preferences.getInt("button_bg", R.drawable.button_bg_blue));
        ll_share.setBackgroundResource(preferences.getInt("button_bg", R.drawable.button_bg_blue));
        ll_like.setBackgroundResource(preferences.getInt("button_bg", R.drawable.button_bg_blue));
        ll_rate.setBackgroundResource(preferences.getInt("button_bg", R.drawable.button_bg_blue));
        ll_contact.setBackgroundResource(preferences.getInt("button_bg", R.drawable.button_bg_blue));

        // Labels use the theme's secondary colour, likewise stored as a resource id and resolved
        // here.
        tv_eq.setTextColor(getResources().getColor(preferences.getInt("secondary_color", R.color.blue_secondary)));
        tv_change_theme.setTextColor(getResources().getColor(preferences.getInt("secondary_color", R.color.blue_secondary)));
        tv_share.setTextColor(getResources().getColor(preferences.getInt("secondary_color", R.color.blue_secondary)));
        tv_like.setTextColor(getResources().getColor(preferences.getInt("secondary_color", R.color.blue_secondary)));
        tv_rate.setTextColor(getResources().getColor(preferences.getInt("secondary_color", R.color.blue_secondary)));
        tv_contact.setTextColor(getResources().getColor(preferences.getInt("secondary_color", R.color.blue_secondary)));

        return view;
    }

    @Override
    public void onClick(View view) {
        // Each case matches one of the six rows wired up in onCreateView; any other id does
        // nothing.
        switch (view.getId()) {
            case R.id.ll_eq:
                // The replace adds no back-stack entry, so this transaction can't be popped to
                // bring the settings screen back.
                j().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new EqualizerFragment(), "equalizer")
                        .commit();
                break;
            case R.id.ll_change_theme:
                j().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new ChangeThemeFragment(), "change_theme")
                        .commit();
                break;
            case R.id.ll_share:
                // The bundled share image is written to a fixed JPEG path in the root of external
                // storage so it can be attached. Each share overwrites the same file.
                String path = Environment.getExternalStorageDirectory().toString() + "/neon_player_cover_photo" + ".jpeg";

                Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.share_img);
                OutputStream fOut;
                File imageFile = new File(path);
                boolean saved = false;
                try {
                    fOut = new FileOutputStream(imageFile);
                    // JPEG quality 80 on the 0 to 100 scale.
                    image.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                    fOut.flush();
                    fOut.close();
                    saved = true;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The URI is built even when writing failed; it is attached only when saved is
                // true.
                Uri uri = Uri.fromFile(new File(path));
                System.out.println("URI: " + uri.toString());

                Intent intentUrl = new Intent(android.content.Intent.ACTION_SEND);
                // without the saved image only the text is shared
                intentUrl.setType(saved ? "image/jpeg" : "text/plain");
                if (saved) {
                    intentUrl.putExtra(Intent.EXTRA_STREAM, uri);
                }
                // The store link uses the running package name, so it follows whatever application
                // id the app is built with.
                intentUrl.putExtra(Intent.EXTRA_TEXT, "Check out Neon Player Android: https://play.google.com/store/apps/details?id=" + j().getPackageName());

                startActivity(Intent.createChooser(intentUrl, "Share using"));
                break;
            case R.id.ll_like:
                try {
                    startActivity(createFacebookIntent());
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
                }
                break;
            case R.id.ll_rate:
                // The market: scheme opens a store app directly. When no app handles it,
                // startActivity throws ActivityNotFoundException and the https store page is
                // opened in its place.
                Uri marketUri = Uri.parse("market://details?id=" + j().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + j().getPackageName())));
                }
                break;
            case R.id.ll_contact:
                // SENDTO with a mailto: URI narrows the choice to apps that handle email, with no
                // subject or body filled in.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mail.example", null));
                startActivity(Intent.createChooser(i, "Send email"));
        }
    }

}
