/*
 * Shared helpers that start the app against a local WebServer and wait for its background replies.
 * server() starts WebServer on a free port and points the JVM trust store at its keystore. home()
 * then sets MyApp's server and port between create and start. logIn and loggedIn build on home(),
 * and until() polls a condition while idling the main looper.
 */
package com.sydevel.stresskomp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.WebServer;

/** Starts the app as the host does, pointed at the stand-in server of stubs/ on loopback, whose certificate it trusts. */
class TestApp {
	static WebServer server() throws IOException {
		// Port 0 lets the system pick a free port, which port() reads back.
		WebServer server = new WebServer(0, new File("stubs"));
		// The default SSL context reads these properties when it is first created, so they must be
		// set before the JVM's first HTTPS connection.
		System.setProperty("javax.net.ssl.trustStore", WebServer.KEYSTORE.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", WebServer.PASSWORD);
		return server;
	}

	/** The stand-in server for one test. */
	static class Server extends ExternalResource {
		WebServer server;

		@Override
		protected void before() throws IOException {
			server = server();
		}

		@Override
		protected void after() {
			server.stop();
		}
	}

	/** HomeActivity from the manifest; after Init and before the first request the app is pointed at server. */
	static HomeActivity home(WebServer server) {
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).create();
		c.get().appState.LoginServer = "localhost";
		// The port is stored as text.
		c.get().appState.LoginPort = "" + server.port();
		return c.start().resume().visible().get();
	}

	static HomeActivity logIn(WebServer server, String email, String password) {
		HomeActivity home = home(server);
		((EditText) home.findViewById(R.id.txtEmail)).setText(email);
		((EditText) home.findViewById(R.id.txtPassword)).setText(password);
		home.findViewById(R.id.btnLogin).performClick();
		return home;
	}

	/** Logged in as an active member, with the server's program list merged in. */
	static MyApp loggedIn(WebServer server) throws InterruptedException {
		MyApp app = logIn(server, "anna@example.com", "lugnare").appState;
		// Login has finished and the server's programs are merged once the list reaches five
		// entries.
		until(() -> app.listStressFiles.size() == 5);
		return app;
	}

	/** Runs the main looper until the background replies have made cond true. */
	static void until(BooleanSupplier cond) throws InterruptedException {
		// This allows at most 500 rounds of 20 ms, about ten seconds, before the final assertTrue
		// fails. Sleeping lets background threads get their replies, and idling then runs the
		// callbacks they posted to the main looper.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cond.getAsBoolean());
	}
}
