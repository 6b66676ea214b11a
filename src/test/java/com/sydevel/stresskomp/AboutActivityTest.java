/*
 * Checks the About screen under Robolectric with a member logged in against the local WebServer.
 * The header must show the version text. A long press on the logo must clear the saved login at
 * once. HomeActivity must open only after a delay, and it must then show the logged-out login
 * form.
 */
package com.sydevel.stresskomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	/**
	 * Each test gets its own WebServer, started before the test and stopped after it.
	 */
	@Rule
	public final TestApp.Server stub = new TestApp.Server();

	@Test
	public void headerShowsVersionAndLongPressOnLogoLogsOut() throws Exception {
		MyApp app = TestApp.loggedIn(stub.server);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("  Stresskomp v2.0", ((TextView) about.findViewById(R.id.lblHeader)).getText().toString());

		about.findViewById(R.id.imageLogo).performLongClick();
		assertEquals("Loggar ut...", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(-1, prefs.getInt("memberid", 0));
		assertEquals(-1, prefs.getInt("sessionid", 0));
		// The default is "x", so an empty result shows the password was written as empty, not just
		// left unset.
		assertEquals("", prefs.getString("password", "x"));
		// Nothing has started yet because the move to HomeActivity is delayed on the main looper,
		// which runs posted work only when it is idled.
		assertNull(shadowOf(about).getNextStartedActivity());

		// Advancing the clock two seconds lets the delayed start run; this bounds the delay from
		// above only.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent home = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION, home.getFlags());
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		assertEquals(View.VISIBLE, h.findViewById(R.id.btnLogin).getVisibility());
		assertTrue(HomeActivityTest.info(h).startsWith("Välkommen till Stresskompetens!"));
	}
}
