/*
 * JUnit tests that fix the SessionId contract by round trips. Each test builds an id with
 * createNewId, createLogonId or a literal old-style bookmark, decodes it with explain, and checks
 * the returned SessionIdInfo fields, or checks that validate rejects altered input. serialCountsUp
 * needs two consecutive createNewId calls to get consecutive serial numbers, so no other id may be
 * created between them.
 */
package com.fennelin.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SessionIdTest {
	/**
	 * All 64 characters a built key must hold: digits, '-', '_', and upper- and lower-case
	 * letters.
	 */
	private static final String RANGE = "0123456789-_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	// 改写校验字符（解密后的最后一位，加密后位于中间）
	private static String tamperVerifyCode(String id) {
		// Choosing 'B' when the character is already 'A' makes sure exactly one character differs,
		// so only the verify check can fail the result.
		int pos = id.length() / 2;
		char c = id.charAt(pos) == 'A' ? 'B' : 'A';
		return id.substring(0, pos) + c + id.substring(pos + 1);
	}

	@Test
	public void createNewIdKeepsCid() {
		long before = System.currentTimeMillis();
		SessionIdInfo info = SessionId.explain(SessionId.createNewId("ch01", null));
		assertTrue(info.isValid());
		assertEquals("ch01", info.getCid());
		assertEquals(0, info.getUserId());
		assertEquals(0, info.getFirstDate());
		assertEquals(1, info.getVersion());
		assertTrue(info.getCreateDate() >= before
				&& info.getCreateDate() <= System.currentTimeMillis());
	}

	@Test
	public void createLogonIdKeepsOldIdAndSetsUser() {
		String oldId = SessionId.createNewId("ch01", null);
		SessionIdInfo old = SessionId.explain(oldId);
		SessionIdInfo info = SessionId.explain(SessionId.createLogonId(10086, oldId, null));
		assertTrue(info.isValid());
		assertEquals(10086, info.getUserId());
		assertEquals("ch01", info.getCid());
		assertEquals(old.getCreateDate(), info.getCreateDate());
		assertEquals(old.getSerialNo(), info.getSerialNo());
		assertEquals(old.getCreateDate(), info.getFirstDate());
		// 0x17 is 0x10|0x04|0x02|0x01; the test compares the whole status, not a masked bit.
		assertEquals(0x17, info.getStatus());

		// 老站书签登录后仍合法，书签的建立时间记入firstDate
		info = SessionId.explain(SessionId.createLogonId(7, "12345678901234", null));
		assertTrue(info.isValid());
		assertEquals(7, info.getUserId());
		assertEquals(SessionId.LOGON_DATE, info.getFirstDate());
	}

	@Test
	public void logonPasswordSetsSerialAndFirstDate() {
		String oldId = SessionId.createNewId("", null);
		SessionIdInfo old = SessionId.explain(oldId);
		SessionIdInfo info = SessionId.explain(SessionId.createLogonId(7, oldId, "12345678"));
		// An 8-digit password gives the serial 12345678 % 4095 = 3348.
		assertEquals(12345678 % 4095, info.getSerialNo());
		assertEquals(old.getCreateDate(), info.getFirstDate());

		// The assertions expect the first 13 digits, 1200000000000, to become firstDate and the
		// last 5, 12345, to give the serial 12345 % 4095 = 60.
		info = SessionId.explain(SessionId.createLogonId(7, oldId, "120000000000012345"));
		assertTrue(info.isValid());
		assertEquals(1200000000000L, info.getFirstDate());
		assertEquals(12345 % 4095, info.getSerialNo());
	}

	@Test
	public void shortOrForeignCidIsDropped() {
		// One-character, dotted and null channel ids each still give a valid id, with no cid and
		// bit 0x02 clear.
		for (String cid : new String[] { "a", "ab.c", null }) {
			SessionIdInfo info = SessionId.explain(SessionId.createNewId(cid, null));
			assertTrue(info.isValid());
			assertNull(info.getCid());
			assertEquals(0, info.getStatus() & 0x02);
		}
	}

	@Test
	public void serialCountsUp() {
		long first = SessionId.explain(SessionId.createNewId("", null)).getSerialNo();
		long second = SessionId.explain(SessionId.createNewId("", null)).getSerialNo();
		assertEquals((first + 1) % 4095, second);
	}

	@Test
	public void explainReadsOldBookmarks() {
		// The assertions expect the last 8 digits (78901234) as userId and the first 8 (12345678)
		// as the serial source.
		SessionIdInfo info = SessionId.explain("12345678901234");
		assertTrue(info.isValid());
		assertEquals(78901234, info.getUserId());
		assertEquals(SessionId.LOGON_DATE, info.getCreateDate());
		assertEquals(12345678 % 4095, info.getSerialNo());
		assertEquals(0, info.getVersion());

		info = SessionId.explain(".a.12000000000005");
		assertTrue(info.isValid());
		assertEquals(1200000000000L, info.getCreateDate());
		assertEquals(5, info.getSerialNo());

		// The first id differs from the accepted one only in its date digits, 1000000000000; the
		// second has a non-digit inside the number.
		assertFalse(SessionId.validate(".a.10000000000005"));
		assertFalse(SessionId.validate(".a.1200000000000x5"));
	}

	@Test
	public void newIdInheritsOldBookmark() {
		SessionIdInfo info = SessionId.explain(SessionId.createNewId("ch01", "12345678901234"));
		assertTrue(info.isValid());
		assertEquals(78901234, info.getUserId());
		assertEquals(SessionId.LOGON_DATE, info.getFirstDate());
		assertEquals(12345678 % 4095, info.getSerialNo());
		assertEquals("ch01", info.getCid());
		assertEquals(0x01, info.getStatus() & 0x01);
	}

	@Test
	public void invalidOldIdSetsStatusBit() {
		// An unreadable old id does not make the new id invalid.
		SessionIdInfo info = SessionId.explain(SessionId.createNewId("", "not-a-valid-id"));
		assertTrue(info.isValid());
		assertEquals(0x08, info.getStatus() & 0x08);
		assertEquals(0, info.getStatus() & 0x01);
	}

	@Test
	public void validateRejectsBadIds() {
		String id = SessionId.createLogonId(10086, SessionId.createNewId("ch01", null), null);
		assertTrue(SessionId.validate(id));
		assertFalse(SessionId.validate(tamperVerifyCode(id)));
		// A '.' replaces the character at index 5 in the last case.
		assertFalse(SessionId.validate(id.substring(0, SessionId.MIN_LENGTH - 1)));
		assertFalse(SessionId.validate(null));
		assertFalse(SessionId.validate(id.substring(0, 5) + "." + id.substring(6)));
	}

	@Test
	public void buildKeyIsPermutation() {
		// Sorting both arrays means the key must use each RANGE character exactly once, in any
		// order.
		char[] key = SessionId.buildKey().toCharArray();
		Arrays.sort(key);
		char[] range = RANGE.toCharArray();
		Arrays.sort(range);
		assertEquals(new String(range), new String(key));
	}
}
