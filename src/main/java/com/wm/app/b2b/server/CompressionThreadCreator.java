/*
 * Names each thread by scheme and a counter starting at 1, as "gzip compression 1"; being daemons,
 * these threads do not keep the JVM running.
 */
package com.wm.app.b2b.server;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the daemon threads that compress bodies, named after their scheme.
 */
public class CompressionThreadCreator implements ThreadFactory {

	private final String scheme;
	private final AtomicInteger count = new AtomicInteger();

	public CompressionThreadCreator(String scheme) {
		this.scheme = scheme;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, scheme + " compression " + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
