/*
 * Exercises ProgramActivity's program list. It checks how rows are coloured for the selected,
 * present and absent states and how the server's list merges with the bundled programs. It also
 * checks how downloading, cancelling and long-press deletion change a program's file and its row.
 * Downloads go to the local WebServer, which serves stubs/andning.ogg as program 4. ShadowStatFs
 * and ShadowEnvironment set the free space and external storage state that the storage dialog
 * sees.
 */
package com.sydevel.stresskomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ProgramActivityTest {
	/**
	 * A whole copy must match this file's length. The relative path resolves from the working
	 * directory, like WebServer's stubs folder.
	 */
	static final File SERVED = new File("stubs/andning.ogg");
	@Rule
	public final TestApp.Server stub = new TestApp.Server();
	/**
	 * Where an internal download lands. cachedListIsLoadedAtStart relies on this being the same
	 * directory the app reads programlist.xml from.
	 */
	File internal = new File(RuntimeEnvironment.getApplication().getCacheDir(), "andning.ogg");

	/** Each row's title and background colour. */
	static List<String> rows(ProgramActivity p) {
		TableLayout content = p.findViewById(R.id.content);
		List<String> rows = new ArrayList<>();
		// Rows sit at every second child of content, so odd children are skipped. Each entry is
		// the first child's text plus the ARGB background in hex, e.g. "Andning ffe5b8b8".
		for (int i = 0; i < content.getChildCount(); i += 2) {
			TableLayout row = (TableLayout) content.getChildAt(i);
			rows.add(((TextView) row.getChildAt(0)).getText() + " " + Integer.toHexString(((ColorDrawable) row.getBackground()).getColor()));
		}
		return rows;
	}

	static View row(ProgramActivity p, int n) {
		// Child 2n matches the stepping in rows(), so n counts program rows only.
		return ((TableLayout) p.findViewById(R.id.content)).getChildAt(2 * n);
	}

	static ProgramActivity open() {
		return Robolectric.buildActivity(ProgramActivity.class).setup().get();
	}

	static String alertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** Taps the program to download, picks a storage and asks for the download. */
	static Dialog download(ProgramActivity p, int storage) {
		// After the merge, row 1 is always the downloadable program.
		row(p, 1).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((RadioButton) d.findViewById(storage)).setChecked(true);
		d.findViewById(R.id.submit).performClick();
		return d;
	}

	/** A finger held on the view past the long-press time, then lifted. */
	static void pressAndHold(View v) {
		long down = SystemClock.uptimeMillis();
		// The arguments are downTime, eventTime, action, x, y and metaState. Holding for one
		// second of looper time passes the long-press timeout, so the long click fires before the
		// lift.
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Giving the up event the same downTime makes it part of the same gesture; the idle then
		// runs anything the lift posted.
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowsShowSelectedAndPresentAndTapNeedsLogin() {
		// ActiveStressFile is a list index, so 1 selects the second row, which gets the selected
		// colour.
		TestApp.home(stub.server).appState.ActiveStressFile = 1;
		ProgramActivity p = open();
		assertEquals(List.of("Stresskompetens grund ffdddddd", "Bara musik ff15a88b", "Vågor och musik ffdddddd"), rows(p));
		// Without a login, a tap only shows an alert and starts nothing.
		row(p, 0).performClick();
		assertEquals("Du är inte verifierad", alertTitle());
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void fetchedListMergesWithBundledInSortOrder() throws Exception {
		TestApp.loggedIn(stub.server);
		// The server's program is placed among the bundled ones by sort order, and it shows as
		// absent because no file is on disk.
		assertEquals(List.of("Stresskompetens grund ffdddddd", "Andning ffe5b8b8", "Bara musik ffdddddd", "Vågor och musik ffdddddd"), rows(open()));
	}

	@Test
	public void cachedListIsLoadedAtStart() throws Exception {
		// A list file written before start is read without any login, and its program shows as
		// absent because the file isn't there.
		Files.writeString(new File(internal.getParent(), "programlist.xml").toPath(), "<stresskomp><program id=\"4\" title=\"Andning\" info=\"\" oggname=\"andning.ogg\""
				+ " length=\"600\" oggsize=\"6340\" internal=\"0\" status=\"1\" version=\"1\" sort=\"5\"/></stresskomp>");
		TestApp.home(stub.server);
		assertEquals("Andning ffe5b8b8", rows(open()).get(0));
	}

	@Test
	public void partialFileCountsAsAbsentWholeExternalCopyAsPresentAndRemovedCopyAsAbsent() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file is only 90% of the served length, and a partial file must count as absent.
		Files.write(internal.toPath(), new byte[(int) (SERVED.length() * 0.9)]);
		MyApp app = TestApp.loggedIn(stub.server);
		assertEquals("Andning ffe5b8b8", rows(open()).get(1));
		assertTrue(internal.delete());
		File external = new File(app.ExternalCacheDir, "andning.ogg");
		Files.copy(SERVED.toPath(), external.toPath());
		// After moving a whole copy to the external cache dir, reloading the local list must find
		// it there and record STORAGE_EXTERNAL.
		app.LoadLocalProgramList();
		StressFile andning = app.FindStressFile(4);
		assertEquals(StressFile.STORAGE_EXTERNAL, andning.Storage);
		assertTrue(external.delete());
		// ValidateFile checks the disk again, so the removed copy becomes FILE_NOTEXISTS.
		andning.ValidateFile();
		assertEquals(StressFile.FILE_NOTEXISTS, andning.FileExists);
	}

	@Test
	public void downloadToInternalStorageThenPlay() throws Exception {
		MyApp app = TestApp.loggedIn(stub.server);
		// 1000 free blocks leave room for the file; downloadRefusals registers only one block,
		// which is too little.
		ShadowStatFs.registerStats(app.InternalCacheDir, 1000, 1000, 1000);
		ProgramActivity p = open();
		Dialog d = download(p, R.id.storageI);
		assertTrue(((TextView) d.findViewById(R.id.storageI)).getText().toString().startsWith("Internminne (Ledigt: "));
		// Other tests here set external storage to MEDIA_MOUNTED; without that, the external
		// choice is hidden and only the internal one is offered.
		assertEquals(View.GONE, d.findViewById(R.id.storageE).getVisibility());
		// The row turns to the present colour once the download completes.
		TestApp.until(() -> rows(p).get(1).equals("Andning ffdddddd"));
		assertEquals(SERVED.length(), internal.length());
		row(p, 1).performClick();
		assertEquals(PlayerActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		// Tapping a present program starts the player and makes its list index, 1, the active one.
		assertEquals(1, app.ActiveStressFile);
	}

	@Test
	public void downloadRefusals() throws Exception {
		MyApp app = TestApp.loggedIn(stub.server);
		ShadowStatFs.registerStats(app.InternalCacheDir, 1000, 1, 1);
		ProgramActivity p = open();
		row(p, 1).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Submitting before any storage is picked is refused.
		d.findViewById(R.id.submit).performClick();
		assertEquals("Inget val gjort", alertTitle());
		download(p, R.id.storageI);
		assertEquals("Otillräckligt med plats", alertTitle());
		// After the space refusal the storage dialog stays open, so another choice can still be
		// made.
		assertTrue(d.isShowing());
	}

	@Test
	public void serverErrorShowsAlertAndDeletesPartFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyApp app = TestApp.loggedIn(stub.server);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		File part = new File(app.ExternalCacheDir, "andning.ogg");
		// A 10-byte file already sits at the target, and the failed download must delete it.
		Files.write(part.toPath(), new byte[10]);
		// WebServer issues session ids from 1000 upward, so 1 is never valid and getprogram.php
		// answers 403.
		app.SessionID = 1;
		ProgramActivity p = open();
		download(p, R.id.storageE);
		TestApp.until(() -> !part.exists());
		assertEquals("Nedladdningsfel", alertTitle());
		assertEquals("Andning ffe5b8b8", rows(p).get(1));
	}

	@Test
	public void cancelDeletesPartFile() throws Exception {
		// The paused executor holds the AsyncTask's background work until runAll(), so cancel can
		// be pressed before any bytes are fetched.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		MyApp app = TestApp.loggedIn(stub.server);
		ShadowStatFs.registerStats(app.InternalCacheDir, 1000, 1000, 1000);
		ProgramActivity p = open();
		download(p, R.id.storageI);
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		executor.runAll();
		// The background run leaves an empty file behind, which the cancel handling must then
		// remove.
		assertTrue(internal.exists() && internal.length() == 0);
		TestApp.until(() -> !internal.exists());
		assertEquals("Andning ffe5b8b8", rows(p).get(1));
	}

	@Test
	public void longPressDeletesDownloadedProgram() throws Exception {
		Files.copy(SERVED.toPath(), internal.toPath());
		TestApp.loggedIn(stub.server);
		ProgramActivity p = open();
		assertEquals("Andning ffdddddd", rows(p).get(1));
		// A bundled program's long click offers no deletion, so no alert appears.
		row(p, 0).performLongClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A real press and hold also delivers the lift after the long press, and that lift must
		// not count as a tap that opens the player.
		pressAndHold(row(p, 1));
		assertNull(shadowOf(p).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(internal.exists());
		assertEquals("Andning ffe5b8b8", rows(p).get(1));
	}
}
