/*
 * Checked failure of store calls, built from a message or a cause.
 */
package com.pb.spectrum.profiling.common;

public class ProfilingException extends Exception {

	public ProfilingException(String message) {
		super(message);
	}

	public ProfilingException(Throwable cause) {
		super(cause);
	}
}
