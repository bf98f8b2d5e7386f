// Stand-in for the SDK that profiling rules are written with.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

import java.util.LinkedHashMap;
import java.util.Map;

public class RuleOutput {
	// entity -> output field -> value
	private final Map<String, Map<String, Object>> output = new LinkedHashMap<>();

	public Map<String, Map<String, Object>> getOutput() {
		return output;
	}

	public void addOutput(String entity, String outputField, Object value) {
		output.computeIfAbsent(entity, key -> new LinkedHashMap<>()).put(outputField, value);
	}
}
