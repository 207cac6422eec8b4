/*
 * Tests the file paths end to end: picking a document sends it to the host whole with its name and
 * mode, an UPDATE frame from the host opens the installer on the provider's file, the provider
 * refuses what it should, and staged sends outside their connection are dropped. Picks are
 * simulated by answering the activity's ACTION_OPEN_DOCUMENT request through Robolectric's
 * ShadowActivity.
 */
package com.solmeno.questremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Files sent to the PC, and updates handed over by it. */
public class FileTest extends AppTest {
	/**
	 * The URI the installer intent is expected to carry, and the one the provider serves.
	 */
	static final Uri UPDATE = Uri.parse("content://com.solmeno.questremote.updates/latest.apk");

	/** Picks `document` after clicking `button`, as the system's picker would. */
	private void pick(android.widget.Button button, Uri document) {
		button.performClick();
		// Also checks that the button asked for the document picker.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
		// The result goes back on the same request intent, so its request code, the FILE mode,
		// reaches onActivityResult.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
	}

	@Test public void pickedFileArrivesWholeWithItsNameAndMode() throws Exception {
		connect(null);
		File document = new File(Files.createTempDirectory("documents").toFile(), "laporan.txt");
		// "halo dari HP" is 12 bytes in UTF-8, the size the host's line reports.
		Files.write(document.toPath(), "halo dari HP".getBytes(StandardCharsets.UTF_8));
		pick(activity.sendOpen, Uri.fromFile(document));
		expectLines(false, "file mode 1 name laporan.txt 12 bytes");
		assertArrayEquals(Files.readAllBytes(document.toPath()), Files.readAllBytes(received.resolve("laporan.txt")));
		// The staged copy is deleted on the writer after sending, so the test waits for it rather
		// than asserting at once.
		waitFor(() -> !new File(activity.getCacheDir(), "staged/laporan.txt").exists());
	}

	@Test public void updateFromThePcOpensTheInstallerOnTheProvidersFile() throws Exception {
		// The bytes need not be a real APK; only the copy and the intent are checked.
		byte[] apk = "PK\3\4 not really an apk".getBytes(StandardCharsets.UTF_8);
		connect(apk);
		Intent[] started = new Intent[1];
		// The install starts after the reader gets the UPDATE frame, so the test polls for the
		// started activity.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals(UPDATE, started[0].getData());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		assertTrue((started[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = activity.getContentResolver().openInputStream(UPDATE)) {
			assertArrayEquals(apk, in.readAllBytes());
		}
		try (Cursor cursor = activity.getContentResolver().query(UPDATE, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			// The provider's display name and size come from its own query, and the size must
			// equal the bytes written.
			assertEquals("KIMQuestRemote.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(apk.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	@Test public void providerRefusesOtherUrisModesAndAMissingFile() throws Exception {
		ContentResolver resolver = launch().getContentResolver();
		// Before any update is written, opening the URI fails.
		assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(UPDATE));
		UpdateFileProvider.updateFile(activity).getParentFile().mkdirs();
		Files.write(UpdateFileProvider.updateFile(activity).toPath(), new byte[] {1});
		// Once the file exists, a writable mode is still refused.
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(UPDATE, "rw"));
		Uri other = Uri.parse("content://com.solmeno.questremote.updates/other.apk");
		// URIs other than the update path are rejected for both opening and querying.
		assertThrows(IllegalArgumentException.class, () -> resolver.openInputStream(other));
		assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
		assertEquals(1, resolver.openInputStream(UPDATE).read());
	}

	@Test public void stagedSendsWithoutTheirConnectionAreDropped() throws Exception {
		connect(null);
		File staged = new File(activity.getCacheDir(), "staged/alt.txt");
		staged.getParentFile().mkdirs();
		Files.write(staged.toPath(), new byte[] {1});
		// A sender with an id one generation back and no socket must still delete its staged file.
		new StagedFileSender(activity, activity.generation - 1, null, "alt.txt", 0).run();
		assertFalse(staged.exists());
		// Staging a file that doesn't exist fails inside stage and shows the copy error.
		pick(activity.sendFile, Uri.fromFile(new File(received.toFile(), "missing.txt")));
		waitFor(() -> activity.status.getText().toString().startsWith("Gagal menyalin berkas"));
		// Disconnects, so the next pick is refused before anything is staged.
		activity.connect.performClick();
		pick(activity.sendFile, Uri.fromFile(staged));
		assertEquals("Belum terhubung: berkas tidak dikirim", activity.status.getText().toString());
		// Nothing at all reached the host from these three cases.
		assertNull(host.nextLine(300));
	}
}
