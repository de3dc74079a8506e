/*
 * Plays a looping sound on the alarm audio stream at that stream's maximum volume, then puts the
 * volume back. The constructor records the alarm stream volume once. playSound uses the given URI,
 * or the default ringtone if parsing throws or returns null, starts asynchronous playback and
 * raises the volume. stopSound restores the recorded volume and resets the player so a later
 * playSound can load a source again.
 */
package com.jalvono.anchoralarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class AlarmSoundPlayer {

	private static final String TAG = "a";
	Context context;
	AudioManager audioManager;
	MediaPlayer player;
	/**
	 * Read only in the constructor, so stopSound restores the level from when this object was
	 * built, not from the latest playSound call.
	 */
	int savedVolume;

	public AlarmSoundPlayer(Context context) {
		this.context = context;
		this.audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		savedVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_ALARM);
		player = new MediaPlayer();
	}

	public void playSound(String sound_uri) {
		Log.d(TAG, "Playing Sound " + sound_uri);
		Uri alarmSoundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		try {
			Uri settingsUri = Uri.parse(sound_uri);
			if (settingsUri != null)
				alarmSoundUri = settingsUri;
		} catch (Exception e) {
			// keep the default ringtone
		}
		try {
			// A call while the sound is already playing skips setup and only reapplies the volume
			// below.
			if (!player.isPlaying()) {
				player.setVolume(1.0f, 1.0f);
				player.setDataSource(context,
						alarmSoundUri);
				player.setAudioStreamType(AudioManager.STREAM_ALARM);
				player.setLooping(true);
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						// Playback starts here because prepareAsync returns before preparation
						// finishes, so the log line below runs before any sound is heard.
						mp.start();
					}
				});
				player.prepareAsync();
				Log.d(TAG, "Playing Sound - media player prepared.");
			}

		} catch (IOException e) {
			Log.e(TAG, "Alarm sound unavailable.");
		}

		// Scaling by 1.0f yields the maximum itself, for example 7 of 7.
		int volume = Math.round(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_ALARM)
				* 1.0f);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
				volume, AudioManager.FLAG_PLAY_SOUND);
		Log.d(TAG, "Playing sound - volume set to " + volume);
	}

	public void release() {
		player.release();
	}
	
	public void stopSound() {
		audioManager
				.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume,
						AudioManager.FLAG_PLAY_SOUND);
		Log.d(TAG, "Stopping sound - volume set to " + savedVolume);
		if (player.isPlaying()) {
			Log.d(TAG, "Stopping the alarm MediaPlayer");
			player.stop();
		}
		// Runs even when nothing was playing; it puts the player back in the idle state, where the
		// next setDataSource is accepted.
		player.reset();
	}

}
