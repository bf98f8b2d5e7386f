// Stand-in for the SDK that profiling rules are written with.
package com.pb.spectrum.productsdk.profiling.rule;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleProcessingException;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutput;

import java.util.List;
import java.util.Map;

public interface ProfilingRule {
	/** Called once, with the fields the rule profiles and its options from the run (null when it has none). */
	void initialize(List<Field> fields, Map<String, RuleOptionValue> options);

	boolean isRunnable();

	String getDisplayName();

	RuleOutput processValue(DataMap dataMap) throws ProfilingRuleProcessingException;
}
