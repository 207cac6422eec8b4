/*
 * Drives each input path of a connected app, namely touch, hover, scroll, IME text, control
 * buttons, hardware keys and shortcuts, and compares the lines the host reports. Helpers build
 * MotionEvents from fractions of the surface size so the expected positions do not depend on its
 * pixel size, and the last test checks that nothing is sent after disconnecting.
 */
package com.solmeno.questremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each input job through the running app, read off the stand-in host's lines. */
public class InputTest extends AppTest {
	private void touch(int action, float x, float y) {
		// Fractions are scaled to pixels here, and move divides them back, so 0.5 arrives as
		// 0.500.
		activity.screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * activity.screen.getWidth(), y * activity.screen.getHeight(), 0));
	}

	private void mouse(int action, float x, float y, float scroll) {
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = x * activity.screen.getWidth();
		coords.y = y * activity.screen.getHeight();
		coords.setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
		// A single mouse-tool pointer from a mouse source, carrying the vertical scroll axis,
		// reaches the surface's generic motion listener.
		activity.screen.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {properties},
			new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0));
	}

	@Test public void touchDragAndHoverMoveThePointer() throws Exception {
		connect(null);
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.25f);
		for (int i = 1; i <= 20; i++) touch(MotionEvent.ACTION_MOVE, 0.5f - i / 80f, 0.25f + i / 80f);
		touch(MotionEvent.ACTION_UP, 0.25f, 0.5f);
		// DOWN sends its move before the button press.
		expectLines(false, "move 0.500 0.250", "button 0 down");
		String last = null;
		// Only checks that every line before the release is a move and that the last one is the UP
		// position, so the number of moves in between may vary.
		for (String line; !"button 0 up".equals(line = host.nextLine(5000)); last = line) assertTrue(line, line.startsWith("move"));
		assertEquals("move 0.250 0.500", last);
		mouse(MotionEvent.ACTION_HOVER_MOVE, 0.75f, 1f, 0f);
		// The y of 1f is the bottom edge and arrives as 1.000.
		expectLines(false, "move 0.750 1.000");
	}

	@Test public void scrollSendsWholeWheelClicks() throws Exception {
		connect(null);
		// Two half-step scrolls; the expected wheel lines come from ScrollAccumulator's click
		// counts as the host prints them.
		mouse(MotionEvent.ACTION_SCROLL, 0.5f, 0.5f, 0.5f);
		mouse(MotionEvent.ACTION_SCROLL, 0.5f, 0.5f, 0.5f);
		// skipMoves is on, so any move lines ahead of the wheel frames are skipped.
		expectLines(true, "wheel 1", "wheel 2");
	}

	@Test public void imeTextControlsAndDoneWithoutLiveTyping() throws Exception {
		connect(null);
		InputConnection ime = activity.keyboard.onCreateInputConnection(new EditorInfo());
		ime.commitText("halo", 1);
		// Both control buttons become full key presses: 8 for backspace, 13 for enter.
		activity.backspace.performClick();
		activity.enter.performClick();
		expectLines(false, "text halo", "key 8 down", "key 8 up", "key 13 down", "key 13 up");
		// Clicking the box turns live typing off, so commits stay in the field until the editor
		// action.
		activity.live.performClick();
		activity.keyboard.onCreateInputConnection(new EditorInfo()).commitText("dunia", 1);
		assertEquals("dunia", activity.keyboard.getText().toString());
		// Done sends the whole field as one TEXT frame and clears it.
		activity.keyboard.onEditorAction(EditorInfo.IME_ACTION_DONE);
		expectLines(false, "text dunia");
		assertEquals("", activity.keyboard.getText().toString());
	}

	@Test public void hardwareKeysGoOutAsVirtualKeysOrText() throws Exception {
		connect(null);
		KeyEvent ctrl = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT);
		// C with the Ctrl meta state still maps to virtual key 67; the Ctrl chord is formed by the
		// separate key 17 events.
		KeyEvent c = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_CTRL_LEFT, ctrl));
		activity.onKeyDown(KeyEvent.KEYCODE_C, c);
		activity.onKeyUp(KeyEvent.KEYCODE_C, c);
		activity.onKeyUp(KeyEvent.KEYCODE_CTRL_LEFT, ctrl);
		// A comma has no virtual key, so it goes out as its character.
		activity.onKeyDown(KeyEvent.KEYCODE_COMMA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_COMMA));
		expectLines(false, "key 17 down", "key 67 down", "key 67 up", "key 17 up", "text ,");
	}

	@Test public void pasteShortcutPressesAndReleasesInReverse() throws Exception {
		connect(null);
		activity.shortcuts.performClick();
		// Item 1 is the paste shortcut, Ctrl+V.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		expectLines(false, "key 17 down", "key 86 down", "key 86 up", "key 17 up");
	}

	@Test public void inputWhileDisconnectedIsRefused() throws Exception {
		connect(null);
		// The second click disconnects.
		activity.connect.performClick();
		assertEquals("Terputus", activity.status.getText().toString());
		// No socket, so hardwareKey declines and the default handler does not take A either.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// The keyboard view refuses commits once isRemoteInputActive is false.
		assertFalse(activity.keyboard.onCreateInputConnection(new EditorInfo()).commitText("x", 1));
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		// Nothing reaches the host after the disconnect.
		assertNull(host.nextLine(500));
	}
}
