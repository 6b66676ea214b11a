/*
 * Launches HomeActivity against a local WebServer and prints the info text and whether each
 * login-form view is shown, for inspection rather than assertion.
 */
package com.sydevel.stresskomp;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WebServer;

/**
 * The start, kept out of the test run: Robolectric stands in for the device and creates the
 * launcher HomeActivity from the manifest, with MyApp as the application and the stand-in server
 * of stubs/ on loopback; then it prints what the screen shows.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// TestApp.server() also makes the JVM trust WebServer's certificate, so the app's HTTPS
		// calls reach it.
		WebServer server = TestApp.server();
		HomeActivity home = TestApp.home(server);
		System.out.println(((TextView) home.findViewById(R.id.lblInfoText)).getText());
		for (int id : new int[] {R.id.lblEmail, R.id.txtEmail, R.id.lblPassword, R.id.txtPassword, R.id.btnCancel, R.id.btnLogin})
			System.out.println(home.getResources().getResourceEntryName(id) + ": "
					+ (home.findViewById(id).getVisibility() == View.VISIBLE ? "synlig" : "dold"));
		// With no Server rule here, this method stops the server itself.
		server.stop();
	}
}
