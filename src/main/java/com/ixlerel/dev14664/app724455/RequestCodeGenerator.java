package com.ixlerel.dev14664.app724455;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so PendingIntents that differ only in their extras
 * are not merged into one.
 */
public final class RequestCodeGenerator {

	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodeGenerator() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
