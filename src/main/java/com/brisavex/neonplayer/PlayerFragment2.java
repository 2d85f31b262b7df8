/*
 * Shows one song's page in a player: title, artist, album, album art, an index such as 3/12, and a
 * star rating that is read from and written to ActivityTable in media.db. newInstance fills the
 * fields directly and also copies id, position and count into the arguments. onCreateView falls
 * back to those arguments when song is null, then loads the full song details by id through
 * MediaUtils. The rating bar's listener writes each change back with an update keyed on the song
 * id.
 */
package com.brisavex.neonplayer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brisavex.neonplayer.utils.MediaUtils;
import com.brisavex.neonplayer.utils.PlayerDatabaseHelper;
import com.brisavex.neonplayer.utils.Song;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class PlayerFragment2 extends android.support.v4.a.m {

	SharedPreferences preferences;
	Typeface lightTypeface;
	Typeface boldTypeface;
	Song song;
	int position;
	int count;
	RatingBar ratingBar;
	PlayerDatabaseHelper dbHelper;

	public PlayerFragment2() {
	}

	/**
	 * pos must be a valid index into songs, or get throws. position is stored one-based for
	 * display: pos 2 in a list of 12 gives position 3 and count 12, shown as "3/12".
	 */
	public static PlayerFragment2 newInstance(ArrayList<Song> songs, int pos) {

		PlayerFragment2 frag = new PlayerFragment2();
		Song song = songs.get(pos);
		frag.song = song;
		frag.position = pos + 1;
		frag.count = songs.size();
		// kept in the arguments for a page that is made again with the empty constructor
		Bundle args = new Bundle();
		args.putLong("song_id", song.id);
		args.putInt("position", frag.position);
		args.putInt("count", frag.count);
		frag.setArguments(args);
		return frag;
	}

	// ── Load star rating from DB ───────────────────────────────────────────
	private void loadRating() {

		// Reads the Rating column of the row for this song. With no row the bar is cleared to 0;
		// otherwise the first row's value is used. Both cursor and database are closed before
		// returning, and ratingBar and dbHelper must already be set.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("ActivityTable",
				new String[] { "Rating" }, "Song_Id = " + song.id, null, null,
				null, null);

		if (cursor.getCount() == 0) {
			ratingBar.setRating(0);
		} else {
			cursor.moveToNext();
			ratingBar.setRating(cursor.getFloat(0));
		}
		cursor.close();
		db.close();
	}

	// ── onCreateView ───────────────────────────────────────────────────────
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inf.inflate(R.layout.music_player_frag, container, false);
		// The rebuilt song carries only the id, because title, artist, album and art all come from
		// MediaUtils.getSong below and the listeners need only song.id.
		if (song == null) {
			song = new Song();
			song.id = getArguments().getLong("song_id");
			position = getArguments().getInt("position");
			count = getArguments().getInt("count");
		}

		lightTypeface = Typeface.createFromAsset(j().getAssets(),
				"RobotoCondensed-Light.ttf");
		boldTypeface = Typeface.createFromAsset(j().getAssets(),
				"HelveticaNeueLTStd-BdOu.otf");
		preferences = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);
		dbHelper = new PlayerDatabaseHelper(j(), "media.db", null, 3);

		TextView tlTextView    = (TextView) root.findViewById(R.id.tv_title);
		TextView artTextView   = (TextView) root.findViewById(R.id.tv_artist);
		TextView tlCount       = (TextView) root.findViewById(R.id.tv_counter);
		TextView albTextView   = (TextView) root.findViewById(R.id.tv_album);
		TextView albTextView2  = (TextView) root.findViewById(R.id.tv_album1);
		ImageView albumArt     = (ImageView) root.findViewById(R.id.iv_album_art);
		FrameLayout myFrame    = (FrameLayout) root.findViewById(R.id.fl_player_bg);

		// The stored theme values are resource ids: drawable ids for the backgrounds, and color
		// ids that are resolved through getColor.
		myFrame.setBackgroundResource(preferences.getInt("music_player_bg",
				R.drawable.bg_blue));
		albumArt.setBackgroundResource(preferences.getInt("button_bg",
				R.drawable.button_bg_blue));
		albTextView.setTextColor(getResources().getColor(
				preferences.getInt("secondary_color", R.color.blue_secondary)));
		artTextView.setTextColor(getResources().getColor(
				preferences.getInt("dark_color", R.color.blue_dark_color)));

		Song data = MediaUtils.getSong(song.id, j(), true);

		tlTextView.setText(data.title);
		tlTextView.setTypeface(this.lightTypeface);

		artTextView.setText(data.artist);
		albTextView.setText(data.album);
		albTextView.setTypeface(this.boldTypeface);

		albTextView2.setText(data.album);
		albTextView2.setTypeface(this.lightTypeface);

		artTextView.setTypeface(this.lightTypeface);
		tlCount.setText(position + "/" + count);

		// Picasso loads the art file away from the main thread and shows album_art_blank1 until
		// the image arrives. It scales the image to cover 401 by 442 and crops the overflow from
		// the center.
		Picasso.with(j())
		 .load(new File(data.albumArt))
		 .placeholder(R.drawable.album_art_blank1)
		 .resize(401, 442)
		 .centerCrop()
		 .into(albumArt);

		// ── Rating bar ─────────────────────────────────────────────────
		ratingBar = (RatingBar) root.findViewById(R.id.ratingBar1);

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {

				// Each rating change opens and closes the database once and updates only the rows
				// matching this song's id.
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("Rating", rating);
				db.update("ActivityTable", values, "Song_Id = " + song.id, null);
				db.close();
			}
		});

		// The listener is already registered, so setRating inside loadRating also reaches
		// onRatingChanged with fromUser false and writes the loaded value back.
		loadRating();

		return root;
	}
}
