/*
 * Runs one remote-control session to a PC over TLS. A connect thread opens the socket, a reader
 * thread splits incoming frames into video access units and update APKs, a decoder thread feeds
 * the video into MediaCodec on the SurfaceView, and touch, mouse, key, IME and file events become
 * frames that reach the socket through the input queue and the single writer thread. Every frame,
 * in both directions, is a type byte, a four-byte big-endian length and the payload. Worker
 * threads capture the generation and socket when they start and stop or drop their work once
 * either changes, so a reconnect never mixes old and new traffic. The socket, the generation and
 * the views change only on the UI thread.
 */
package com.solmeno.questremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One window's connection to the PC: shows its screen and sends input back. Every connect and
 * disconnect bumps `generation`; threads and deferred sends holding an older one stop.
 */
public class MainActivity extends Activity implements RemoteKeyboardView.Listener, SurfaceHolder.Callback {
	/**
	 * Frame type bytes: 1 to 7 go to the PC, while VIDEO and UPDATE are the only types that read
	 * acts on.
	 */
	private static final int MOVE = 1, BUTTON = 2, WHEEL = 3, KEY = 4, TEXT = 5, KEYFRAME = 6, FILE = 7, VIDEO = 16, UPDATE = 17;
	/**
	 * Minimum gap between KEYFRAME requests in decode, and also the age passed to
	 * video.recoveryExpired.
	 */
	private static final long RECOVERY_MILLIS = 1000;

	/**
	 * Access units from the reader wait here for the decoder. Offers and takes carry the
	 * generation, and reset(id) is called on every generation change.
	 */
	private final H264AccessUnitQueue video = new H264AccessUnitQueue(60, 8 << 20);
	/**
	 * Outgoing frames wait here for drain. Each entry keeps its generation and its owning socket,
	 * and a refused offer makes send return false.
	 */
	private final BoundedInputQueue input = new BoundedInputQueue(256, 256 << 10);
	private final ScrollAccumulator scroll = new ScrollAccumulator();
	/** The only thread that writes to the socket. */
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	/**
	 * Volatile because the reader, decoder and writer threads compare their captured id against
	 * it; package-visible so tests can build stale ids.
	 */
	volatile int generation;
	/**
	 * Non-null exactly while a connection is up; input paths check it to refuse events while
	 * disconnected.
	 */
	private volatile SSLSocket socket;
	/**
	 * Written by the surface callbacks on the UI thread and read by the decoder loop, which exits
	 * once it no longer matches its own target.
	 */
	private volatile SurfaceHolder holder;

	EditText address;
	Button connect, shortcuts, sendFile, sendOpen, newWindow, backspace, enter;
	TextView status;
	SurfaceView screen;
	RemoteKeyboardView keyboard;
	CheckBox live;

