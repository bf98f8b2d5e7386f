// Stand-in for the dataflow server's performance monitor API.
package com.g1.dcg.server.perfmon;

public class MonitorFactory {
	public static Monitor createMonitor(String name) {
		return new Monitor();
	}
}
