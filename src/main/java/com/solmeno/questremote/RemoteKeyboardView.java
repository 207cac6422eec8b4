/*
 * Captures keyboard input for a remote target. While live typing is on, the input connection
 * wrapper feeds IME edits, key events and pastes into a RemoteImeBuffer, whose Output forwards
 * commits, deletions and enter to the Listener. updatePreedit then copies the buffer's pending
 * text and selection back into the field. inputGeneration is bumped by each new connection, reset
 * and mode switch, so callbacks from an older connection are refused. With live typing off, the
 * wrapper hands calls to the normal EditText.
 */
package com.solmeno.questremote;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.text.Selection;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.TextAttribute;
import android.widget.EditText;

public final class RemoteKeyboardView extends EditText {
	/**
	 * Its callbacks fire from the buffer's Output; remoteActive also polls isRemoteInputActive
	 * before each edit and clears pending input when it is false.
	 */
	public interface Listener {
		boolean isRemoteInputActive();
		void onCommittedText(String text);
		void onBackspace(int characters);
		void onForwardDelete(int characters);
		void onEnter();
	}

	private final RemoteImeBuffer buffer;
	private final Listener listener;
	private boolean liveTyping = true;
	private int inputGeneration;

	public RemoteKeyboardView(Context context, final Listener listener) {
		super(context);
		if (listener == null) throw new IllegalArgumentException("Keyboard listener required");
		this.listener = listener;
		setSingleLine(true);
		// The visible-password variation with NO_SUGGESTIONS asks the IME for plain keystrokes
		// without suggestions.
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
			| EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
		buffer = new RemoteImeBuffer(new RemoteImeBuffer.Output() {
			@Override public boolean active() { return listener.isRemoteInputActive(); }
			@Override public void text(String committed) { listener.onCommittedText(committed); }
			@Override public void backspace(int characters) { listener.onBackspace(characters); }
			@Override public void delete(int characters) { listener.onForwardDelete(characters); }
			@Override public void enter() { listener.onEnter(); }
		});
	}

	public boolean isLiveTyping() { return liveTyping; }

	/**
	 * Each control method returns false and leaves the field alone when the generation check
	 * fails, live typing is off, remote input is inactive or the buffer refuses the edit.
	 */
	public boolean backspaceFromControl() {
		// The control paths go through the same generation check as the input connection.
		if (!remoteActive(inputGeneration) || !buffer.backspaceKey()) return false;
		updatePreedit();
		return true;
	}

	public boolean enterFromControl() {
		if (!remoteActive(inputGeneration) || !buffer.enter()) return false;
		updatePreedit();
		return true;
	}

	public boolean finishRemoteComposition() {
		if (!remoteActive(inputGeneration) || !buffer.finish()) return false;
		updatePreedit();
		return true;
	}

