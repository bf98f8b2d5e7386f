package com.pb.spectrum.profiling.core.rules;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleProcessingException;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutput;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A table-level rule: hashes the values of every profiled field of a row, so that rows equal in
 * all of them share a hash.
 */
public class DuplicateRecordAnalysisRule implements ProfilingRule {
	public static final String RULE_NAME = "Prof_Duplicate_Record_Analysis";
	public static final String RECORD_HASH = "RecordHash";

	private List<String> fieldNames;

	@Override
	public void initialize(List<Field> fields, Map<String, RuleOptionValue> options) {
		fieldNames = fields.stream().map(Field::getName).collect(Collectors.toList());
	}

	@Override
	public boolean isRunnable() {
		return !fieldNames.isEmpty();
	}

	@Override
	public String getDisplayName() {
		return "Duplicate Record Analysis";
	}

	@Override
	public RuleOutput processValue(DataMap dataMap) throws ProfilingRuleProcessingException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new ProfilingRuleProcessingException(e);
		}
		for (String fieldName : fieldNames) {
			Object value = dataMap.get(fieldName);
			// a separator after each value, and a mark of its own for null
			digest.update((value == null ? "\u0000" : value + "\u001f").getBytes(StandardCharsets.UTF_8));
		}
		RuleOutput ruleOutput = new RuleOutput();
		ruleOutput.addOutput(RULE_NAME, RECORD_HASH, HexFormat.of().formatHex(digest.digest()));
		return ruleOutput;
	}
}
