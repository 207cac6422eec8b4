/*
 * Robolectric tests of the main activity. The first registers a fake AVC decoder that copies every
 * input buffer into one byte stream, connects, and fires surfaceCreated by hand. It then waits
 * until the decoder's input starts with PcHost's SPS, PPS and IDR joined. The others check that an
 * empty address is rejected and that the new-window button starts its own task.
 */
package com.solmeno.questremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;

import pchost.PcHost;

public class ScreenTest extends AppTest {
	@Test public void showsThePcScreen() throws Exception {
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		// The codec callback writes from the decoder's thread while waitFor reads from the test
		// thread, so both lock decoded.
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
			synchronized (decoded) {
				while (in.hasRemaining()) decoded.write(in.get());
			}
		}));
		connect(null);
		// The fake surface holder does not call surfaceCreated itself, so each registered callback
		// is invoked here.
		for (SurfaceHolder.Callback callback : shadowOf(activity.screen).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(activity.screen.getHolder());
		}
		ByteArrayOutputStream keyframe = new ByteArrayOutputStream();
		keyframe.write(PcHost.SPS);
		keyframe.write(PcHost.PPS);
		keyframe.write(PcHost.IDR);
		waitFor(() -> {
			synchronized (decoded) {
				// Only the prefix is compared, so units that arrive after the keyframe cannot
				// break the match.
				return decoded.size() >= keyframe.size()
					&& Arrays.equals(Arrays.copyOf(decoded.toByteArray(), keyframe.size()), keyframe.toByteArray());
			}
		});
	}

	@Test public void emptyAddressConnectsNothing() throws Exception {
		launch();
		activity.connect.performClick();
		// Besides the status message, the button must stay enabled so the user can retry, and
		// remote input must stay off.
		assertEquals("Alamat harus berbentuk host:port", activity.status.getText().toString());
		assertFalse(activity.isRemoteInputActive());
		assertTrue(activity.connect.isEnabled());
	}

	@Test public void newWindowStartsItsOwnTask() throws Exception {
		launch();
		activity.newWindow.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MultiWindowActivity.class.getName(), started.getComponent().getClassName());
		// Exact equality, so any added flag fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, started.getFlags());
	}
}
