// Stand-in for the AAC decoder library's player, which no registry serves: it hands the stream
// to android.media.MediaPlayer, which decodes AAC streams itself.
package com.spoledge.aacdecoder;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class AACPlayer {
	private final MediaPlayer mediaPlayer = new MediaPlayer();

	/** Prepares the stream in the background and starts it once prepared. */
	public void playAsync(String url) {
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(url);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e("AACPlayer", "Cannot open stream " + url, e);
		}
	}

	/** Releasing stops the stream in any state, prepared or not. */
	public void stop() {
		mediaPlayer.release();
	}
}
