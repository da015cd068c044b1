package com.minevel.Utilities;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.minevel.Main.GlobalSettings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's music player. It plays a queue of songs, each an element map (n = title, d = artist,
 * m = media URL, i = image, itms = store link), one after another with MediaPlayer, and shows an
 * ongoing notification while it has a song. GlobalSettings.mediaController is the running one.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The player's states; it starts Stopped.
	 */
	public enum State {
		Stopped, Loading, Playing, Paused
	}

	private static final int NOTIFICATION_ID = 1;

	/** The current state. */
	public State mState = State.Stopped;
	/** The current song's artist and title. */
	public String artist, song;

	private final ArrayList<HashMap<String, Object>> songs = new ArrayList<HashMap<String, Object>>();
	private int current = -1;
	private MediaPlayer player;

	@Override
	public void onCreate() {
		super.onCreate();
		GlobalSettings.mediaController = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		removeAllSongs();
		GlobalSettings.mediaController = null;
		super.onDestroy();
	}

	/**
	 * Adds a song at the end of the queue.
	 */
	public void addSong(HashMap<String, Object> newSong) {
		songs.add(newSong);
	}

	/**
	 * Adds the songs at the end of the queue; replace empties the queue first.
	 */
	public void addSongs(ArrayList<HashMap<String, Object>> newSongs, boolean replace) {
		if (replace) {
			removeAllSongs();
		}
		songs.addAll(newSongs);
	}

	/**
	 * Plays the queue's song at index; an index outside the queue does nothing.
	 */
	public void playSong(int index) {
		if (index < 0 || index >= songs.size()) {
			return;
		}
		current = index;
		HashMap<String, Object> entry = songs.get(index);
		song = UtilitiesClass.grabValue(entry, "n");
		artist = UtilitiesClass.grabValue(entry, "d");
		release();
		player = new MediaPlayer();
		player.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(UtilitiesClass.grabValue(entry, "m"));
			player.prepareAsync();
			setState(State.Loading);
		} catch (Exception e) {
			DebugClass.Log("MusicService cannot play " + entry.get("m") + ": " + e);
			release();
			setState(State.Stopped);
		}
	}

	/**
	 * Plays the last song of the queue.
	 */
	public void playLast() {
		playSong(songs.size() - 1);
	}

	/**
	 * Plays the song after the current one, if any.
	 */
	public void playNext() {
		playSong(current + 1);
	}

	/**
	 * Plays the song before the current one, if any.
	 */
	public void playPrevious() {
		playSong(current - 1);
	}

	/**
	 * Stops playing and empties the queue.
	 */
	public void removeAllSongs() {
		release();
		songs.clear();
		current = -1;
		setState(State.Stopped);
	}

	/**
	 * Pauses while playing, resumes when paused, and when stopped plays the current song (the
	 * first one if none was played).
	 */
	public void togglePlay() {
		if (mState == State.Playing) {
			player.pause();
			setState(State.Paused);
		} else if (mState == State.Paused) {
			player.start();
			setState(State.Playing);
		} else if (mState == State.Stopped) {
			playSong(Math.max(current, 0));
		}
	}

	/**
	 * Shows the ongoing notification naming the song, its artist and the player's state.
	 */
	public void updateNotification(String artist, String song, String stateName) {
		startForeground(NOTIFICATION_ID, NotificationManager.builder(this, artist + " (" + stateName + ")")
				.setContentTitle(song).setOngoing(true).build());
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (current + 1 < songs.size()) {
			playNext();
		} else {
			release();
			setState(State.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		DebugClass.Log("MusicService error " + what + "/" + extra);
		release();
		setState(State.Stopped);
		return true;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	// The notification and the player panel follow every change of state.
	private void setState(State state) {
		mState = state;
		if (state == State.Stopped) {
			stopForeground(true);
		} else {
			updateNotification(artist, song, state.name());
		}
		if (GlobalSettings.audioManager != null) {
			GlobalSettings.audioManager.refresh();
		}
	}
}
