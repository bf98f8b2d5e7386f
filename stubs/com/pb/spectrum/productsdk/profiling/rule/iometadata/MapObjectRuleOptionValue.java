// Stand-in for the SDK that profiling rules are written with.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

import java.util.List;
import java.util.Map;

public class MapObjectRuleOptionValue extends RuleOptionValue {
	private Map<String, List<ServiceConfiguration>> value;

	public Map<String, List<ServiceConfiguration>> getValue() {
		return value;
	}

	public void setValue(Map<String, List<ServiceConfiguration>> value) {
		this.value = value;
	}
}
