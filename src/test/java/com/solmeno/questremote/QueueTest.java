/*
 * Tests pin down the rules of H264AccessUnitQueue and BoundedInputQueue by driving them directly
 * and checking what comes back. The video tests share one queue built with 4 and 1000 and a clock
 * that reads now[0], so a test moves time by writing that slot. Every video test calls reset first
 * to open a generation, and every offer and take names a generation. The input tests each build
 * their own queue, with a limit on the number of entries and one on total payload bytes.
 */
package com.solmeno.questremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The rules the video queue and the input queue rest on. */
public class QueueTest {
	/**
	 * The header bytes 0x67, 0x68, 0x65 and 0x41 are the H.264 NAL types SPS, PPS, IDR and
	 * non-IDR. PPS uses a three-byte start code and the others four, so both lengths go through
	 * the queue.
	 */
	static final byte[] SPS = {0, 0, 0, 1, 0x67, 1}, PPS = {0, 0, 1, 0x68, 2}, IDR = {0, 0, 0, 1, 0x65, 3}, P = {0, 0, 0, 1, 0x41, 4};
	final long[] now = {0};
	final H264AccessUnitQueue video = new H264AccessUnitQueue(4, 1000, () -> now[0]);

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/**
	 * Before the first keyframe, a P unit and an IDR with no parameter sets are accepted but
	 * dropped. SPS and PPS are cached without being queued, so size stays 0. An IDR that already
	 * carries SPS and PPS comes out once, not with them doubled.
	 */
	@Test public void videoWaitsForAKeyframeAndPrependsTheCachedParameterSets() throws Exception {
		video.reset(1);
		assertTrue(video.offer(1, P));
		assertTrue(video.offer(1, IDR));
		assertTrue(video.offer(1, SPS));
		assertTrue(video.offer(1, PPS));
		assertEquals(0, video.size());
		assertTrue(video.offer(1, IDR));
		assertTrue(video.offer(1, P));
		assertArrayEquals(concat(SPS, PPS, IDR), video.take(1, 1));
		assertArrayEquals(P, video.take(1, 1));
		assertTrue(video.offer(1, concat(SPS, PPS, IDR)));
		assertArrayEquals(concat(SPS, PPS, IDR), video.take(1, 1));
	}

	/**
	 * reset(2) throws away the queued generation-1 keyframe, refuses later generation-1 offers,
	 * and waits for a keyframe again.
	 */
	@Test public void videoOfAStaleGenerationIsRefused() throws Exception {
		video.reset(1);
		video.offer(1, concat(SPS, PPS, IDR));
		video.reset(2);
		assertFalse(video.offer(1, IDR));
		assertNull(video.take(1, 1));
		assertNull(video.take(2, 1));
		assertTrue(video.waitingForKeyframe());
	}

	/**
	 * The fifth unit overflows the four held, and the queue empties instead of dropping one. The
	 * next bare IDR still gets the SPS and PPS cached earlier. A 1001-byte unit is accepted but
	 * never queued.
	 */
	@Test public void videoOverflowDropsAllUntilTheNextKeyframe() throws Exception {
		video.reset(1);
		video.offer(1, concat(SPS, PPS, IDR));
		for (int i = 0; i < 3; i++) video.offer(1, P);
		assertEquals(4, video.size());
		assertTrue(video.offer(1, P));
		assertEquals(0, video.size());
		assertTrue(video.waitingForKeyframe());
		video.offer(1, IDR);
		assertArrayEquals(concat(SPS, PPS, IDR), video.take(1, 1));
		assertTrue(video.offer(1, new byte[1001]));
		assertEquals(0, video.size());
	}

	@Test public void videoExpiresOldUnitsAndReportsAStalledRecovery() throws Exception {
		video.reset(1);
		video.offer(1, concat(SPS, PPS, IDR));
		video.offer(1, P);
		now[0] = 300_000_000L;
		video.offer(1, IDR);
		now[0] = 400_000_000L;
		assertArrayEquals(concat(SPS, PPS, IDR), video.take(1, 1));
		video.offer(1, P);
		// The offer at 800_000_000 leaves the queue empty and waiting. Recovery is timed from that
		// point: 500 is not exceeded at 1_300_000_000, but is exceeded one tick later. Asking
		// about generation 2 gives false.
		now[0] = 800_000_000L;
		video.offer(1, P);
		assertEquals(0, video.size());
		assertTrue(video.waitingForKeyframe());
		now[0] = 1_300_000_000L;
		assertFalse(video.recoveryExpired(1, 500));
		now[0] = 1_300_000_001L;
		assertTrue(video.recoveryExpired(1, 500));
		assertFalse(video.recoveryExpired(2, 500));
	}

	@Test public void inputMotionCollapsesPerGenerationAndOwner() {
		BoundedInputQueue input = new BoundedInputQueue(10, 100);
		Object a = new Object(), b = new Object();
		input.offer(1, a, new byte[] {1}, true);
		input.offer(1, a, new byte[] {2}, true);
		input.offer(1, b, new byte[] {3}, true);
		input.offer(2, b, new byte[] {4}, true);
		input.offer(2, b, new byte[] {5}, false);
		input.offer(2, b, new byte[] {6}, true);
		input.offer(2, b, new byte[] {7}, true);
		// Entries flagged true with the same generation and owner merge into the latest payload: 1
		// becomes 2, and 6 becomes 7. The non-motion 5 between 4 and 6 keeps 4 apart.
		for (int expected : new int[] {2, 3, 4, 5, 7}) assertEquals(expected, input.poll().payload[0]);
		assertNull(input.poll());
	}

	/**
	 * The limits are two entries and 10 bytes. The 6-byte motion entry replaces the 4-byte one,
	 * making 4+6=10, which is allowed. 4+7=11 is refused and leaves the 6 in place. Exactly 10
	 * bytes fits into an empty queue.
	 */
	@Test public void inputLimitsRefuseAndLeaveTheQueueUnchanged() {
		BoundedInputQueue input = new BoundedInputQueue(2, 10);
		assertTrue(input.offer(1, new byte[4], false));
		assertTrue(input.offer(1, new byte[4], true));
		assertFalse(input.offer(1, new byte[1], false));
		assertTrue(input.offer(1, new byte[6], true));
		assertFalse(input.offer(1, new byte[7], true));
		assertEquals(2, input.size());
		assertEquals(4, input.poll().payload.length);
		assertEquals(6, input.poll().payload.length);
		assertTrue(input.offer(1, new byte[10], false));
	}

	@Test public void inputClearOwnerRemovesOnlyThatOwnersEntries() {
		BoundedInputQueue input = new BoundedInputQueue(10, 10);
		Object a = new Object(), b = new Object();
		input.offer(1, a, new byte[] {1, 1, 1}, false);
		input.offer(1, new byte[] {2, 2, 2}, false);
		input.offer(1, b, new byte[] {3, 3, 3}, false);
		// Passing null clears the entries offered without an owner, leaving only b's 3 bytes. That
		// is why 3+7=10 then fits.
		input.clearOwner(a);
		input.clearOwner(null);
		assertEquals(1, input.size());
		assertTrue(input.offer(1, b, new byte[7], false));
		assertEquals(3, input.poll().payload[0]);
	}
}
