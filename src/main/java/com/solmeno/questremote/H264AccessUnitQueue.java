/*
 * Buffers H.264 access units for one stream generation so a consumer always starts decoding at a
 * keyframe. offer scans each payload's Annex B start codes, caches the latest SPS and PPS, and
 * discards units while waiting until a keyframe arrives with both parameter sets known. That
 * keyframe is prefixed with any cached set it lacks. Overflow of the count or byte limit, or
 * frames aging past 350 ms, drops queued data and returns the queue to waiting. take blocks
 * briefly for the next frame. reset starts a new generation and wakes any waiting taker.
 */
package com.solmeno.questremote;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.function.LongSupplier;

final class H264AccessUnitQueue {
    private static final long MAX_AGE_NANOS = 350_000_000L;
    private final ArrayDeque<Frame> frames = new ArrayDeque<>();
    private final int capacity;
    private final int maxBytes;
    private final LongSupplier clock;
    private int generation = -1;
    private int bytes;
    private boolean waiting = true;
    private byte[] sps;
    private byte[] pps;
    /**
     * Set by the first offer of a generation, so recoveryExpired stays false until data has
     * actually arrived.
     */
    private boolean received;
    private long waitingSinceNanos;

    H264AccessUnitQueue(int capacity, int maxBytes) { this(capacity, maxBytes, System::nanoTime); }
    H264AccessUnitQueue(int capacity, int maxBytes, LongSupplier clock) {
        if (capacity <= 0 || maxBytes <= 0 || clock == null) throw new IllegalArgumentException("Invalid video queue limits");
        this.capacity = capacity;
        this.maxBytes = maxBytes;
        this.clock = clock;
    }

    synchronized void reset(int nextGeneration) { generation = nextGeneration; frames.clear(); bytes = 0; sps = pps = null; waiting = true; received = false; waitingSinceNanos = 0L; notifyAll(); }

    synchronized boolean offer(int unitGeneration, byte[] payload) {
        // Units from any generation other than the one set by the last reset are refused.
        if (unitGeneration != generation) return false;
        long now = clock.getAsLong();
        expire(now);
        if (!received) { received = true; waitingSinceNanos = now; }
        boolean key = false, hasSps = false, hasPps = false;
        for (int start = startCode(payload, 0); start >= 0;) {
            // A start code is three bytes (00 00 01) or four (00 00 00 01); startCode only matches
            // the four-byte form when its third byte is 0, so a 1 there means the short form.
            int header = start + (payload[start + 2] == 1 ? 3 : 4);
            if (header >= payload.length) break;
            // Searching from header + 1 keeps the NAL header byte itself from being taken as the
            // start of the next code.
            int next = startCode(payload, header + 1);
            int end = next < 0 ? payload.length : next;
            // The low five bits are the H.264 nal_unit_type: 5 is an IDR slice, 7 an SPS and 8 a
            // PPS.
            int type = payload[header] & 0x1f;
            key |= type == 5;
            if (type == 7 || type == 8) {
                boolean isSps = type == 7; int nalLength = end - start;
                // Parameter sets longer than 64 KiB, start code included, are not cached.
                if (nalLength > 65536) { start = next; continue; }
                byte[] nal = new byte[nalLength];
                System.arraycopy(payload, start, nal, 0, nal.length);
                if (isSps) { sps = nal; hasSps = true; } else { pps = nal; hasPps = true; }
            }
            start = next;
        }
        // On overflow every queued frame is dropped; waitingSinceNanos is restamped only on the
        // move into waiting, so the recovery timer counts from the first loss.
        if (frames.size() >= capacity || bytes + payload.length > maxBytes) { frames.clear(); bytes = 0; if (!waiting) waitingSinceNanos = now; waiting = true; }
        // While waiting, units that cannot start decoding are reported as accepted but discarded.
        if (waiting && (!key || sps == null || pps == null)) return true;
        if (key && sps != null && pps != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Prepend the cached parameter sets that this keyframe does not carry itself.
            if (!hasSps) out.write(sps, 0, sps.length);
            if (!hasPps) out.write(pps, 0, pps.length);
            out.write(payload, 0, payload.length);
            payload = out.toByteArray();
            // If the keyframe with its prefix alone exceeds maxBytes it can never fit, so the
            // queue is emptied and stays waiting.
            if (payload.length > maxBytes) {
                frames.clear(); bytes = 0; if (!waiting) waitingSinceNanos = now; waiting = true; return true;
            }
        }
        // After this clear, only a keyframe with cached SPS and PPS continues, and it already fits
        // in maxBytes by the check above.
        if (bytes + payload.length > maxBytes) {
            frames.clear();
            bytes = 0;
            if (!waiting) waitingSinceNanos = now;
            waiting = true;
            if (!key || sps == null || pps == null) return true;
        }
        waiting = false;
        frames.addLast(new Frame(payload, now, key));
        bytes += payload.length;
        notifyAll();
        return true;
    }

    synchronized byte[] take(int expectedGeneration, long timeoutMillis) throws InterruptedException {
        if (expectedGeneration != generation) return null;
        // A single timed wait can end early on notifyAll or a spurious wakeup, so the caller may
        // get null; the generation is rechecked because reset may have run meanwhile.
        if (frames.isEmpty()) wait(timeoutMillis);
        if (expectedGeneration != generation) return null;
        expire(clock.getAsLong());
        Frame frame = frames.pollFirst();
        if (frame != null) bytes -= frame.payload.length;
        return frame == null ? null : frame.payload;
    }

    synchronized boolean recoveryExpired(int expectedGeneration, long timeoutMillis) {
        // The timeout is compared in nanoseconds: 500 ms becomes 500_000_000.
        return expectedGeneration == generation && received && waiting && clock.getAsLong() - waitingSinceNanos > timeoutMillis * 1_000_000L;
    }

    synchronized int size() { return frames.size(); }
    synchronized boolean waitingForKeyframe() { return waiting; }

    private void expire(long now) {
        // Nothing is trimmed unless the head frame is more than 350 ms old.
        if (frames.isEmpty() || now - frames.peekFirst().admittedAt <= MAX_AGE_NANOS) return;
        Frame newestRecentKeyframe = null;
        for (Frame frame : frames) if (frame.key && now - frame.admittedAt <= MAX_AGE_NANOS) newestRecentKeyframe = frame;
        while (!frames.isEmpty() && frames.peekFirst() != newestRecentKeyframe) bytes -= frames.removeFirst().payload.length;
        if (newestRecentKeyframe == null) { if (!waiting) waitingSinceNanos = now; waiting = true; }
    }

    private static int startCode(byte[] data, int from) {
        // The bound ensures three bytes can be read; the four-byte form is checked separately
        // against from + 4.
        while (from + 3 <= data.length) {
            if (data[from] == 0 && data[from + 1] == 0 && (data[from + 2] == 1
                    || (from + 4 <= data.length && data[from + 2] == 0 && data[from + 3] == 1))) return from;
            from++;
        }
        return -1;
    }

    private static final class Frame { final byte[] payload; final long admittedAt; final boolean key; Frame(byte[] payload, long at, boolean key) { this.payload = payload; admittedAt = at; this.key = key; } }
}
