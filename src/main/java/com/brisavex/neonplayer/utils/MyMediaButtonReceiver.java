/*
 * Handles media button broadcasts: when the headset hook key goes down, it starts
 * MusicPlaybackService and, if a binder to it can be obtained, toggles play/pause through the
 * RemoteMusicService interface. Only the key-down of the hook key acts, so one press toggles once
 * rather than twice.
 */
package com.brisavex.neonplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.player.remoteservice.RemoteMusicService;

public class MyMediaButtonReceiver extends BroadcastReceiver{

	private RemoteMusicService playbackService;
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (KeyEvent.KEYCODE_HEADSETHOOK == keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				context.startService(new Intent(context,MusicPlaybackService.class));
				Intent musicPlayBackIntent = new Intent(context,MusicPlaybackService.class);
				// peekService returns a binder only if the service is already bound; otherwise
				// this press starts the service but toggles nothing.
				IBinder service = peekService(context, musicPlayBackIntent);
				if (service != null) {
					playbackService = RemoteMusicService.Stub.asInterface(service);
					try {
						playbackService.togglePlayPause();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
