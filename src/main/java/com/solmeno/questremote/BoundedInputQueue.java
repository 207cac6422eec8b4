/*
 * Holds payloads in FIFO order under both an entry-count and a total-byte limit, with every method
 * synchronized on the queue. offer either appends a payload or, for a replaceable motion payload,
 * swaps out a matching replaceable tail, so bursts of motion coalesce into one entry. poll and
 * clearOwner keep the running byte total in step with what they remove.
 */
package com.solmeno.questremote;

import java.util.ArrayDeque;
import java.util.Iterator;

final class BoundedInputQueue {
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private final int capacity;
    private final int maxBytes;
    private int bytes;

    BoundedInputQueue(int capacity, int maxBytes) { this.capacity = capacity; this.maxBytes = maxBytes; }
    synchronized boolean offer(int generation, byte[] payload, boolean replaceableMotion) { return offer(generation, null, payload, replaceableMotion); }
    synchronized boolean offer(int generation, Object owner, byte[] payload, boolean replaceableMotion) {
        Entry last = entries.peekLast();
        // The tail is replaced only when both it and the new entry are replaceable motion with the
        // same generation and the same owner reference; a null owner matches only another null
        // owner.
        boolean replace = replaceableMotion && last != null && last.replaceableMotion
                && last.generation == generation && last.owner == owner;
        // For a replacement the byte limit is checked on the net change: 100 queued bytes, a
        // 20-byte tail and a 30-byte payload give 110.
        int nextBytes = bytes + payload.length - (replace ? last.payload.length : 0);
        // A replacement does not grow the entry count, so the capacity check applies only to
        // appends; a rejected offer leaves the queue untouched.
        if ((!replace && entries.size() >= capacity) || nextBytes > maxBytes) return false;
        if (replace) entries.removeLast();
        entries.addLast(new Entry(generation, owner, payload, replaceableMotion));
        bytes = nextBytes; return true;
    }
    synchronized Entry poll() { Entry entry = entries.pollFirst(); if (entry != null) bytes -= entry.payload.length; return entry; }
    synchronized void clear() { entries.clear(); bytes = 0; }
    synchronized void clearOwner(Object owner) {
        Iterator<Entry> iterator = entries.iterator();
        // Owners are compared by reference, so only entries offered with this exact object are
        // dropped.
        while (iterator.hasNext()) { Entry entry = iterator.next(); if (entry.owner == owner) { bytes -= entry.payload.length; iterator.remove(); } }
    }
    synchronized int size() { return entries.size(); }

    static final class Entry {
        final int generation; final byte[] payload; final boolean replaceableMotion; final Object owner;
        Entry(int generation, Object owner, byte[] payload, boolean replaceableMotion) {
            this.generation = generation; this.payload = payload; this.replaceableMotion = replaceableMotion; this.owner = owner;
        }
    }
}
