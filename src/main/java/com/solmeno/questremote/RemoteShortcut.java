/*
 * Maps shortcut ids to display labels and key sequences held in three parallel arrays, where one
 * index links an entry's id, label and keys, so a new entry must land at the same position in all
 * three. ids() and labels() return copies in matching order, so a caller can pair them by index
 * and pass a chosen id to keys().
 */
package com.solmeno.questremote;

public final class RemoteShortcut {
	private static final String[] IDS = {
		"copy", "paste", "cut", "select_all", "undo", "redo", "save", "find",
		"task_manager", "switch_window", "show_desktop", "close_window",
		"esc", "tab", "enter", "delete", "left", "up", "right", "down",
		"f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "f10", "f11", "f12"
	};
	private static final String[] LABELS = {
		"Salin (Ctrl+C)", "Tempel (Ctrl+V)", "Potong (Ctrl+X)", "Pilih semua (Ctrl+A)",
		"Urungkan (Ctrl+Z)", "Ulangi (Ctrl+Y)", "Simpan (Ctrl+S)", "Cari (Ctrl+F)",
		"Task Manager (Ctrl+Shift+Esc)", "Pindah jendela (Alt+Tab)", "Tampilkan desktop (Windows+D)",
		"Tutup jendela (Alt+F4)", "Escape", "Tab", "Enter", "Delete", "Kiri", "Atas", "Kanan", "Bawah",
		"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12"
	};
	// Windows virtual-key codes, pressed in order
	private static final int[][] KEYS = {
		{17, 67}, {17, 86},
		{17, 88}, {17, 65},
		{17, 90}, {17, 89},
		{17, 83}, {17, 70},
		{17, 16, 27},
		{18, 9}, {91, 68},
		{18, 115}, {27}, {9},
		{13}, {46}, {37},
		{38}, {39}, {40},
		{112}, {113}, {114}, {115},
		{116}, {117}, {118}, {119},
		{120}, {121}, {122}, {123}
	};

	private RemoteShortcut() {}

	public static String[] ids() { return IDS.clone(); }
	public static String[] labels() { return LABELS.clone(); }
	public static int[] keys(String id) {
		// Lookup is linear by exact id; a null or unknown id throws, and the clone keeps callers
		// from changing the table.
		for (int index = 0; index < IDS.length; index++) if (IDS[index].equals(id)) return KEYS[index].clone();
		throw new IllegalArgumentException("Unsupported remote shortcut");
	}
}
