/*
 * Checks CachedBalance's rules for spending and adding across two counters, A and B. Three helpers
 * build the fixtures: balance makes one with given counters, assertBalance compares both counters,
 * and assertFails runs a call that must throw BalanceException with a given code and then checks
 * that neither counter moved.
 */
package com.xy.gameaccount.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.xy.gameaccount.util.BalanceException;

import org.junit.Test;

/** The balance rules that local buys and adds rest on. */
public class CachedBalanceTest {

	static CachedBalance balance(long a, long b) {
		CachedBalance cb = new CachedBalance();
		cb.setABalance(a);
		cb.setBBalance(b);
		return cb;
	}

	static void assertBalance(CachedBalance cb, long a, long b) {
		assertEquals("A", a, cb.getABalance());
		assertEquals("B", b, cb.getBBalance());
	}

	interface Dec {
		void run(CachedBalance cb) throws BalanceException;
	}

	static void assertFails(CachedBalance cb, int code, Dec dec) {
		long a = cb.getABalance(), b = cb.getBBalance();
		try {
			dec.run(cb);
			// This is reached only if run did not throw; the AssertionError that fail raises is
			// not caught below, because that catch takes only BalanceException.
			fail("expected " + code);
		} catch (BalanceException e) {
			assertEquals(code, e.getCode());
		}
		// Comparing against the counters read before the call proves that a rejected spend changes
		// nothing, not even partly.
		assertBalance(cb, a, b);
	}

	@Test
	public void decABalanceTakesAThenB() throws Exception {
		CachedBalance cb = balance(30, 50);
		cb.decABalance(20);
		assertBalance(cb, 10, 50);
		// 40 is more than A's 10, so A goes to 0 and the remaining 30 comes off B: 50 - 30 = 20.
		cb.decABalance(40);
		assertBalance(cb, 0, 20);
		cb.decABalance(5);
		assertBalance(cb, 0, 15);
		// Code 5 means A and B together fall short (0 + 15 < 16); code 6 is for a negative amount.
		assertFails(cb, 5, c -> c.decABalance(16));
		assertFails(balance(10, 5), 5, c -> c.decABalance(16));
		assertFails(cb, 6, c -> c.decABalance(-1));
	}

	@Test
	public void decABalanceOnlyNeverTouchesB() throws Exception {
		CachedBalance cb = balance(30, 50);
		cb.decABalanceOnly(30);
		assertBalance(cb, 0, 50);
		// A is 0, so 40 fails with 9 even though B could cover it; 51 is beyond A and B together
		// and gets 5.
		assertFails(cb, 9, c -> c.decABalanceOnly(40));
		assertFails(cb, 5, c -> c.decABalanceOnly(51));
		assertFails(cb, 6, c -> c.decABalanceOnly(-1));
	}

	@Test
	public void decBBalanceTakesBThenA() throws Exception {
		CachedBalance cb = balance(100, 20);
		cb.decBBalance(5);
		assertBalance(cb, 100, 15);
		// 45 exceeds B's 15, so B empties and A pays the other 30: 100 - 30 = 70.
		cb.decBBalance(45);
		assertBalance(cb, 70, 0);
		cb.decBBalance(10);
		assertBalance(cb, 60, 0);
		assertFails(cb, 5, c -> c.decBBalance(61));
		assertFails(balance(10, 5), 5, c -> c.decBBalance(16));
		assertFails(cb, 6, c -> c.decBBalance(-1));
	}

	@Test
	public void addBBalancePaysNegativeAFirst() {
		CachedBalance cb = balance(-30, 0);
		cb.addBBalance(10);
		assertBalance(cb, -20, 0);
		// The 50 first clears A's debt of 20, and the remaining 30 goes to B.
		cb.addBBalance(50);
		assertBalance(cb, 0, 30);
		cb.addBBalance(5);
		assertBalance(cb, 0, 35);
	}

	@Test
	public void jsonRoundTrip() {
		CachedBalance cb = balance(-3, 7);
		cb.setId(42);
		cb.setPartition("s1");
		CachedBalance back = new CachedBalance();
		back.parse(cb.toJSON());
		assertEquals(42, back.getId());
		assertEquals("s1", back.getPartition());
		assertBalance(back, -3, 7);
	}
}
