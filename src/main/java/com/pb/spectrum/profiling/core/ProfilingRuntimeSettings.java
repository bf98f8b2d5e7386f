/*
 * Mutable holder of one run's settings, filled through setters and read back through getters. It
 * checks and computes nothing, so every map stays null and every int stays 0 until it is set. The
 * outlier flag is set by enableDisableOutliers and read by isOutliersEnabled.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;

import java.util.List;
import java.util.Map;

/** The settings of one profiling run. */
public class ProfilingRuntimeSettings {
	/**
	 * Maps each job id to the list of Field objects it covers.
	 */
	private Map<String, List<Field>> jobIdToColumns;
	private String profileTableRunID;
	/**
	 * Holds the same metadata type that RulesDeploymentManager keeps for each rule name.
	 */
	private Map<String, DeployedRulesMetadata> rulesMetadataMap;
	/**
	 * Each inner map has the shape that ProfilingRule.initialize receives as its options.
	 */
	private Map<String, Map<String, RuleOptionValue>> ruleOptions;
	/**
	 * The bulk-write numbers are the same kinds that IndexConfiguration and
	 * ProfileRunConcurrentSettings hold, but here they start at 0.
	 */
	private int batchSize;
	private int bulkMemoryInMB;
	private int concurrentBulkProcessors;
	private boolean outliersEnabled;

	public Map<String, List<Field>> getJobIdToColumns() {
		return jobIdToColumns;
	}

	public void setJobIdToColumns(Map<String, List<Field>> jobIdToColumns) {
		this.jobIdToColumns = jobIdToColumns;
	}

	public String getProfileTableRunID() {
		return profileTableRunID;
	}

	public void setProfileTableRunID(String profileTableRunID) {
		this.profileTableRunID = profileTableRunID;
	}

	public Map<String, DeployedRulesMetadata> getRulesMetadataMap() {
		return rulesMetadataMap;
	}

	public void setRulesMetadataMap(Map<String, DeployedRulesMetadata> rulesMetadataMap) {
		this.rulesMetadataMap = rulesMetadataMap;
	}

	public Map<String, Map<String, RuleOptionValue>> getRuleOptions() {
		return ruleOptions;
	}

	public void setRuleOptions(Map<String, Map<String, RuleOptionValue>> ruleOptions) {
		this.ruleOptions = ruleOptions;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getBulkMemoryInMB() {
		return bulkMemoryInMB;
	}

	public void setBulkMemoryInMB(int bulkMemoryInMB) {
		this.bulkMemoryInMB = bulkMemoryInMB;
	}

	public int getConcurrentBulkProcessors() {
		return concurrentBulkProcessors;
	}

	public void setConcurrentBulkProcessors(int concurrentBulkProcessors) {
		this.concurrentBulkProcessors = concurrentBulkProcessors;
	}

	/**
	 * A single setter for both states: true turns outliers on and false turns them off.
	 */
	public void enableDisableOutliers(boolean outliersEnabled) {
		this.outliersEnabled = outliersEnabled;
	}

	public boolean isOutliersEnabled() {
		return outliersEnabled;
	}
}
