/*
 * Provides a settings screen for an Equalizer attached to the audio session of the playback
 * service. onStart binds to MusicPlaybackService. On connection the RemoteMusicService stub
 * supplies the session id, an Equalizer is created, the spinner lists the device presets plus a
 * trailing "Custom" entry, and setupBands builds one labelled seek bar per band. State lives in
 * MultiprocessPreferences: "current_preset", "is_equalizer_active", and for each band i, "eqv<i>"
 * (level) and "eq<i>" (seek bar progress). onStop unbinds and releases the equalizer, and the
 * ON/OFF button flips the active flag and the equalizer's enabled state.
 */
package com.brisavex.neonplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.a.m;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.player.remoteservice.RemoteMusicService;
import com.brisavex.neonplayer.utils.MediaUtils;
import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.MusicPlaybackService;

import java.util.ArrayList;

public class EqualizerFragment extends m implements OnClickListener {

	private LinearLayout equalizerContainer;
	/**
	 * Index i is band i. It is rebuilt by setupBands on each connection and read by band index in
	 * onItemSelected.
	 */
	ArrayList<SeekBar> bandSeekBars;

	Button bt_eq;
	SharedPreferences prefs;
	private Spinner sp_presets;
	/**
	 * Device presets in preset-index order followed by "Custom", so a spinner position equals a
	 * preset index except for the last one.
	 */
	ArrayList<String> presetNames;
	private LinearLayout ll_parent;
	private LinearLayout ll_disable;

	private RemoteMusicService musicService;
	private boolean serviceBound = false;

	/**
	 * A new instance is made on each service connection and released in onStop or
	 * onServiceDisconnected.
	 */
	private Equalizer equalizer;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			musicService = RemoteMusicService.Stub.asInterface(service);
			serviceBound = true;
			try {

				// Priority 0 on the service's audio session. A RemoteException from the remote
				// getAudioSessionId call is caught below.
				equalizer = new Equalizer(0, musicService.getAudioSessionId());
				short numOfPresets = equalizer.getNumberOfPresets();
				presetNames = new ArrayList<String>();
				for (short i = 0; i < numOfPresets; i++) {

					presetNames.add(equalizer.getPresetName(i));
				}
				presetNames.add("Custom");
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(j(),
						android.R.layout.simple_spinner_item, presetNames);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// the listener of an earlier connection waits until the new bands are set up
				sp_presets.setOnItemSelectedListener(null);
				sp_presets.setAdapter(adapter);
				// Restores the saved choice. The default of 0 selects the first device preset.
				sp_presets.setSelection(MultiprocessPreferences.getReader(j()).getInt("current_preset", 0));
				sp_presets.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						((TextView) sp_presets.getSelectedView()).setTextColor(getResources().getColor(
								prefs.getInt("secondary_color", R.color.blue_secondary)));
						// The chosen position is saved right away, so the service side and the
						// next visit see the same preset.
						MultiprocessPreferences.getReader(j()).edit().putInt("current_preset", position).apply();
						// The last entry is the user's custom preset, restored from the saved band levels
						if (position == presetNames.size() - 1) {
							// Applies preset 0 first, then overwrites each band with its saved
							// "eqv<i>" level, which defaults to 0.
							equalizer.usePreset((short) 0);
							for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
								equalizer.setBandLevel((short) i,
										(short) MultiprocessPreferences.getReader(j()).getInt("eqv" + i, 0));
							}
						} else {
							equalizer.usePreset((short) position);
						}

