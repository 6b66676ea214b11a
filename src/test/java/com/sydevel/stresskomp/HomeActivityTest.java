/*
 * Drives HomeActivity through start, tab navigation and login against the local WebServer. It
 * checks screen text, the visibility of the login form, saved preferences and the program list.
 * Login replies arrive off the main thread, so tests that need a reply poll with TestApp.until,
 * which idles the main looper between checks. Input validation tests need no wait because no
 * request leaves the app.
 */
package com.sydevel.stresskomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Rule
	public final TestApp.Server stub = new TestApp.Server();
	/**
	 * These are the default preferences the app is expected to write, so assertions read back
	 * exactly what it saved.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * The info label is how the tests tell the logged-out welcome from the logged-in greeting.
	 */
	static String info(Activity a) {
		return ((TextView) a.findViewById(R.id.lblInfoText)).getText().toString();
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void startShowsLoginFormWithBundledPrograms() {
		HomeActivity home = TestApp.home(stub.server);
		assertTrue(info(home).startsWith("Välkommen till Stresskompetens!"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnLogin).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.txtPassword).getVisibility());
		// Before any list is fetched, listStressFiles holds only the three bundled programs.
		assertEquals(3, home.appState.listStressFiles.size());
		assertEquals("Vågor och musik", home.appState.listStressFiles.get(2).Title);
	}

	@Test
	public void tabsOpenTheirScreens() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		Class<?>[] screens = {HomeActivity.class, ProgramActivity.class, PlayerActivity.class, RemindersActivity.class, AboutActivity.class};
		int[] tabs = {R.id.tabhome, R.id.tabprogram, R.id.tabplayer, R.id.tabreminders, R.id.tababout};
		// Every screen is opened in turn, and each of the other four tabs is clicked on it.
		// screens[t] pairs with tabs[t], so both arrays must stay in the same order.
		for (Class<?> screen : screens) {
			// The cast from Class<?> is unchecked, but every entry in screens is an Activity
			// subclass.
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
			for (int t = 0; t < tabs.length; t++) {
				if (screens[t] == screen)
					continue;
				a.findViewById(tabs[t]).performClick();
				// getNextStartedActivity removes the intent it returns, so each click's intent is
				// read exactly once.
				Intent started = shadowOf(a).getNextStartedActivity();
				assertEquals(screens[t].getName(), started.getComponent().getClassName());
				// REORDER_TO_FRONT brings an already open screen forward instead of stacking a new
				// copy.
				assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION, started.getFlags());
			}
		}
	}

	@Test
	public void logInSavesMemberAndFetchesPrograms() throws Exception {
		HomeActivity home = TestApp.logIn(stub.server, "anna@example.com", "Lugnare");
		File list = new File(home.appState.InternalCacheDir, "programlist.xml");
		// Waiting for both the cached list file and the stat recorded for member 1 (WebServer's
		// "memberid type data extra" form) ensures the login's background work is done before
		// anything is asserted.
		TestApp.until(() -> list.exists() && stub.server.stats.contains("1 2 0 0"));
		assertTrue(info(home).startsWith("Välkommen tillbaka"));
		assertEquals(View.GONE, home.findViewById(R.id.btnLogin).getVisibility());
		assertEquals(1, prefs.getInt("memberid", -1));
		assertEquals(home.appState.SessionID, prefs.getInt("sessionid", -1));
		assertEquals("Anna", prefs.getString("fname", ""));
		assertEquals("Andersson", prefs.getString("lname", ""));
		assertEquals("anna@example.com", prefs.getString("email", ""));
		// The password was typed with a capital letter, yet the saved value equals HashString of
		// the lower-case text, so case never reaches the stored hash.
		assertEquals(home.appState.HashString("lugnare"), prefs.getString("password", ""));
		assertEquals(32, prefs.getString("password", "").length());
	}

	@Test
	public void logInWithSwedishLettersInPassword() throws Exception {
		HomeActivity home = TestApp.logIn(stub.server, "asa@example.com", "sömnlös");
		// The wait ends on success or on any alert. A refused login therefore fails at the
		// assertion below instead of timing out.
		TestApp.until(() -> home.appState.MemberID == 3 || ShadowAlertDialog.getLatestAlertDialog() != null);
		// The password travels only as its hash. The first name comes back in WebServer's
		// ISO-8859-1 XML, so reading it intact checks that non-ASCII letters survive the charset
		// handling.
		assertEquals("Åsa", prefs.getString("fname", ""));
	}

	@Test
	public void logInRefusals() throws Exception {
		TestApp.logIn(stub.server, "anna@example.com", "fel lösen");
		TestApp.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// WebServer.login answers result 2 when the hash doesn't match the stored password.
		assertEquals("Felaktig epost eller lösenord", alert());

		// The previous dialog is cleared so the next wait only ends on a new alert.
		ShadowAlertDialog.reset();
		HomeActivity home = TestApp.logIn(stub.server, "bo@example.com", "stressad");
		TestApp.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// An account whose active field is not "1" gets result -2, and MemberID must stay -1.
		assertEquals("Ditt användarkonto är inaktiverat. Kontakta Stresskompetens", alert());
		assertEquals(-1, home.appState.MemberID);

		// With the server stopped, the connection fails, and the app reports it with a toast
		// rather than an alert.
		stub.server.stop();
		TestApp.logIn(stub.server, "anna@example.com", "lugnare");
		TestApp.until(() -> "Ingen konstakt med servern".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shortEmailOrPasswordSendsNothing() {
		// Both refusals appear at once, with no wait, because validation runs before any request.
		// "a@b" is refused as an email, and the 4-character "lugn" is under the five-character
		// minimum.
		TestApp.logIn(stub.server, "a@b", "lugnare");
		assertEquals("Du måste ange en giltig epostadress", alert());
		HomeActivity home = TestApp.logIn(stub.server, "anna@example.com", "lugn");
		assertEquals("Ditt lösenord måste bestå av minst 5 tecken", alert());
		// No toast and an empty Password confirm that nothing was sent or stored.
		assertNull(ShadowToast.getLatestToast());
		assertEquals("", home.appState.Password);
	}

	@Test
	public void returningWhileLoggedInVerifiesAndRefreshesPrograms() throws Exception {
		HomeActivity home = TestApp.logIn(stub.server, "anna@example.com", "lugnare");
		File list = new File(home.appState.InternalCacheDir, "programlist.xml");
		TestApp.until(list::exists);
		// Deleting the cached list lets the wait below tell when a new start has fetched it again.
		assertTrue(list.delete());
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The second HomeActivity must verify the saved session and refetch the list.
		// verifylogin.php records a stat through saveStat, so the wait asks for the file back and
		// two stats in all.
		TestApp.until(() -> list.exists() && stub.server.stats.size() == 2);
		assertEquals(1, home.appState.MemberID);
	}

	@Test
	public void inactiveSavedMemberIsLoggedOutAtStart() throws Exception {
		// A saved login for member 2 with session 1000, the first id WebServer hands out but not
		// issued by this fresh server. verifylogin.php checks the member's active flag before the
		// session, so it answers -2.
		prefs.edit().putInt("memberid", 2).putInt("sessionid", 1000).putString("fname", "Bo").commit();
		HomeActivity home = TestApp.home(stub.server);
		TestApp.until(() -> home.appState.MemberID == -1);
		assertEquals("Ditt användarkonto är inaktiverat. Kontakta Stresskompetens", alert());
		assertTrue(info(home).startsWith("Välkommen till Stresskompetens!"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnLogin).getVisibility());
		// The -1 and empty values are the same ones the About screen's long-press logout writes.
		assertEquals(-1, prefs.getInt("sessionid", -1));
		assertEquals("", prefs.getString("fname", "x"));
	}
}
