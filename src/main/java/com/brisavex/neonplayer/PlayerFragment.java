/*
 * Runs the now-playing screen over the stored current playlist, shown as swipeable pages, and
 * drives playback through a RemoteMusicService binder. The binder is bound in onStart and released
 * in onStop. The current song id, page position, seek offset and repeat mode live in
 * MultiprocessPreferences, so the service side can read them. Selecting a page writes those values
 * and then asks the service to play the current song. A runnable polls the service every 100 ms to
 * move the timer and seek bar. Two receivers, registered in onResume and removed in onPause,
 * advance the pager when a song completes and resync the controls when the play state changes.
 */
package com.brisavex.neonplayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.a.m;
import android.support.v4.a.r;
import android.support.v4.a.w;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.player.remoteservice.RemoteMusicService;
import com.brisavex.neonplayer.utils.MediaUtils;
import com.brisavex.neonplayer.utils.MultiprocessPreferences;
import com.brisavex.neonplayer.utils.MusicPlaybackService;
import com.brisavex.neonplayer.utils.PlayerBroadcastKeys;
import com.brisavex.neonplayer.utils.PlayerDatabaseHelper;
import com.brisavex.neonplayer.utils.Song;

import java.util.ArrayList;
import java.util.Collections;

public class PlayerFragment extends m implements View.OnClickListener, View.OnTouchListener {
	
	SharedPreferences prefs;
	LinearLayout prevLayout, nextLayout, repeatLayout, shuffleLayout;
	ImageView playPauseButton, repeatButton;
	ViewPager pager;
	TextView timerText, durationText;
	SeekBar seekBar;
	Handler handler;
	
	/**
	 * The same list object is handed to the pager adapter and shuffled in place by the shuffle
	 * button.
	 */
	ArrayList<Song> songs;
	/**
	 * Compared in onPageSelected so that landing on the page of the song already current does not
	 * restart it.
	 */
	long currentSongId;
	/**
	 * Song length in milliseconds. It is the base for every conversion between seek-bar progress
	 * and position, and comes from song metadata in onResume and from the service once connected
	 * or refreshed.
	 */
	long duration;
	PlayerDatabaseHelper dbHelper;
	
