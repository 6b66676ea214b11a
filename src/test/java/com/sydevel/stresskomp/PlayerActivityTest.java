/*
 * Plays programs through PlayerActivity under Robolectric. ShadowMediaPlayer is told each media
 * source's duration in advance. Playback time moves only when the main looper is idled for a span,
 * so the time labels, slider and MyApp.pAudioPlayer are checked after each wait(). Programs are
 * chosen by tapping rows on ProgramActivity, and the player is built from the intent that tap
 * started.
 */
package com.sydevel.stresskomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	@Rule
	public final TestApp.Server stub = new TestApp.Server();

	static String text(PlayerActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	/**
	 * Advances the main-looper clock and runs every task due in that span; with 0 it runs only
	 * what is due now.
	 */
	static void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Taps a row on the program screen and opens the player it starts. */
	static ActivityController<PlayerActivity> tapRow(int row) {
		ProgramActivity programs = ProgramActivityTest.open();
		ProgramActivityTest.row(programs, row).performClick();
		return Robolectric.buildActivity(PlayerActivity.class, shadowOf(programs).getNextStartedActivity()).setup();
	}

	/**
	 * ShadowMediaPlayer must know a data source before the app prepares it. This registers the raw
	 * resource URI, built from the numeric resource id, with the duration in milliseconds and no
	 * preparation delay.
	 */
	static void addMedia(int raw, int seconds) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.sydevel.stresskomp/" + raw),
				new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
	}

	@Test
	public void playBundledProgramFromProgramScreen() throws Exception {
		// A duration of 1010 s must show as 16:50 on the total-time label, since 16·60 + 50 =
		// 1010.
		addMedia(R.raw.stresskompetens1, 1010);
		MyApp app = TestApp.loggedIn(stub.server);
		PlayerActivity p = tapRow(0).get();
		assertEquals("Stresskompetens grund", text(p, R.id.lblStressName));
		assertEquals("16:50", text(p, R.id.lblTotalTime));
		assertEquals("Stoppa", text(p, R.id.btnPlay));
		assertTrue(app.pAudioPlayer.isPlaying());

		wait(75);
		// After 75 s the label reads 1:15, and the slider sits at 75 of a 1010 maximum, so the
		// slider counts whole seconds.
		assertEquals("1:15", text(p, R.id.lblCurrentTime));
		SeekBar slider = p.findViewById(R.id.slider);
		assertEquals(75, slider.getProgress());
		assertEquals(1010, slider.getMax());

		p.findViewById(R.id.btnPlay).performClick();
		assertEquals("Spela", text(p, R.id.btnPlay));
		assertFalse(app.pAudioPlayer.isPlaying());
		// Stopping records stats for member 1; one of them carries 75, the seconds played before
		// the stop.
		TestApp.until(() -> stub.server.stats.contains("1 3 1 0") && stub.server.stats.contains("1 5 1 75"));

		// Progress 1000 must seek to 1,000,000 ms, the slider's seconds times 1000. wait(0) runs
		// whatever the change posted.
		slider.setProgress(1000);
		wait(0);
		assertEquals(1000_000, app.pAudioPlayer.getCurrentPosition());
		assertEquals("16:40", text(p, R.id.lblCurrentTime));

		// A second PlayerActivity shows the stopped state and position of the same player, because
		// pAudioPlayer belongs to MyApp rather than to a screen.
		PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		assertEquals("Spela", text(again, R.id.btnPlay));
		assertEquals("16:40", text(again, R.id.lblCurrentTime));

		// Playing from 1000 s of a 1010 s program reaches the end within the 15 s wait. On
		// completion the screen must show Spela at 0:00, and the player must rewind to 0.
		p.findViewById(R.id.btnPlay).performClick();
		wait(15);
		assertEquals("Spela", text(p, R.id.btnPlay));
		assertEquals("0:00", text(p, R.id.lblCurrentTime));
		assertEquals(0, slider.getProgress());
		assertEquals(0, app.pAudioPlayer.getCurrentPosition());
	}

	@Test
	public void playDownloadedProgram() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "andning.ogg");
		// The copy goes into the app's cache dir under the program's oggname and is registered by
		// file path with 600 s. Row 1 after the merge is this downloaded program, found as
		// present.
		Files.copy(ProgramActivityTest.SERVED.toPath(), file.toPath());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(file.getPath())),
				new ShadowMediaPlayer.MediaInfo(600_000, 0));
		MyApp app = TestApp.loggedIn(stub.server);
		PlayerActivity p = tapRow(1).get();
		assertEquals("Andning", text(p, R.id.lblStressName));
		assertTrue(app.pAudioPlayer.isPlaying());
	}

	@Test
	public void stoppedPlayerScreenStopsItsClockAndOnReturnPlaysTheNewChoice() throws Exception {
		addMedia(R.raw.stresskompetens1, 1010);
		addMedia(R.raw.wavesandmusic, 1264);
		MyApp app = TestApp.loggedIn(stub.server);
		ActivityController<PlayerActivity> c = tapRow(0);
		PlayerActivity p = c.get();
		// The screen is paused and stopped, then 10 s pass; the label staying at 0:00 shows a
		// stopped screen no longer updates its clock.
		c.pause().stop();
		wait(10);
		assertEquals("0:00", text(p, R.id.lblCurrentTime));

		// Row 3 after the merge is the last bundled program. Tapping it on a fresh program screen
		// changes the choice while the player screen is stopped, and restart and resume must then
		// pick up and play the new choice.
		ProgramActivityTest.row(ProgramActivityTest.open(), 3).performClick();
		c.restart().resume();
		assertEquals("Vågor och musik", text(p, R.id.lblStressName));
		assertEquals("Stoppa", text(p, R.id.btnPlay));
		assertTrue(app.pAudioPlayer.isPlaying());
		wait(5);
		assertEquals("0:05", text(p, R.id.lblCurrentTime));
	}

	@Test
	public void playWithNoProgramChosen() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		p.findViewById(R.id.btnPlay).performClick();
		assertEquals("Inget program valt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Without a chosen program, only the titled alert appears and no player is created.
		assertNull(((MyApp) p.getApplication()).pAudioPlayer);
	}
}
