/*
 * Mirrors an input method's composing text and selection locally, so edits inside that text are
 * applied to the buffer and only the parts the buffer cannot satisfy, or committed text, reach the
 * Output. Each public operation first checks output.active() and clears local state if it is
 * inactive. commit, finish and enter push text outward and empty the buffer. deleteAround turns
 * any deletion beyond the local text into backspace or delete key events. Offsets are kept on
 * surrogate-pair boundaries throughout.
 */
package com.solmeno.questremote;

final class RemoteImeBuffer {
    static final int MAX_TEXT_UNITS = 16 * 1024;
    static final int MAX_DELETE_KEYS = 64;

    interface Output {
        boolean active();
        void text(String text);
        void backspace(int count);
        void delete(int count);
        void enter();
    }

    private final Output output;
    private String pending = "";
    private int selectionStart;
    private int selectionEnd;

    RemoteImeBuffer(Output output) { this.output = output; }

    String pending() { return pending; }
    int selectionStart() { return selectionStart; }
    int selectionEnd() { return selectionEnd; }

    void reset() { pending = ""; selectionStart = selectionEnd = 0; }

    /**
     * Clearing state whenever the output is inactive keeps stale composition from leaking into a
     * later session.
     */
    private boolean active() {
        if (output.active()) return true;
        reset();
        return false;
    }

    boolean compose(CharSequence text, int cursor) {
        if (!active() || !valid(text)) return false;
        pending = text.toString();
        // A positive cursor counts from the end of the text and zero or less from the start: with
        // "abc", 1 gives 3, 2 gives 4 clamped to 3, and -1 gives 0.
        int target = cursor > 0 ? pending.length() + cursor - 1 : cursor;
        selectionStart = selectionEnd = boundary(Math.max(0, Math.min(pending.length(), target)));
        return true;
    }

    boolean commit(CharSequence text) {
        if (!active() || !valid(text)) return false;
        String value = text.toString();
        reset();
        // State is cleared before sending, and output.active() is rechecked so inactive output
        // receives nothing.
        if (!value.isEmpty() && output.active()) output.text(value);
        return true;
    }

    /**
     * Commits the composing text itself, so it goes out through the same validation and output
     * path as commit.
     */
    boolean finish() { return active() && commit(pending); }

    boolean selection(int start, int end) {
        if (!active() || start < 0 || end < 0 || start > pending.length() || end > pending.length()
                || boundary(start) != start || boundary(end) != end) return false;
        selectionStart = start;
        selectionEnd = end;
        return true;
     }

    boolean deleteAround(int beforeRequest, int afterRequest, boolean codePoints) {
        if (!active() || beforeRequest < 0 || afterRequest < 0
                || (long) beforeRequest + afterRequest > MAX_DELETE_KEYS) return false;
        int localStart = Math.min(selectionStart, selectionEnd);
        int localEnd = Math.max(selectionStart, selectionEnd);
        int removeBefore;
        int removeAfter;
        int from;
        int to;
        if (codePoints) {
            // Removal is capped by how many code points actually lie before and after the
            // selection.
            removeBefore = Math.min(beforeRequest, pending.codePointCount(0, localStart));
            removeAfter = Math.min(afterRequest, pending.codePointCount(localEnd, pending.length()));
            from = pending.offsetByCodePoints(localStart, -removeBefore);
            to = pending.offsetByCodePoints(localEnd, removeAfter);
        } else {
            from = Math.max(0, localStart - beforeRequest);
            to = Math.min(pending.length(), localEnd + afterRequest);
            from = boundary(from);
            // An end that falls between the halves of a surrogate pair is moved past the low half.
            if (to > 0 && to < pending.length() && Character.isHighSurrogate(pending.charAt(to - 1))
                    && Character.isLowSurrogate(pending.charAt(to))) to++;
            removeBefore = localStart - from;
            removeAfter = to - localEnd;
        }
        // The selected text is kept; only the ranges before and after it are removed.
        pending = pending.substring(0, from) + pending.substring(localStart, localEnd) + pending.substring(to);
        int length = localEnd - localStart;
        // The selection's direction is preserved while it shifts to start at from.
        if (selectionStart <= selectionEnd) {
            selectionStart = from;
            selectionEnd = from + length;
        } else {
            selectionEnd = from;
            selectionStart = from + length;
        }

        // Whatever could not be removed locally goes out as key presses: with "ab", the cursor at
        // 1 and deleteAround(3, 0, true), one code point is removed and two backspaces are sent.
        int residualBackspace = Math.max(0, beforeRequest - removeBefore);
        int residualDelete = Math.max(0, afterRequest - removeAfter);
        if (residualBackspace > 0 && output.active()) output.backspace(residualBackspace);
        if (residualDelete > 0 && output.active()) output.delete(residualDelete);
        return true;
    }

    boolean backspaceKey() {
        if (!active()) return false;
        if (selectionStart != selectionEnd) {
            int from = Math.min(selectionStart, selectionEnd);
            int end = Math.max(selectionStart, selectionEnd);
            pending = pending.substring(0, from) + pending.substring(end);
            selectionStart = selectionEnd = from;
            return true;
        }
        // With a collapsed selection this removes one code point before the cursor, or sends one
        // backspace when the cursor is at the start.
        return deleteAround(1, 0, true);
    }

    boolean enter() {
        if (!finish()) return false;
        if (output.active()) output.enter();
        return true;
    }

    /**
     * Rejects null, text over 16K UTF-16 units, and any unpaired high or low surrogate.
     */
    private static boolean valid(CharSequence text) {
        if (text == null || text.length() > MAX_TEXT_UNITS) return false;
        for (int i = 0; i < text.length(); i++) {
            char unit = text.charAt(i);
            if (Character.isHighSurrogate(unit)) {
                if (++i >= text.length() || !Character.isLowSurrogate(text.charAt(i))) return false;
            } else if (Character.isLowSurrogate(unit)) return false;
        }
        return true;
    }

    private int boundary(int offset) {
        // An offset between the two halves of a surrogate pair moves back to the high half.
        if (offset <= 0 || offset >= pending.length()) return offset;
        return Character.isHighSurrogate(pending.charAt(offset - 1)) && Character.isLowSurrogate(pending.charAt(offset))
                ? offset - 1 : offset;
    }
}
