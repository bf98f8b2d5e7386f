// Stand-in for the dataflow server's performance monitor API.
package com.g1.dcg.server.perfmon;

/** Adds up the time between each start and stop. */
public class Monitor {
	private long startNanos;
	private long totalNanos;

	public void start() {
		startNanos = System.nanoTime();
	}

	public void stop() {
		totalNanos += System.nanoTime() - startNanos;
	}
}
