package com.pb.spectrum.profiling.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ProfilingConstants {

	/** The fields of a malformed record as the malformed port delivers them, with their types. */
	public static final Map<String, String> PROF_MALFORMED_RECORDS_MAP;

	static {
		// The LinkedHashMap keeps Record before Error whenever the fields are iterated, and the
		// map cannot be changed.
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("Record", "String");
		fields.put("Error", "String");
		PROF_MALFORMED_RECORDS_MAP = Collections.unmodifiableMap(fields);
	}

	private ProfilingConstants() {
	}
}
