/*
 * Wraps one MediaPlayer for one stream. startStreaming hands it a URL, prepares it asynchronously
 * and starts it from the prepared callback, and interrupt releases it. Because a released player
 * takes no new source, a new stream needs a new MP3Player.
 */
package com.talvarex.kxps;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Streams one MP3 URL through its own MediaPlayer, which exists from the start so that its state
 * can be asked before the stream is prepared.
 */
public class MP3Player {
	private final MediaPlayer mediaPlayer = new MediaPlayer();

	public MP3Player(Context context) {
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	/**
	 * Prepares the stream in the background and starts it once prepared, so the caller returns at
	 * once. The stream's size and length are what the caller knows of it; MediaPlayer needs
	 * neither.
	 */
	public void startStreaming(String mediaUrl, int mediaLengthInKb, int mediaLengthInSeconds)
			throws IOException {
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// An unreachable or refused source throws IOException here, before any preparing starts,
		// and the exception passes to the caller. A second call on the same instance is not
		// allowed, because MediaPlayer accepts a data source only while idle.
		mediaPlayer.setDataSource(mediaUrl);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		// Returns at once. Playback begins later on the thread that runs the prepared callback.
		mediaPlayer.prepareAsync();
	}

	/**
	 * Releases the player, which stops it in any state (stop() throws before the stream is
	 * prepared), so an old stream never plays on beside a new one.
	 */
	public void interrupt() {
		// After this the instance cannot play again, though getMediaPlayer still returns the
		// released player.
		mediaPlayer.release();
	}
}
