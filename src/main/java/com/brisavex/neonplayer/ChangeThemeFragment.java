/*
 * Lets the user pick a colour theme from a list and stores it in the "app_data" preferences. A tap
 * writes each entry of the chosen THEMES row under the matching KEYS name. It then recolours this
 * screen through showTheme and calls applyTheme on j() as a ThemeListener. The back arrow swaps
 * content_frame to a new SettingsFragment tagged "settings".
 */
package com.brisavex.neonplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.a.m;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class ChangeThemeFragment extends m implements OnClickListener {

	// Each theme: name, then its background, secondary and dark colours, tab bar, buttons, seek bar and player background
	private static final String[] THEME_NAMES = { "Blue", "Green" };
	/**
	 * Rows follow THEME_NAMES by list position, and each row's entries line up with KEYS by index,
	 * so all three arrays must change together; a row shorter than KEYS would throw in the save
	 * loop.
	 */
	private static final int[][] THEMES = {
			{ R.color.blue_bg, R.color.blue_secondary, R.color.blue_dark_color, R.drawable.tab_bar_blue,
					R.drawable.button_bg_blue, R.drawable.button_bg_blue_selected, R.drawable.music_seekbar_bg_blue,
					R.drawable.seekbar_bg_thumb_blue, R.drawable.bg_blue },
			{ R.color.green_bg, R.color.green_secondary, R.color.green_dark_color, R.drawable.tab_bar_green,
					R.drawable.button_bg_green, R.drawable.button_bg_green_selected, R.drawable.music_seekbar_bg_green,
					R.drawable.seekbar_bg_thumb_green, R.drawable.bg_green } };
	/**
	 * The tapped position picks the row; e.g. position 1 stores R.color.green_bg under "theme" and
	 * R.drawable.bg_green under "music_player_bg".
	 */
	private static final String[] KEYS = { "theme", "secondary_color", "dark_color", "tab_bar", "button_bg",
			"button_bg_selected", "seek_style", "seek_thumb", "music_player_bg" };

	SharedPreferences prefs;
	private LinearLayout ll_parent;
	private FrameLayout fl_header_bar;
	private TextView tv_header;
	private View v_v1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.change_theme, container, false);
		prefs = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);

		ImageView iv_back = (ImageView) v.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);

		ll_parent = (LinearLayout) v.findViewById(R.id.ll_parent);
		fl_header_bar = (FrameLayout) v.findViewById(R.id.fl_header_bar);
		tv_header = (TextView) v.findViewById(R.id.tv_header);
		v_v1 = v.findViewById(R.id.v_v1);

		ListView lv_themes = (ListView) v.findViewById(R.id.lv_themes);
		lv_themes.setAdapter(new ArrayAdapter<String>(j(), R.layout.spinner_text, THEME_NAMES));
		lv_themes.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences.Editor editor = prefs.edit();
				for (int i = 0; i < KEYS.length; i++) {
					editor.putInt(KEYS[i], THEMES[position][i]);
				}
				// commit writes synchronously, so showTheme right after it reads the new values;
				// j() must implement ThemeListener or the cast that follows fails.
				editor.commit();
				showTheme();
				((ThemeListener) j()).applyTheme();
			}
		});

		// Called once on creation so the screen opens in whatever theme is already stored.
		showTheme();
		return v;
	}

	private void showTheme() {
		// Preferences hold resource ids, which are turned into colours here; with nothing stored
		// the blue ids are used.
		ll_parent.setBackgroundColor(getResources().getColor(prefs.getInt("theme", R.color.blue_bg)));
		fl_header_bar.setBackgroundColor(getResources().getColor(prefs.getInt("dark_color", R.color.blue_dark_color)));
		tv_header.setTextColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));
		v_v1.setBackgroundColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			j().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment(), "settings").commit();
		}
	}
}
