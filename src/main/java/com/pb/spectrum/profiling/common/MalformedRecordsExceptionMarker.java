package com.pb.spectrum.profiling.common;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Set by the malformed records worker when it fails, so that the main workers stop too.
 */
public class MalformedRecordsExceptionMarker {
	private final AtomicBoolean malformedRecordsException = new AtomicBoolean(false);

	/**
	 * This returns the shared flag itself, so callers set and read it directly.
	 */
	public AtomicBoolean isMalformedRecordsException() {
		return malformedRecordsException;
	}
}