	/**
	 * Null until the first connection. isServiceBound guards most calls on it and is cleared on
	 * disconnect and in onStop.
	 */
	private RemoteMusicService service;
	boolean isServiceBound;
	/**
	 * UI-side play flag that the play/pause button toggles. It is resynced from the service on
	 * connect, on resume while bound and on each play-state broadcast.
	 */
	boolean isPlaying;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.music_player, container, false);
		prefs = j().getSharedPreferences("app_data", Context.MODE_PRIVATE);
		dbHelper = new PlayerDatabaseHelper(j(), "media.db", null, 3);
		
		shuffleLayout = (LinearLayout) view.findViewById(R.id.ll_close);
		shuffleLayout.setOnTouchListener(this);
		
		LinearLayout playPauseLayout = (LinearLayout) view.findViewById(R.id.ll_play_pause);
		playPauseLayout.setOnClickListener(this);

		prevLayout = (LinearLayout) view.findViewById(R.id.ll_prev);
		prevLayout.setOnTouchListener(this);
		
		nextLayout = (LinearLayout) view.findViewById(R.id.ll_next);
		nextLayout.setOnTouchListener(this);
		
		repeatLayout = (LinearLayout) view.findViewById(R.id.ll_repeat);
		repeatLayout.setOnClickListener(this);
		
		LinearLayout playerBgLayout = (LinearLayout) view.findViewById(R.id.ll_player_bg);
		
		durationText = (TextView) view.findViewById(R.id.tv_duration);
		timerText = (TextView) view.findViewById(R.id.tv_timer);
		pager = (ViewPager) view.findViewById(R.id.pager);
		playPauseButton = (ImageView) view.findViewById(R.id.iv_play_pause);
		repeatButton = (ImageView) view.findViewById(R.id.iv_repeat);
		seekBar = (SeekBar) view.findViewById(R.id.sb_music_seek);
		// The preferences hold drawable resource ids for the current theme, and the blue variants
		// are the defaults.
		seekBar.setProgressDrawable(getResources().getDrawable(prefs.getInt("seek_style", R.drawable.music_seekbar_bg_blue)));
		seekBar.setThumb(getResources().getDrawable(prefs.getInt("seek_thumb", R.drawable.seekbar_bg_thumb_blue)));
		seekBar.setThumbOffset(0);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A drop only seeks while the service reports playing; the progress value is
				// converted to a position by MediaUtils. When paused, the drop is ignored and
				// polling stays stopped from onStartTrackingTouch.
				if(isServiceBound) {
					try {
						if(service.isPlaying()) {
							int position = MediaUtils.percentOfDuration(seekBar.getProgress(), duration);
							service.seekTo(position);
							handler.post(progressUpdater);
						}
						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops polling during a drag so the updater does not pull the thumb back under
				// the finger.
				handler.removeCallbacks(progressUpdater);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
		
		
		songs = MediaUtils.loadCurrentPlaylist(j());
		PlayerPagerAdapter adapter = new PlayerPagerAdapter(m(), songs);
		pager.setAdapter(adapter);
		pager.setPageMargin(MediaUtils.dipToPixels(10, j()));
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			
			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {}
			
			@Override
			public void onPageSelected(int position) {
				System.out.println("hello");
				// Guards against re-playing when the selected page already holds the current song,
				// for example after onResume or a shuffle has set currentSongId first.
				if(currentSongId != songs.get(position).id) {
					System.out.println("hello1");
					MediaUtils.getSong(songs.get(position).id, j(), false);
					currentSongId = songs.get(position).id;
					// Stores the new position and id with the seek offset reset to 0, before
					// playCurrentSong, so the new song starts from its beginning.
					MultiprocessPreferences.getReader(j()).edit().putInt("current_song_pos", position).apply();
					MultiprocessPreferences.getReader(j()).edit().putLong("current_song_id", songs.get(position).id).apply();
					MultiprocessPreferences.getReader(j()).edit().putLong("current_song_seeked", 0l).apply();
					
					// If not bound, only the preferences change and no playback call is made.
					if(isServiceBound) {
						try {
							service.playCurrentSong();
							
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						
						handler.post(progressUpdater);
					}
				}
			}
		});
		
		// Must exist before the service connects, onResume runs while bound, or a listener posts
		// progressUpdater, since those paths use it.
		handler = new Handler();
		
		playPauseLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
		prevLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
		nextLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
		repeatLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
		shuffleLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
		
		pager.setPageMarginDrawable(prefs.getInt("dark_color", R.color.blue_dark_color));
		
		// Repeat modes are 0, 1 and 2. Mode 0 has the plain background, mode 1 the selected
		// background, and mode 2 the selected background with the repeat-one icon. onClick cycles
		// 0→1→2→0.
		if(MultiprocessPreferences.getReader(j()).getInt("repeat_mode", 0) == 0) {
			repeatButton.setImageResource(R.drawable.ic_action_repeat);
			repeatLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
			
		} else if(MultiprocessPreferences.getReader(j()).getInt("repeat_mode", 0) == 1) {
			repeatButton.setImageResource(R.drawable.ic_action_repeat);
			repeatLayout.setBackgroundResource(prefs.getInt("button_bg_selected", R.drawable.button_bg_blue_selected));
			
		} else {
			repeatButton.setImageResource(R.drawable.ic_action_repeat_one);
			repeatLayout.setBackgroundResource(prefs.getInt("button_bg_selected", R.drawable.button_bg_blue_selected));
		}
		
		return view;
	}
	
	/**
	 * On connect it stores the binder and asks whether music is playing. If so, it loads the
	 * duration, shows the pause icon and starts polling. Otherwise it only shows the stored seek
	 * offset as the timer.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			isServiceBound = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = RemoteMusicService.Stub.asInterface(binder);
			isServiceBound = true;
			
			// This local shadows the field, so the field is set through PlayerFragment.this below.
			boolean isPlaying = false;
			
			try {
				isPlaying = service.isPlaying();
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			if(isPlaying) {
				try {
					duration = service.getDuration();
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				durationText.setText(MediaUtils.formatDuration(duration));
				playPauseButton.setImageResource(R.drawable.ic_action_pause);
				PlayerFragment.this.isPlaying = true;
				handler.post(progressUpdater);
				
			} else {
				long seekedDuration = MultiprocessPreferences.getReader(j()).getLong("current_song_seeked", 0l);
				timerText.setText(MediaUtils.formatDuration(seekedDuration));
			}
		}
	};
	
	/**
	 * Reschedules itself every 100 ms, so it keeps running until removeCallbacks is called by
	 * pause, a seek drag, onPause or a paused broadcast. If the position call fails, the timer
	 * shows 0.
	 */
	Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			long currentTime = 0;
			
			try {
				currentTime = service.getPosition();
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			int progress = MediaUtils.getProgressPercent(currentTime, duration);
			timerText.setText(MediaUtils.formatDuration(currentTime));
			seekBar.setProgress(progress);
			handler.postDelayed(progressUpdater, 100);
		}
	};
	
	@Override
	public void onPause() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so each call is guarded on its own.
		try {
			j().unregisterReceiver(advanceReceiver);
			
		} catch (IllegalArgumentException ex) {}
		
		try {
			j().unregisterReceiver(playStateReceiver);
			
		} catch (IllegalArgumentException ex) {}
		
		handler.removeCallbacks(progressUpdater);
		
		super.onPause();
	}
	
	BroadcastReceiver advanceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// In repeat mode 2 the pager is left alone. Otherwise moving to the next page triggers
			// onPageSelected, which stores the next song and plays it.
			if(MultiprocessPreferences.getReader(j()).getInt("repeat_mode", 0) != 2) {
				if(isServiceBound && pager.getCurrentItem() < songs.size())
					pager.setCurrentItem((pager.getCurrentItem() + 1), true);
			}
		}
	};
	
	/**
	 * Only acts while bound. onClick has already flipped the icon and flag before calling, even
	 * when unbound.
	 */
	private void pause() {
		if(isServiceBound) {
			try {
				service.pause();
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			handler.removeCallbacks(progressUpdater);
		}
	}
	
	private void play() {
		if(isServiceBound) {
			try {
				service.play();
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			handler.post(progressUpdater);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_play_pause:
			// The icon and flag follow the UI flag rather than a fresh service query.
			if(isPlaying) {
				playPauseButton.setImageResource(R.drawable.play);
				isPlaying = false;
				pause();
				
			} else {
				playPauseButton.setImageResource(R.drawable.ic_action_pause);
				isPlaying = true;
				play();
			}
			
			break;
			
		case R.id.ll_repeat:
			// The mode is re-read from the shared preferences on each tap, so a change made by
			// another process is respected.
			if(MultiprocessPreferences.getReader(j()).getInt("repeat_mode", 0) == 0) {
				MultiprocessPreferences.getReader(j()).edit().putInt("repeat_mode", 1).apply();
				repeatButton.setImageResource(R.drawable.ic_action_repeat);
				repeatLayout.setBackgroundResource(prefs.getInt("button_bg_selected", R.drawable.button_bg_blue_selected));
				
			} else if(MultiprocessPreferences.getReader(j()).getInt("repeat_mode", 0) == 1) {
				MultiprocessPreferences.getReader(j()).edit().putInt("repeat_mode", 2).apply();
				repeatButton.setImageResource(R.drawable.ic_action_repeat_one);
				repeatLayout.setBackgroundResource(prefs.getInt("button_bg_selected", R.drawable.button_bg_blue_selected));
				
			} else {
				MultiprocessPreferences.getReader(j()).edit().putInt("repeat_mode", 0).apply();
				repeatButton.setImageResource(R.drawable.ic_action_repeat);
				repeatLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
			}
			
			break;
		}
	}

	/**
	 * Returns true to consume every event, so these buttons react only here: they highlight on
	 * DOWN, restore the background and act on UP.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.ll_prev:
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				prevLayout.setBackgroundResource(prefs.getInt("button_bg_selected", R.drawable.button_bg_blue_selected));
				
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				prevLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
				// Moves back only while bound and not on the first page. The page change then
				// plays the song through onPageSelected.
				if(isServiceBound && pager.getCurrentItem() > 0)
					pager.setCurrentItem((pager.getCurrentItem() - 1), true);
			}
			
			break;
			
		case R.id.ll_next:
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				nextLayout.setBackgroundResource(prefs.getInt("button_bg_selected", R.drawable.button_bg_blue_selected));
				
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				nextLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
				if(isServiceBound && pager.getCurrentItem() < songs.size())
					pager.setCurrentItem((pager.getCurrentItem() + 1), true);
			}
			
			break;
			
		case R.id.ll_close:
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				shuffleLayout.setBackgroundResource(prefs.getInt("button_bg_selected", R.drawable.button_bg_blue_selected));
				
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				shuffleLayout.setBackgroundResource(prefs.getInt("button_bg", R.drawable.button_bg_blue));
				// Shuffles the shared list in place, saves it as the current playlist, and makes
				// its new first song current from offset 0.
				Collections.shuffle(songs);
				MediaUtils.saveCurrentPlaylist(j(), songs);
				
				MultiprocessPreferences.getReader(j()).edit().putInt("current_song_pos", 0).apply();
				MultiprocessPreferences.getReader(j()).edit().putLong("current_song_id", songs.get(0).id).apply();
				MultiprocessPreferences.getReader(j()).edit().putLong("current_song_seeked", 0l).apply();
				// Read back so it equals songs.get(0).id, which stops onPageSelected from
				// replaying when the new adapter lands on page 0.
				currentSongId = MultiprocessPreferences.getReader(j()).getLong("current_song_id", 0l);
				
				// A new adapter is set because the list order changed under the old one's pages.
				PlayerPagerAdapter adapter = new PlayerPagerAdapter(m(), songs);
				pager.setAdapter(adapter);
				
				if(isServiceBound) {
					try {
						// Playback is started here, because the currentSongId guard keeps the page
						// change from doing it.
						service.playCurrentSong();
						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					handler.post(progressUpdater);
				}
				
				// The now-playing list, if present, is told to reload so it matches the shuffled
				// order.
				NowPlayingFragment nowPlayingFragment = (NowPlayingFragment) j().getSupportFragmentManager().findFragmentByTag("now_playing");
				
				if(nowPlayingFragment != null)
					nowPlayingFragment.reloadPlaylist();
			}
			
			break;

		default:
			break;
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// currentSongId is set before setCurrentItem, so the restored page is seen as the current
		// song and not restarted.
		currentSongId = MultiprocessPreferences.getReader(j()).getLong("current_song_id", 0l);
		pager.setCurrentItem(MultiprocessPreferences.getReader(j()).getInt("current_song_pos", 0));
		
		// Duration and timer come from stored song metadata and the saved offset, so they show
		// correctly before the service answers.
		Song song = MediaUtils.getSong(currentSongId, j(), false);
		duration = song.durationMillis;
		durationText.setText(song.duration);
		
		long seekedDuration = MultiprocessPreferences.getReader(j()).getLong("current_song_seeked", 0l);
		int progress = MediaUtils.getProgressPercent(seekedDuration, duration);
		timerText.setText(MediaUtils.formatDuration(seekedDuration));
		seekBar.setProgress(progress);
		
		j().registerReceiver(advanceReceiver, new IntentFilter(PlayerBroadcastKeys.completeKey));
		j().registerReceiver(playStateReceiver, new IntentFilter(PlayerBroadcastKeys.refreshPlayerAction));
		
		// Binding is asynchronous, so on the first resume after onStart this is usually still
		// false and onServiceConnected does the sync instead.
		if(isServiceBound) {
			boolean isPlaying = false;
			
			try {
				isPlaying = service.isPlaying();
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			if(isPlaying) {
				handler.post(progressUpdater);
				playPauseButton.setImageResource(R.drawable.ic_action_pause);
				this.isPlaying = true;
				
			} else {
				playPauseButton.setImageResource(R.drawable.play);
				this.isPlaying = false;
			}
		}
	}
	
	/**
	 * Resyncs everything from the service: the play icon and flag, polling, duration, the timer
	 * from the stored seek offset, and the page from the stored position.
	 */
	BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(service != null) {
				boolean isPlaying = false;
				
				try {
					isPlaying = service.isPlaying();
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				if(isPlaying) {
					playPauseButton.setImageResource(R.drawable.ic_action_pause);
					PlayerFragment.this.isPlaying = true;
					handler.post(progressUpdater);
					
				} else {
					playPauseButton.setImageResource(R.drawable.play);
					PlayerFragment.this.isPlaying = false;
					handler.removeCallbacks(progressUpdater);
				}
				
				try {
					duration = service.getDuration();
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				durationText.setText(MediaUtils.formatDuration(duration));
				long seekedDuration = MultiprocessPreferences.getReader(j()).getLong("current_song_seeked", 0l);
				int progress = MediaUtils.getProgressPercent(seekedDuration, duration);
				timerText.setText(MediaUtils.formatDuration(seekedDuration));
				seekBar.setProgress(progress);
				pager.setCurrentItem(MultiprocessPreferences.getReader(j()).getInt("current_song_pos", 0));
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		Intent playerServiceIntent = new Intent(j(), MusicPlaybackService.class);
		j().bindService(playerServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * onServiceDisconnected is not called on an explicit unbind, so the flag is cleared here by
	 * hand.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		j().unbindService(serviceConnection);
		isServiceBound = false;
	}
	
	/**
	 * One page per song, each built by PlayerFragment2.newInstance from the full list and its
	 * index. The page count is the list size.
	 */
	private class PlayerPagerAdapter extends w {

		ArrayList<Song> songs;

		public PlayerPagerAdapter(r fm, ArrayList<Song> songs) {
			super(fm);
			this.songs = songs;
		}

		@Override
		public m getItem(int i) {
			return PlayerFragment2.newInstance(songs, i);
		}

		@Override
		public int getCount() {
			return songs.size();
		}
	}
}
