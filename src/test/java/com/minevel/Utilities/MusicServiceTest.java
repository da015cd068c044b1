/*
 * Drives MusicService through a page's music actions in one scenario on Robolectric's shadow media
 * player. Two songs are queued and played, and the panel's buttons step back, pause and resume.
 * The main looper's clock is then advanced so the queue plays out, a source that fails is tried,
 * and quit is checked after the service has ended.
 */
package com.minevel.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import appserver.AppServer;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.AppHost;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A page's music actions play through MusicService: the song plays, the panel and the ongoing
 * notification show it, the panel's buttons drive the player, the queue plays on to its end, a
 * song that can't load stops the player, and quit once the service has ended ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	/**
	 * Both addresses use the AppServer's default port and its /d/ dispatch path, matching the
	 * server started below.
	 */
	private static final String INTRO = "http://127.0.0.1:8089/d/intro.mp3", SONG = "http://127.0.0.1:8089/d/song.mp3";

	@Test
	public void playActionPlaysThroughTheService() throws Exception {
		AppServer server = AppServer.start();
		try {
			AppHost host = new AppHost();
			GenericViewController view = ((MainActivity) host.launch()).viewStack.get(0);
			// Each song is registered with the shadow player as lasting 1000 ms with no
			// preparation delay, so the clock steps below decide when a song ends.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(INTRO), new ShadowMediaPlayer.MediaInfo(1000, 0));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(1000, 0));
			view.amq_d_m_i_l_(song("Intro", INTRO));
			view.amnp_d_m_i_l_(song("Song", SONG));
			// Runs the tasks already posted on the main looper without moving its clock, letting
			// the service start and the panel show.
			idle(0);
			MusicService player = GlobalSettings.mediaController;
			assertEquals(MusicService.State.Playing, player.mState);
			assertEquals("Song", player.song);
			assertEquals("Song", shadowOf(shadowOf(player).getLastForegroundNotification()).getContentTitle());
			View panel = GlobalSettings.audioManager.getWindow().getDecorView();
			assertTrue(GlobalSettings.audioManager.isShowing());
			assertTrue(host.find(panel, "Song") != null);

			host.find(panel, "<<").performClick();
			idle(0);
			assertEquals("Intro", player.song);
			host.find(panel, "Pause").performClick();
			assertEquals(MusicService.State.Paused, player.mState);
			host.find(panel, "Play").performClick();
			assertEquals(MusicService.State.Playing, player.mState);

			// Intro restarted at the << tap and lasts 1000 ms, so 1500 ms later it has ended and
			// Song, next in the queue, plays; another 1500 ms ends Song and, with nothing left,
			// the player stops and leaves the foreground.
			idle(1500);
			assertEquals("Song", player.song);
			assertEquals(MusicService.State.Playing, player.mState);
			idle(1500);
			assertEquals(MusicService.State.Stopped, player.mState);
			assertTrue(shadowOf(player).isForegroundStopped());

			// The shadow player throws this IOException when the address is set as its source, so
			// the song cannot load and the player stays Stopped.
			ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8089/d/gone.mp3"), new IOException("gone"));
			view.amnpq_d_m_i_l_(song("Gone", "http://127.0.0.1:8089/d/gone.mp3"));
			assertEquals(MusicService.State.Stopped, player.mState);

			// Once the service has ended, quit ends the process.
			player.onDestroy();
			view.crash(new ArrayList<String>());
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		} finally {
			server.stop();
		}
	}

	/**
	 * Builds the five-item parameter list the music actions take here: the title, the band name,
	 * the address and two empty items.
	 */
	private static ArrayList<String> song(String title, String url) {
		return new ArrayList<String>(Arrays.asList(title, "The Band", url, "", ""));
	}

	/**
	 * Advances the main looper's clock by ms and runs every task due by then; 0 runs only those
	 * already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
