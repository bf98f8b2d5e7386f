/*
 * Turns each non-null value of the columns the rule was initialized with into a character pattern
 * and adds it as that column's Pattern output. initialize must run before isRunnable or
 * processValue, since both read the column names it keeps.
 */
package com.pb.spectrum.profiling.example;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutput;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A column-level rule, deployed by this folder's META-INF/profiling-rules.json: the pattern of each
 * value, upper-case letters as A, lower-case as a, digits as 9 and other characters as they are.
 */
public class PatternRule implements ProfilingRule {
	private List<String> columns;

	@Override
	public void initialize(List<Field> fields, Map<String, RuleOptionValue> options) {
		// Only the field names are kept; the options map is not read.
		columns = fields.stream().map(Field::getName).collect(Collectors.toList());
	}

	@Override
	public boolean isRunnable() {
		return !columns.isEmpty();
	}

	@Override
	public String getDisplayName() {
		return "Pattern";
	}

	@Override
	public RuleOutput processValue(DataMap dataMap) {
		RuleOutput ruleOutput = new RuleOutput();
		for (String column : columns) {
			Object value = dataMap.get(column);
			// A null value adds no output for its column, so a row can yield fewer outputs than
			// there are columns.
			if (value == null) {
				continue;
			}
			StringBuilder pattern = new StringBuilder();
			for (char character : value.toString().toCharArray()) {
				// Example: "Ab-12" gives "Aa-99". Letters that are neither upper nor lower case,
				// and all punctuation and spaces, are copied unchanged.
				pattern.append(Character.isUpperCase(character) ? 'A' : Character.isLowerCase(character) ? 'a'
						: Character.isDigit(character) ? '9' : character);
			}
			ruleOutput.addOutput(column, "Pattern", pattern.toString());
		}
		return ruleOutput;
	}
}
