/*
 * Checks RemoteImeBuffer, RemoteKeyboardView and RemoteShortcut without a connection. A recording
 * listener turns every callback into a line in sent, and the buffer's output forwards to that
 * listener, so each test asserts both the return values and exactly what would have gone to the
 * PC.
 */
package com.solmeno.questremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules RemoteImeBuffer, RemoteKeyboardView and RemoteShortcut rest on. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	final List<String> sent = new ArrayList<>();
	/**
	 * Toggled by tests to make the listener report input as inactive.
	 */
	boolean active = true;
	final RemoteKeyboardView.Listener listener = new RemoteKeyboardView.Listener() {
		@Override public boolean isRemoteInputActive() { return active; }
		@Override public void onCommittedText(String text) { sent.add("text " + text); }
		@Override public void onBackspace(int characters) { sent.add("backspace " + characters); }
		@Override public void onForwardDelete(int characters) { sent.add("delete " + characters); }
		@Override public void onEnter() { sent.add("enter"); }
	};
	/**
	 * Forwards each buffer output to the listener, so buffer and view tests record into the same
	 * list.
	 */
	final RemoteImeBuffer buffer = new RemoteImeBuffer(new RemoteImeBuffer.Output() {
		@Override public boolean active() { return listener.isRemoteInputActive(); }
		@Override public void text(String text) { listener.onCommittedText(text); }
		@Override public void backspace(int count) { listener.onBackspace(count); }
		@Override public void delete(int count) { listener.onForwardDelete(count); }
		@Override public void enter() { listener.onEnter(); }
	});

	@Test public void bufferKeepsCompositionLocalAndSendsOnCommitOrEnter() {
		// The cursor stays within the three composed characters.
		assertTrue(buffer.compose("abc", 2));
		assertEquals(3, buffer.selectionEnd());
		assertTrue(buffer.commit(""));
		assertTrue(buffer.compose("abc", 1));
		assertTrue(buffer.enter());
		// A commit ending in a lone high surrogate is refused.
		assertFalse(buffer.commit("a\uD83D"));
		// Exactly these two sends reach the listener across the steps above.
		assertEquals(List.of("text abc", "enter"), sent);
		// With input inactive, finish fails and the composition is discarded rather than kept.
		active = false;
		buffer.compose("x", 1);
		assertFalse(buffer.finish());
		assertEquals("", buffer.pending());
	}

	@Test public void bufferDeletesLocallyAndSendsTheRest() {
		// The emoji is one surrogate pair, so "a", the pair and "b" make four chars, and
		// selection(1, 4) covers the pair and b.
		buffer.compose("a\uD83D\uDE00b", 1);
		assertTrue(buffer.selection(1, 4));
		assertTrue(buffer.backspaceKey());
		assertEquals("a", buffer.pending());
		buffer.compose("a\uD83D\uDE00", 1);
		// Deleting one character before the cursor removes the whole surrogate pair.
		assertTrue(buffer.deleteAround(1, 0, false));
		assertEquals("a", buffer.pending());
		// Only "a" is pending, so the rest of the deletion is sent to the PC as the backspace 2
		// and delete 2 in the expected list.
		assertTrue(buffer.deleteAround(3, 2, true));
		// A count this large is refused, and so is a selection outside the pending text.
		assertFalse(buffer.deleteAround(60, 5, false));
		assertFalse(buffer.selection(0, 2));
		assertEquals(List.of("backspace 2", "delete 2"), sent);
	}

	@Test public void viewRefusesStaleConnectionsAndKeepsTheCursor() {
		RemoteKeyboardView view = new RemoteKeyboardView(RuntimeEnvironment.getApplication(), listener);
		InputConnection old = view.onCreateInputConnection(new EditorInfo());
		// Creating a new connection makes the previous one refuse input.
		InputConnection ime = view.onCreateInputConnection(new EditorInfo());
		assertFalse(old.commitText("old", 1));
		ime.setComposingText("abc", 1);
		// One character before the cursor is removed, leaving the cursor at 2.
		ime.deleteSurroundingText(1, 0);
		assertEquals(2, view.getSelectionStart());
		view.backspaceFromControl();
		assertEquals("a", view.getText().toString());
		// After a reset even the newest connection refuses input, and nothing composed was ever
		// sent.
		view.resetRemoteInput();
		assertFalse(ime.commitText("late", 1));
		assertTrue(sent.isEmpty());
	}

	@Test public void viewWithoutLiveTypingEditsItselfAndSendsNothing() {
		RemoteKeyboardView view = new RemoteKeyboardView(RuntimeEnvironment.getApplication(), listener);
		InputConnection live = view.onCreateInputConnection(new EditorInfo());
		// Turning live typing off makes an existing connection refuse input, while a new one edits
		// the field and sends nothing.
		view.setLiveTyping(false);
		assertFalse(live.commitText("x", 1));
		view.onCreateInputConnection(new EditorInfo()).commitText("halo", 1);
		assertFalse(view.backspaceFromControl());
		assertEquals("halo", view.getText().toString());
		assertTrue(sent.isEmpty());
	}

	@Test public void shortcutsMapIdsToKeysAndHandOutCopies() {
		assertArrayEquals(new int[] {17, 16, 27}, RemoteShortcut.keys("task_manager"));
		assertEquals(RemoteShortcut.ids().length, RemoteShortcut.labels().length);
		// Changing the returned arrays must not change later results, so both keys and labels are
		// copies.
		RemoteShortcut.keys("paste")[0] = 0;
		RemoteShortcut.labels()[1] = null;
		assertArrayEquals(new int[] {17, 86}, RemoteShortcut.keys("paste"));
		assertEquals("Tempel (Ctrl+V)", RemoteShortcut.labels()[1]);
		// Unknown and null ids both throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> RemoteShortcut.keys("unknown"));
		assertThrows(IllegalArgumentException.class, () -> RemoteShortcut.keys(null));
	}
}