	private boolean physicalKeyboard(KeyEvent event) {
		InputDevice device = event == null ? null : event.getDevice();
		return liveTyping && device != null && !device.isVirtual() && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A physical key returns false without reaching the EditText, so it is not inserted
		// locally and stays unhandled here.
		return !physicalKeyboard(event) && super.onKeyDown(keyCode, event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		return !physicalKeyboard(event) && super.onKeyUp(keyCode, event);
	}

	public void setLiveTyping(boolean enabled) {
		if (liveTyping == enabled) return;
		liveTyping = enabled;
		buffer.reset();
		getText().clear();
		// The bump makes the old wrapper stale before restartInput; the next connection takes its
		// own generation in onCreateInputConnection.
		inputGeneration++;
		restartInput();
	}

	public void resetRemoteInput() {
		inputGeneration++;
		buffer.reset();
		// Live mode discards the local text; otherwise the text stays and only its composing spans
		// are removed.
		if (liveTyping) getText().clear();
		else BaseInputConnection.removeComposingSpans(getText());
		restartInput();
	}

	private void restartInput() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && hasFocus()) imm.restartInput(this);
	}

	private void updatePreedit() {
		// Read before setText, whose selection change at 0 reaches the buffer through onSelectionChanged.
		int selectionStart = buffer.selectionStart(), selectionEnd = buffer.selectionEnd();
		setText(buffer.pending());
		// For example, pending "ab" with buffer selection 2..2 is shown as composing with the
		// cursor after it; an empty pending gets no composing span.
		if (!buffer.pending().isEmpty()) BaseInputConnection.setComposingSpans(getText());
		Selection.setSelection(getText(), selectionStart, selectionEnd);
	}

	/**
	 * Keeps the buffer's selection in step with the field's cursor while live typing, including
	 * the changes that setText and setSelection make in updatePreedit.
	 */
	@Override protected void onSelectionChanged(int selectionStart, int selectionEnd) {
		super.onSelectionChanged(selectionStart, selectionEnd);
		// buffer is still null while the EditText constructor runs
		if (liveTyping && buffer != null) buffer.selection(selectionStart, selectionEnd);
	}

	/**
	 * A stale generation or disabled live typing just refuses; an inactive listener also discards
	 * the buffer and the local text, so the next active session starts empty.
	 */
	private boolean remoteActive(int generation) {
		if (generation != inputGeneration || !liveTyping) return false;
		if (listener.isRemoteInputActive()) return true;
		buffer.reset();
		getText().clear();
		return false;
	}

	@Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection base = super.onCreateInputConnection(outAttrs);
		if (base == null) return null;
		final int generation = ++inputGeneration;
		// Mode is fixed per connection; setLiveTyping bumps the generation, so this wrapper goes
		// stale instead of switching mode.
		final boolean liveConnection = liveTyping;
		if (liveConnection) {
			outAttrs.imeOptions &= ~EditorInfo.IME_MASK_ACTION;
			outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
				| EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
		}
		return new InputConnectionWrapper(base, false) {
			private boolean closed;
			private boolean current() { return !closed && generation == inputGeneration; }
			private boolean active() { return current() && remoteActive(generation); }

			@Override public boolean commitText(CharSequence text, int newCursorPosition) {
				if (!current()) return false;
				if (!liveConnection) return super.commitText(text, newCursorPosition);
				// Committed text goes to the buffer, not the field; the field is then rebuilt from
				// the pending text.
				if (!active() || !buffer.commit(text)) return false;
				updatePreedit();
				return true;
			}

			@Override public boolean commitText(CharSequence text, int newCursorPosition, TextAttribute textAttribute) {
				return commitText(text, newCursorPosition);
			}

			@Override public boolean setComposingText(CharSequence text, int newCursorPosition) {
				if (!current()) return false;
				if (!liveConnection) return super.setComposingText(text, newCursorPosition);
				// The buffer records the composition first, and only if it accepts does the base
				// show the same text in the field.
				if (!active() || !buffer.compose(text, newCursorPosition)) return false;
				return super.setComposingText(text, newCursorPosition);
			}

			@Override public boolean setComposingText(CharSequence text, int newCursorPosition, TextAttribute textAttribute) {
				return setComposingText(text, newCursorPosition);
			}

			@Override public boolean finishComposingText() {
				if (!current()) return false;
				if (!liveConnection) return super.finishComposingText();
				if (!active() || !buffer.finish()) return false;
				updatePreedit();
				return true;
			}

			@Override public boolean deleteSurroundingText(int before, int after) {
				if (!current()) return false;
				if (!liveConnection) return super.deleteSurroundingText(before, after);
				// The last argument tells the buffer whether before and after count UTF-16 units,
				// as here, or code points, as in the next method.
				if (!active() || !buffer.deleteAround(before, after, false)) return false;
				updatePreedit();
				return true;
			}

			@Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
				if (!current()) return false;
				if (!liveConnection) return super.deleteSurroundingTextInCodePoints(before, after);
				if (!active() || !buffer.deleteAround(before, after, true)) return false;
				updatePreedit();
				return true;
			}

			@Override public boolean setSelection(int start, int end) {
				if (!current()) return false;
				if (!liveConnection) return super.setSelection(start, end);
				if (!active() || !buffer.selection(start, end)) return false;
				return super.setSelection(start, end);
			}

			@Override public boolean setComposingRegion(int start, int end) {
				if (!current()) return false;
				if (!liveConnection) return super.setComposingRegion(start, end);
				// Only a region covering the whole pending text is accepted; with pending "abc",
				// (0, 3) passes but (1, 3) returns false.
				return active() && start == 0 && end == buffer.pending().length() && super.setComposingRegion(start, end);
			}

			@Override public boolean setComposingRegion(int start, int end, TextAttribute textAttribute) {
				return setComposingRegion(start, end);
			}

			@Override public boolean performEditorAction(int actionCode) {
				if (!current()) return false;
				if (!liveConnection) return super.performEditorAction(actionCode);
				// Any action code, not only Done, is handled as enter.
				if (!active() || !buffer.enter()) return false;
				updatePreedit();
				return true;
			}

			@Override public boolean commitCompletion(CompletionInfo text) {
				if (!current()) return false;
				if (!liveConnection) return super.commitCompletion(text);
				return text != null && commitText(text.getText(), 1);
			}

			@Override public boolean sendKeyEvent(KeyEvent event) {
				if (!current()) return false;
				if (!liveConnection) return super.sendKeyEvent(event);
				if (!active() || event == null) return false;
				int key = event.getKeyCode();
				// Delete, forward delete, enter and keys that produce a character are buffer
				// edits; others, such as arrows, go to the base connection.
				boolean handled = key == KeyEvent.KEYCODE_DEL || key == KeyEvent.KEYCODE_FORWARD_DEL ||
					key == KeyEvent.KEYCODE_ENTER || event.getUnicodeChar() > 0;
				if (!handled) return super.sendKeyEvent(event);
				// The up event of a handled key is consumed without action, so each press edits
				// once, on ACTION_DOWN.
				if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
				// Forward delete removes one code point after the cursor, and a character key
				// commits its character. Buffer results are ignored and the field is refreshed
				// either way.
				if (key == KeyEvent.KEYCODE_DEL) buffer.backspaceKey();
				else if (key == KeyEvent.KEYCODE_FORWARD_DEL) buffer.deleteAround(0, 1, true);
				else if (key == KeyEvent.KEYCODE_ENTER) buffer.enter();
				else buffer.commit(new String(Character.toChars(event.getUnicodeChar())));
				updatePreedit();
				return true;
			}

			@Override public void closeConnection() {
				// Only the newest connection clears the buffer on close, so a late close of an
				// older one cannot wipe a newer session; closed then makes current() false.
				if (current()) {
					buffer.reset();
					if (liveConnection) getText().clear();
				}
				closed = true;
				super.closeConnection();
			}
		};
	}

	@Override public boolean onTextContextMenuItem(int id) {
		if (!liveTyping) return super.onTextContextMenuItem(id);
		if (id != android.R.id.paste && id != android.R.id.pasteAsPlainText) return super.onTextContextMenuItem(id);
		if (!remoteActive(inputGeneration)) return false;
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) return false;
		// Only the first clip item is used. It is coerced to text and sent through the buffer like
		// typed text rather than inserted locally.
		CharSequence text = clip.getItemAt(0).coerceToText(getContext());
		if (!buffer.commit(text)) return false;
		updatePreedit();
		return true;
	}
}
