/*
 * Bean that Jackson fills through its setters from one entry of a rule descriptor: the rule's
 * class name, whether it is table-level, and its output fields with their types.
 * RulesDeploymentManager keeps these under their rule names.
 */
package com.pb.spectrum.profiling.common.deployable;

import java.util.Map;

/** What a rule's descriptor says of it. */
public class DeployedRulesMetadata {
	private String ruleClass;
	private boolean tableLevel;
	// output field -> field type
	private Map<String, String> outputFields;

	public String getRuleClass() {
		return ruleClass;
	}

	public void setRuleClass(String ruleClass) {
		this.ruleClass = ruleClass;
	}

	public boolean isTableLevel() {
		return tableLevel;
	}

	public void setTableLevel(boolean tableLevel) {
		this.tableLevel = tableLevel;
	}

	public Map<String, String> getOutputFields() {
		return outputFields;
	}

	public void setOutputFields(Map<String, String> outputFields) {
		this.outputFields = outputFields;
	}
}