	/**
	 * Builds the layout in code as three rows around the video surface: address and connect,
	 * status and the action buttons, then the keyboard field with its controls.
	 */
	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		address = new EditText(this);
		address.setHint("host:port");
		address.setSingleLine(true);
		address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		connect = button("Hubungkan", v -> toggleConnection());
		status = new TextView(this);
		status.setText("Belum terhubung");
		shortcuts = button("Pintasan", v -> new AlertDialog.Builder(this)
			.setItems(RemoteShortcut.labels(), (dialog, which) -> shortcut(RemoteShortcut.ids()[which])).show());
		sendFile = button("Kirim file", v -> pickFile(0));
		sendOpen = button("Kirim & buka", v -> pickFile(1));
		newWindow = button("Jendela baru", v -> startActivity(new Intent(this, MultiWindowActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK)));
		screen = new SurfaceView(this);
		screen.getHolder().addCallback(this);
		screen.setOnTouchListener(this::touch);
		screen.setOnGenericMotionListener(this::motion);
		keyboard = new RemoteKeyboardView(this, this);
		keyboard.setOnEditorActionListener((v, action, event) -> {
			// With live typing the text already went out as it was typed, so false leaves the
			// action to the view; otherwise the whole field goes out as one TEXT frame.
			if (keyboard.isLiveTyping()) return false;
			String text = keyboard.getText().toString();
			// The field is cleared only when the frame was queued, so text typed while
			// disconnected or with a full queue stays for another try.
			if (!text.isEmpty() && send(TEXT, text.getBytes(StandardCharsets.UTF_8), false)) keyboard.getText().clear();
			return true;
		});
		live = new CheckBox(this);
		live.setText("Ketik langsung");
		// Checked before the listener is attached, so this line does not call setLiveTyping.
		live.setChecked(true);
		live.setOnCheckedChangeListener((v, checked) -> keyboard.setLiveTyping(checked));
		backspace = button("Hapus", v -> keyboard.backspaceFromControl());
		enter = button("Enter", v -> keyboard.enterFromControl());
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(row(address, connect));
		root.addView(row(status, shortcuts, sendFile, sendOpen, newWindow));
		// Zero height with weight 1 gives the surface all the height the three rows leave.
		root.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		root.addView(row(keyboard, live, backspace, enter));
		setContentView(root);
	}

	private Button button(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	/** A row in which the first view takes the free width. */
	private LinearLayout row(View wide, View... rest) {
		LinearLayout row = new LinearLayout(this);
		row.addView(wide, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		for (View view : rest) row.addView(view);
		return row;
	}

	@Override protected void onDestroy() {
		// Disconnecting first bumps the generation, which stops the reader and decoder; shutdown
		// then lets the writer finish its queued tasks and take no new ones.
		disconnect();
		writer.shutdown();
		super.onDestroy();
	}

	private void toggleConnection() {
		if (socket != null) {
			disconnect();
			status.setText("Terputus");
			return;
		}
		String text = address.getText().toString().trim();
		// The last colon splits host from port, so "host:5000" gives host "host" and port 5000.
		// Without a colon, lastIndexOf returns -1 and the whole text is parsed as the port.
		int colon = text.lastIndexOf(':');
		int port;
		try {
			port = Integer.parseInt(text.substring(colon + 1));
		} catch (NumberFormatException e) {
			port = 0;
		}
		// A colon at index 0, as in ":80", means an empty host and is rejected; a port that failed
		// to parse was set to 0 and fails the range check.
		if (colon <= 0 || port < 1 || port > 65535) {
			status.setText("Alamat harus berbentuk host:port");
			return;
		}
		String host = text.substring(0, colon);
		int portNumber = port;
		// Stays disabled until the attempt ends, so a second click cannot start a parallel
		// connect.
		connect.setEnabled(false);
		status.setText("Menghubungkan ke " + text + "…");
		// Network I/O may not run on the UI thread, so the socket is opened here and only the
		// result is posted back.
		new Thread(() -> {
			try {
				SSLSocket connected = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, portNumber);
				// Handshaking here turns certificate and protocol failures into an IOException
				// before the socket is ever published.
				connected.startHandshake();
				runOnUiThread(() -> connected(connected, text));
			} catch (IOException e) {
				runOnUiThread(() -> {
					connect.setEnabled(true);
					status.setText("Gagal terhubung: " + e.getMessage());
				});
			}
		}, "connect").start();
	}

	private void connected(SSLSocket connected, String text) {
		// The activity may have been destroyed while the connect thread ran; the new socket is
		// then closed instead of published.
		if (isDestroyed()) {
			close(connected);
			return;
		}
		// The generation is bumped before the reader and decoder start, so both capture the new
		// id.
		int id = nextGeneration();
		input.clear();
		socket = connected;
		connect.setText("Putuskan");
		connect.setEnabled(true);
		status.setText("Terhubung ke " + text);
		new Thread(() -> read(id, connected), "reader").start();
		// Starts only if the surface already exists; otherwise surfaceCreated starts it.
		startDecoder();
	}

	private void disconnect() {
		SSLSocket old = socket;
		if (old == null) return;
		// Clearing socket before the bump makes new sends fail at once, and clearOwner drops
		// frames still queued for the old socket.
		socket = null;
		nextGeneration();
		input.clearOwner(old);
		connect.setText("Hubungkan");
		close(old);
	}

	/** Bumps the generation and resets what belongs to the old one, on connect and disconnect alike. */
	private int nextGeneration() {
		int id = ++generation;
		video.reset(id);
		keyboard.resetRemoteInput();
		scroll.reset();
		return id;
	}

	private static void close(SSLSocket closing) {
		// Closing a TLS socket can do network I/O, so it runs on its own thread. It also makes the
		// blocked reader throw, and lost then ignores that reader's stale id.
		new Thread(() -> {
			try {
				closing.close();
			} catch (IOException ignored) {
				// already closed
			}
		}, "close").start();
	}

	/** Ends connection `id`, when it is still the current one, and shows why. */
	private void lost(int id, String message) {
		runOnUiThread(() -> {
			// Checked on the UI thread, so a failure that an old reader, decoder or writer reports
			// after a reconnect leaves the new connection alone. When both reader and writer
			// report the same connection, the second report finds the generation already bumped.
			if (id != generation) return;
			disconnect();
			status.setText(message);
		});
	}

	private void read(int id, SSLSocket from) {
		String message = "Koneksi ditutup oleh PC";
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(from.getInputStream()));
			// read returns -1 only at a clean end between frames; an end inside a frame throws
			// EOFException from readInt or readFully.
			for (int type; (type = in.read()) >= 0;) {
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				// Frames of other types are still read in full and then skipped, so the stream
				// stays aligned on frame boundaries.
				if (type == VIDEO) video.offer(id, payload);
				else if (type == UPDATE) installUpdate(payload);
			}
		} catch (Exception e) {
			// Any failure ends up here, including one thrown by installUpdate.
			message = "Koneksi terputus: " + e.getMessage();
		}
		lost(id, message);
	}

	/** Writes the APK where UpdateFileProvider serves it, then opens the installer. */
	private void installUpdate(byte[] apk) throws IOException {
		File target = UpdateFileProvider.updateFile(this);
		File temp = new File(target.getParentFile(), target.getName() + ".part");
		target.getParentFile().mkdirs();
		// The APK is written to a .part file and then renamed atomically, so the provider never
		// serves a half-written APK, and a failed write keeps the previous file.
		Files.write(temp.toPath(), apk);
		Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
		Intent install = new Intent(Intent.ACTION_VIEW)
			.setDataAndType(Uri.parse("content://com.solmeno.questremote.updates/" + UpdateFileProvider.UPDATE_PATH),
				"application/vnd.android.package-archive")
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// This runs on the reader thread, so the installer is started from the UI thread.
		runOnUiThread(() -> startActivity(install));
	}

	@Override public void surfaceCreated(SurfaceHolder created) {
		holder = created;
		startDecoder();
	}

	@Override public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {}

	@Override public void surfaceDestroyed(SurfaceHolder destroyed) {
		// Clearing holder makes the running decoder's loop condition fail, so that decoder stops
		// and releases its codec.
		holder = null;
	}

	private void startDecoder() {
		// holder, socket and generation are read once, so each decoder thread serves exactly one
		// connection and one surface.
		SurfaceHolder target = holder;
		SSLSocket to = socket;
		int id = generation;
		if (target != null && to != null) new Thread(() -> decode(id, to, target), "decoder").start();
	}

	private void decode(int id, SSLSocket to, SurfaceHolder target) {
		MediaCodec codec = null;
		try {
			codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), target.getSurface(), null, 0);
			codec.start();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// askedAt starts one interval in the past, so a keyframe can be requested on the very
			// first pass.
			long recoveryNanos = RECOVERY_MILLIS * 1_000_000L, askedAt = System.nanoTime() - recoveryNanos;
			while (id == generation && holder == target) {
				// A KEYFRAME request goes out at most once per RECOVERY_MILLIS while the queue
				// reports recovery expired; two passes 400 ms apart give one request.
				if (video.recoveryExpired(id, RECOVERY_MILLIS) && System.nanoTime() - askedAt > recoveryNanos) {
					askedAt = System.nanoTime();
					send(id, to, KEYFRAME, new byte[0], false);
				}
				byte[] unit = video.take(id, 100);
				int index = -1;
				while (unit != null && (index = codec.dequeueInputBuffer(10_000)) < 0 && id == generation) render(codec, info);
				if (index >= 0) {
					codec.getInputBuffer(index).put(unit);
					// The presentation time is the arrival time in microseconds.
					codec.queueInputBuffer(index, 0, unit.length, System.nanoTime() / 1000, 0);
				}
				render(codec, info);
			}
		} catch (Exception e) {
			// A decoder failure is only shown; the connection and input keep working.
			runOnUiThread(() -> status.setText("Dekoder gagal: " + e));
		} finally {
			if (codec != null) codec.release();
		}
	}

	private static void render(MediaCodec codec, MediaCodec.BufferInfo info) {
		// Releases every ready output buffer to the surface without waiting. Negative codes other
		// than INFO_TRY_AGAIN_LATER, such as a format change, are passed over and the loop goes
		// on.
		for (int index; (index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER;) {
			if (index >= 0) codec.releaseOutputBuffer(index, true);
		}
	}

	private static byte[] frame(int type, byte[] payload) {
		// A 5-byte KEY payload becomes 10 bytes: type 4, the length 5 as four big-endian bytes,
		// then the payload.
		return ByteBuffer.allocate(5 + payload.length).put((byte) type).putInt(payload.length).put(payload).array();
	}

	/** Queues a frame for the current connection; false while none is up or the queue is full. */
	private boolean send(int type, byte[] payload, boolean motion) {
		return send(generation, socket, type, payload, motion);
	}

	private boolean send(int id, SSLSocket to, int type, byte[] payload, boolean motion) {
		// Each queued frame schedules its own drain; a drain that finds the queue already emptied
		// does nothing.
		if (to == null || !input.offer(id, to, frame(type, payload), motion)) return false;
		writer.execute(this::drain);
		return true;
	}

	/** Runs on the writer: sends the queued frames of the current generation, in order. */
	private void drain() {
		for (BoundedInputQueue.Entry entry; (entry = input.poll()) != null;) {
			// Frames of a generation that is no longer current are dropped unsent, and a failed
			// write reports that frame's generation as lost.
			if (entry.generation != generation) continue;
			try {
				((SSLSocket) entry.owner).getOutputStream().write(entry.payload);
			} catch (IOException e) {
				lost(entry.generation, "Koneksi terputus: " + e.getMessage());
			}
		}
	}

	private boolean key(int virtualKey, boolean down) {
		// The payload is the four-byte virtual key followed by 1 for down or 0 for up.
		return send(KEY, ByteBuffer.allocate(5).putInt(virtualKey).put((byte) (down ? 1 : 0)).array(), false);
	}

	private void press(int virtualKey, int times) {
		// Each repetition is a full press, so onBackspace(2) sends 8 down, 8 up, 8 down, 8 up.
		for (int i = 0; i < times; i++) {
			key(virtualKey, true);
			key(virtualKey, false);
		}
	}

	private boolean move(View view, MotionEvent event) {
		// Position goes out as a fraction of the view, clamped so a drag past the edge pins to it;
		// x 540 on a 1080-wide view gives 0.5.
		float x = Math.max(0f, Math.min(1f, event.getX() / view.getWidth()));
		float y = Math.max(0f, Math.min(1f, event.getY() / view.getHeight()));
		return send(MOVE, ByteBuffer.allocate(8).putFloat(x).putFloat(y).array(), true);
	}

	/**
	 * One finger acts as button 0: every handled event first moves the pointer, then DOWN presses
	 * and UP or CANCEL releases. Other actions, such as a second pointer, are not handled.
	 */
	private boolean touch(View view, MotionEvent event) {
		int action = event.getActionMasked();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
				&& action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return false;
		move(view, event);
		if (action != MotionEvent.ACTION_MOVE) send(BUTTON, new byte[] {0, (byte) (action == MotionEvent.ACTION_DOWN ? 1 : 0)}, false);
		return true;
	}

	private boolean motion(View view, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE) return move(view, event);
		if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) return false;
		// A WHEEL frame goes out only when ScrollAccumulator returns a nonzero click count.
		int clicks = scroll.move(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
		if (clicks != 0) send(WHEEL, ByteBuffer.allocate(4).putInt(clicks).array(), false);
		return true;
	}

	@Override public boolean isRemoteInputActive() { return socket != null; }
	@Override public void onCommittedText(String text) { send(TEXT, text.getBytes(StandardCharsets.UTF_8), false); }
	/**
	 * These are the same codes that virtualKey gives for backspace, forward delete and enter.
	 */
	@Override public void onBackspace(int characters) { press(8, characters); }
	@Override public void onForwardDelete(int characters) { press(46, characters); }
	@Override public void onEnter() { press(13, 1); }

	/** Windows virtual-key code of an Android key code, or 0 for none. */
	private static int virtualKey(int keyCode) {
		// Letters, digits and F1 to F12 map by offset; KEYCODE_C is two after KEYCODE_A, which
		// gives 67.
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) return 65 + keyCode - KeyEvent.KEYCODE_A;
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return 48 + keyCode - KeyEvent.KEYCODE_0;
		if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) return 112 + keyCode - KeyEvent.KEYCODE_F1;
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER: return 13;
			case KeyEvent.KEYCODE_DEL: return 8;
			case KeyEvent.KEYCODE_FORWARD_DEL: return 46;
			case KeyEvent.KEYCODE_TAB: return 9;
			case KeyEvent.KEYCODE_ESCAPE: return 27;
			case KeyEvent.KEYCODE_SPACE: return 32;
			case KeyEvent.KEYCODE_DPAD_LEFT: return 37;
			case KeyEvent.KEYCODE_DPAD_UP: return 38;
			case KeyEvent.KEYCODE_DPAD_RIGHT: return 39;
			case KeyEvent.KEYCODE_DPAD_DOWN: return 40;
			case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT: return 16;
			case KeyEvent.KEYCODE_CTRL_LEFT: case KeyEvent.KEYCODE_CTRL_RIGHT: return 17;
			case KeyEvent.KEYCODE_ALT_LEFT: case KeyEvent.KEYCODE_ALT_RIGHT: return 18;
			case KeyEvent.KEYCODE_META_LEFT: case KeyEvent.KEYCODE_META_RIGHT: return 91;
			default: return 0;
		}
	}

	/** A key that no view handled goes to the PC while connected: as KEY, else its character as TEXT. */
	private boolean hardwareKey(int keyCode, KeyEvent event, boolean down) {
		// While disconnected, false lets the default Activity handling run.
		if (socket == null) return false;
		int virtualKey = virtualKey(keyCode);
		if (virtualKey != 0) return key(virtualKey, down);
		int character = event.getUnicodeChar();
		// A key with neither a virtual key nor a character stays with the system.
		if (character <= 0) return false;
		// Only the down event sends the character, but the up event is still consumed; a comma
		// goes out as TEXT ",".
		if (down) send(TEXT, new String(Character.toChars(character)).getBytes(StandardCharsets.UTF_8), false);
		return true;
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		return hardwareKey(keyCode, event, true) || super.onKeyDown(keyCode, event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		return hardwareKey(keyCode, event, false) || super.onKeyUp(keyCode, event);
	}

	private void shortcut(String id) {
		keyboard.finishRemoteComposition();
		int[] keys = RemoteShortcut.keys(id);
		// Keys go down in order and come up in reverse, so paste gives 17 down, 86 down, 86 up, 17
		// up.
		for (int key : keys) key(key, true);
		for (int i = keys.length - 1; i >= 0; i--) key(keys[i], false);
	}

	/** Opens the document picker; the request code is the FILE mode (0 save, 1 save and open). */
	private void pickFile(int mode) {
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), mode);
	}

	@Override protected void onActivityResult(int mode, int result, Intent data) {
		if (result != RESULT_OK || data == null || data.getData() == null) return;
		// Socket and generation are captured now. If the connection changes before the writer runs
		// the sender, sendStagedFile drops the file.
		SSLSocket to = socket;
		if (to == null) {
			status.setText("Belum terhubung: berkas tidak dikirim");
			return;
		}
		int id = generation;
		Uri uri = data.getData();
		new Thread(() -> {
			try {
				// Running on the writer keeps the file's bytes from interleaving with other frames
				// on the socket.
				writer.execute(new StagedFileSender(this, id, to, stage(uri), mode));
			} catch (IOException e) {
				runOnUiThread(() -> status.setText("Gagal menyalin berkas: " + e.getMessage()));
			}
		}, "stage").start();
	}

	private File staged(String name) {
		// Both stage and sendStagedFile derive the path from the name alone, so they agree on it.
		return new File(new File(getCacheDir(), "staged"), name);
	}

	/** Copies the document into the cache folder staged/ and returns its name there. */
	private String stage(Uri uri) throws IOException {
		// The last path segment is the fallback when the provider gives no display name.
		String name = uri.getLastPathSegment();
		try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
		}
		File file = staged(name);
		file.getParentFile().mkdirs();
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			if (in == null) throw new FileNotFoundException(uri.toString());
			// REPLACE_EXISTING lets a later pick with the same name overwrite a leftover copy.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return name;
	}

	/** Runs on the writer: sends the staged file as FILE while `id` is current, then deletes it. */
	void sendStagedFile(int id, SSLSocket to, String name, int mode) {
		File file = staged(name);
		try {
			// A stale id returns before the socket is touched, and finally still deletes the copy;
			// FileTest passes a null socket this way.
			if (id != generation) return;
			// The header is the mode as four bytes, then the name as writeUTF's two-byte length
			// plus its bytes; for laporan.txt that is 4 + 2 + 11 = 17.
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			DataOutputStream fields = new DataOutputStream(head);
			fields.writeInt(mode);
			fields.writeUTF(name);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(to.getOutputStream()));
			out.writeByte(FILE);
			// The length counts header plus file, so a 12-byte file gives 17 + 12 = 29.
			out.writeInt((int) (head.size() + file.length()));
			head.writeTo(out);
			// The file streams from disk, and flush pushes the buffered tail out before the task
			// ends.
			Files.copy(file.toPath(), out);
			out.flush();
		} catch (IOException e) {
			lost(id, "Koneksi terputus: " + e.getMessage());
		} finally {
			// The copy is deleted whether it was sent, stale or failed.
			file.delete();
		}
	}
}
