/*
 * Holds what schema generation produces for one job or for the table-level rules: the rule
 * instances by name in insertion order, the entity-to-rule-to-output-to-store-field name map,
 * store field declarations split into rule fields and column fields, and column metadata in column
 * order. Each getter returns the live collection, so ProfilingStoreSchemaGeneratorImpl fills these
 * in place.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rules of one job and the fields that they and its columns are stored under. */
public class ProfilingStoreSchema {
	private final Map<String, ProfilingRule> profilingRuleMap = new LinkedHashMap<>();
	// entity -> rule name -> output field -> store field
	private final Map<String, Map<String, Map<String, String>>> ruleESFieldNames = new HashMap<>();
	/**
	 * Also holds the row-id or row-level field, which is added ahead of any rule output.
	 */
	private final List<ESFieldSchema> profilingRulesStoreFieldList = new ArrayList<>();
	private final List<ESFieldSchema> profilingDataStoreFieldList = new ArrayList<>();
	private final Map<String, FieldRuntimeMetadata> profilingStoreFieldMetadata = new LinkedHashMap<>();

	public Map<String, ProfilingRule> getProfilingRuleMap() {
		return profilingRuleMap;
	}

	public Map<String, Map<String, Map<String, String>>> getRuleESFieldNames() {
		return ruleESFieldNames;
	}

	public List<ESFieldSchema> getProfilingRulesStoreFieldList() {
		return profilingRulesStoreFieldList;
	}

	public List<ESFieldSchema> getProfilingDataStoreFieldList() {
		return profilingDataStoreFieldList;
	}

	public Map<String, FieldRuntimeMetadata> getProfilingStoreFieldMetadata() {
		return profilingStoreFieldMetadata;
	}
}
