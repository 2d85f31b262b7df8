/*
 * Shows a library screen whose spinner chooses which list fills the ll_library_container area, and
 * tints three header views from saved theme settings. onCreateView inflates the layout, keeps the
 * spinner and count label in fields, wires the spinner and applies the colors. setCountText writes
 * to that label, so it works only after onCreateView has run.
 */
package com.brisavex.neonplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class LibraryFragment extends android.support.v4.a.m {

	SharedPreferences preferences;
	Spinner spinner;
	TextView countText;

	public LibraryFragment() {
	}

	public void setCountText(String text) {
		countText.setText(text);
	}

	@Override
	public View onCreateView(final LayoutInflater inf, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inf.inflate(R.layout.my_library, container, false);
		// The "app_data" preferences hold theme entries as color resource ids rather than color
		// values, which is why each one below is passed through getResources().getColor.
		preferences = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);

		View v1 = root.findViewById(R.id.v_v1);
		LinearLayout llParent = (LinearLayout) root.findViewById(R.id.ll_parent);

		// The order of these labels fixes the spinner positions that onItemSelected maps to
		// fragments, from 0 for Folders to 4 for All Songs.
		ArrayList<String> spin_info = new ArrayList<String>();
		spin_info.add("Folders");
		spin_info.add("Albums");
		spin_info.add("Artists");
		spin_info.add("Genres");
		spin_info.add("All Songs");

		spinner = (Spinner) root.findViewById(R.id.sp_type);
		countText = (TextView) root.findViewById(R.id.tv_no);
		FrameLayout headerBar = (FrameLayout) root.findViewById(R.id.fl_header_bar);

		ArrayAdapter<String> spinnerAdapter =
				new ArrayAdapter<String>(j(), R.layout.spinner_text, spin_info);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);

		// A Spinner reports its initial selection once it is laid out, so position 0 fills the
		// container without any user action.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Each choice replaces whatever fragment sits in ll_library_container, so only one
				// list lives there at a time. Any position past 3 falls through to the songs list.
				// Position 0 (Folders) shows an AlbumFragment tagged folder_view.
				if (position == 0)
					j().getSupportFragmentManager().beginTransaction().replace(R.id.ll_library_container, new AlbumFragment(), "folder_view").commit();
				else if (position == 1)
					j().getSupportFragmentManager().beginTransaction().replace(R.id.ll_library_container, new AlbumListFragment(), "album_view").commit();
				else if (position == 2)
					j().getSupportFragmentManager().beginTransaction().replace(R.id.ll_library_container, new ArtistListFragment(), "artist_view").commit();
				else if (position == 3)
					j().getSupportFragmentManager().beginTransaction().replace(R.id.ll_library_container, new GenreListFragment(), "genres_view").commit();
				else
					j().getSupportFragmentManager().beginTransaction().replace(R.id.ll_library_container, new SongsFragment(), "songs_view").commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Apply theme colors
		v1.setBackgroundColor(getResources().getColor(
				preferences.getInt("secondary_color", R.color.blue_secondary)));
		llParent.setBackgroundColor(getResources().getColor(
				preferences.getInt("theme", R.color.blue_bg)));
		headerBar.setBackgroundColor(getResources().getColor(
				preferences.getInt("dark_color", R.color.blue_dark_color)));

		return root;
	}
}
