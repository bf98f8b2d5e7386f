package com.pb.spectrum.profiling.common.stats;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named results in the order they were added; counts are Long. */
public class AggregationResults {
	private final Map<String, Object> results = new LinkedHashMap<>();

	public Object getResult(String name) {
		return results.get(name);
	}

	public void addResult(String name, Object value) {
		// Adding a name again replaces its value but keeps its first position.
		results.put(name, value);
	}

	/**
	 * This is the live map, not a copy.
	 */
	public Map<String, Object> getResults() {
		return results;
	}
}
