/*
 * Base for the Robolectric tests. launch starts the activity that the launcher intent names and
 * casts it to MainActivity, and connect also starts a PcHost writing into a temporary folder, then
 * clicks connect and waits for the connected status. Tests drive the app and check the text lines
 * the host reports through expectLines, and tearDown destroys the activity before closing the
 * host.
 */
package com.solmeno.questremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pchost.PcHost;

/** Launches the app from its launcher intent, and connects it to the stand-in PC host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	PcHost host;
	Path received;
	ActivityController<? extends Activity> controller;
	MainActivity activity;

	@SuppressWarnings("unchecked")
	MainActivity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the launcher intent, so the cast fails if the manifest launches
		// something other than MainActivity.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(type, intent).setup();
		return activity = (MainActivity) controller.get();
	}

	/** Starts the host (sending update, when not null) and connects a launched app to it. */
	MainActivity connect(byte[] update) throws Exception {
		received = Files.createTempDirectory("received");
		// The host's real port is read back through port() when the address is filled in.
		host = new PcHost(0, received, update);
		launch();
		activity.address.setText("localhost:" + host.port());
		activity.connect.performClick();
		waitFor(() -> activity.status.getText().toString().startsWith("Terhubung"));
		return activity;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to ten seconds, idling the main looper on each pass so work that background
		// threads posted with runOnUiThread gets to run.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Asserts the next lines the host received, skipping pointer moves when `skipMoves`. */
	void expectLines(boolean skipMoves, String... expected) throws InterruptedException {
		for (String line : expected) {
			String next;
			// A null from nextLine ends the skipping and then fails the assertEquals.
			do next = host.nextLine(5000); while (skipMoves && next != null && next.startsWith("move"));
			assertEquals(line, next);
		}
	}

	@After public void tearDown() throws Exception {
		// The activity goes first, so its disconnect runs before the host goes away.
		if (controller != null) controller.destroy();
		if (host != null) host.close();
	}
}