						// Moves the bars to match without firing their write-back, because
						// fromUser is false. Progress is level minus the minimum. With a range of
						// -1500..1500 and a level of 300, progress is 1800. For Custom, the saved
						// "eq<i>" wins and the computed value is only its default.
						for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
							if (position == presetNames.size() - 1) {
								bandSeekBars.get(i).setProgress(
										MultiprocessPreferences.getReader(j()).getInt(
												"eq" + i,
												equalizer.getBandLevel((short) i)
														- equalizer.getBandLevelRange()[0]));
							} else {
								bandSeekBars.get(i).setProgress(
										equalizer.getBandLevel((short) i) - equalizer.getBandLevelRange()[0]);
							}
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
				setupBands(equalizer);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		private void setupBands(final Equalizer eq) {
			short numOfBands = eq.getNumberOfBands();
			// The band level range is [min, max] in millibels, shared by all bands.
			final short minEQLevel = eq.getBandLevelRange()[0];
			final short maxEQLevel = eq.getBandLevelRange()[1];
			bandSeekBars = new ArrayList<SeekBar>();
			// Clears the rows of an earlier connection so that rebinding does not stack duplicate
			// bands.
			equalizerContainer.removeAllViews();
			for (short i = 0; i < numOfBands; i++) {
				TextView eqBandLabel = new TextView(j());
				eqBandLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				eqBandLabel.setGravity(Gravity.CENTER_HORIZONTAL);
				// Center frequencies are in milliHertz. 60000 shows as "60 Hz", and 3600000 gives
				// 3.6, which rounds to "4 kHz".
				if (eq.getCenterFreq(i) < 1000000) {
					eqBandLabel.setText(eq.getCenterFreq(i) / 1000 + " Hz");
				} else {
					eqBandLabel.setText(Math.round(((float) eq.getCenterFreq(i) / 1000000)) + " kHz");
				}
				eqBandLabel.setTextColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));
				equalizerContainer.addView(eqBandLabel);
				LinearLayout eqBand = new LinearLayout(j());
				eqBand.setOrientation(LinearLayout.HORIZONTAL);
				TextView lowerEQ = new TextView(j());
				lowerEQ.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				// Millibels divided by 100 gives dB with integer division, so -1500 gives "-15
				// dB".
				lowerEQ.setText(minEQLevel / 100 + " dB");
				lowerEQ.setTextColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));
				TextView upperEQ = new TextView(j());
				upperEQ.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				upperEQ.setText(maxEQLevel / 100 + " dB");
				upperEQ.setTextColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));
				LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.weight = 1;
				layoutParams.gravity = Gravity.CENTER;
				layoutParams.setMargins(MediaUtils.dipToPixels(5, j()), 0, MediaUtils.dipToPixels(5, j()), 0);
				final SeekBar bar = (SeekBar) j().getLayoutInflater().inflate(R.layout.custom_seekbar, null);
				bar.setLayoutParams(layoutParams);
				// Progress 0 stands for minEQLevel and the maximum for maxEQLevel. A range of
				// -1500..1500 gives a maximum of 3000.
				bar.setMax(maxEQLevel - minEQLevel);
				bar.setProgress(eq.getBandLevel(i) - minEQLevel);
				// The band index stored as the tag builds the "eqv"/"eq" preference keys in the
				// listener.
				bar.setTag(i);
				bar.setProgressDrawable(getResources().getDrawable(prefs.getInt("seek_style", R.drawable.music_seekbar_bg_blue)));
				bar.setThumb(getResources().getDrawable(prefs.getInt("seek_thumb", R.drawable.seekbar_bg_thumb_blue)));
				bar.setThumbOffset(0);
				final short bandIdx = i;
				bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only user drags write levels and switch to Custom. Programmatic
						// setProgress calls from preset selection are ignored here.
						if (fromUser) {
							// Progress 1800 with a minimum of -1500 sets the band to 300
							// millibels.
							eq.setBandLevel(bandIdx, (short) (minEQLevel + progress));
							MultiprocessPreferences.getReader(j()).edit()
									.putInt("eqv" + seekBar.getTag(), minEQLevel + progress).apply();
							MultiprocessPreferences.getReader(j()).edit().putInt("eq" + seekBar.getTag(), progress)
									.apply();
							MultiprocessPreferences.getReader(j()).edit()
									.putInt("current_preset", sp_presets.getSelectedItemPosition()).apply();
							if (presetNames != null) {
								// Selecting the last entry marks the settings as Custom. If that
								// changes the selection, onItemSelected reapplies the "eqv" values
								// just written.
								sp_presets.setSelection(presetNames.size() - 1);
							}
						}

					}
				});
				eqBand.addView(lowerEQ);
				eqBand.addView(bar);
				eqBand.addView(upperEQ);
				equalizerContainer.addView(eqBand);
				bandSeekBars.add(bar);

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			// Frees the native effect when the service connection drops.
			if (equalizer != null) {
				equalizer.release();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.equalizer, container, false);
		prefs = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);

		equalizerContainer = (LinearLayout) v.findViewById(R.id.ll_equalizer);
		ll_disable = (LinearLayout) v.findViewById(R.id.ll_disable);
		ll_disable.setOnClickListener(this);

		ImageView iv_back = (ImageView) v.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);

		ll_parent = (LinearLayout) v.findViewById(R.id.ll_parent);
		TextView tv_header = (TextView) v.findViewById(R.id.tv_header);
		sp_presets = (Spinner) v.findViewById(R.id.sp_presets);
		bt_eq = (Button) v.findViewById(R.id.bt_eq);
		bt_eq.setOnClickListener(this);
		bt_eq.setTextColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));

		// An unset flag counts as active, so first use shows ON. ll_disable is shown only while
		// the equalizer is off.
		if (MultiprocessPreferences.getReader(j()).getBoolean("is_equalizer_active", true)) {
			sp_presets.setSelection(MultiprocessPreferences.getReader(j()).getInt("current_preset", 0));
			bt_eq.setBackgroundResource(prefs.getInt("button_bg_selected", R.drawable.button_bg_blue_selected));
			bt_eq.setTextColor(getResources().getColor(R.color.yellow));
			bt_eq.setText("ON");
			ll_disable.setVisibility(View.GONE);

		} else {
			bt_eq.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
			bt_eq.setTextColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));
			bt_eq.setText("OFF");
			ll_disable.setVisibility(View.VISIBLE);

		}

		ll_parent.setBackgroundColor(getResources().getColor(prefs.getInt("theme", R.color.blue_bg)));
		tv_header.setTextColor(getResources().getColor(prefs.getInt("secondary_color", R.color.blue_secondary)));

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = new Intent(j(), MusicPlaybackService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. This call is paired with
		// unbindService in onStop.
		j().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	public void onStop() {
		super.onStop();

		j().unbindService(serviceConnection);
		serviceBound = false;
		// Setting the field to null after release makes the null checks in onClick skip the effect
		// while unbound.
		if (equalizer != null) {
			equalizer.release();
			equalizer = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			j().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment(), "settings").commit();
			break;
		case R.id.bt_eq:
			// Turns the equalizer off when the stored flag is active, or back on otherwise. The
			// return status of setEnabled is printed.
			if (MultiprocessPreferences.getReader(j()).getBoolean("is_equalizer_active", true)) {
				MultiprocessPreferences.getReader(j()).edit().putBoolean("is_equalizer_active", false).apply();
				bt_eq.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
				if (equalizer != null) {
					System.out.println(equalizer.setEnabled(false));
				}
				bt_eq.setText("OFF");
				ll_disable.setVisibility(View.VISIBLE);
			} else {
				// Turning on restores the saved preset selection before the flag is written.
				sp_presets.setSelection(MultiprocessPreferences.getReader(j()).getInt("current_preset", 0));
				MultiprocessPreferences.getReader(j()).edit().putBoolean("is_equalizer_active", true).apply();
				bt_eq.setBackgroundResource(prefs
						.getInt("button_bg_selected", R.drawable.button_bg_blue_selected));
				if (equalizer != null) {
					System.out.println(equalizer.setEnabled(true));
				}
				bt_eq.setText("ON");
				ll_disable.setVisibility(View.GONE);
			}
			break;
		}
	}
}
