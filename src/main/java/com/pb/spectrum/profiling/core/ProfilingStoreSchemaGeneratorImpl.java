/*
 * Builds store schemas from runtime settings. generateSchema declares a data field and metadata
 * for each column, then the row-id field and the column-level rule outputs.
 * generateTableLevelRulesSchema starts with the run's row-level field and adds the table-level
 * rule outputs over all fields. Both go through addRules, which creates each rule of the requested
 * level by reflection, initializes it with the fields and its options, registers it, and declares
 * one store field per output per entity.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.elastic.ESDataType;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProfilingStoreSchemaGeneratorImpl implements ProfilingStoreSchemaGenerator {

	@Override
	public ESFieldSchema generateRowIDField() {
		// The name is fixed, so every job schema declares the same row-id field, and the test
		// reads it back from output rows.
		return storeField("_profile_row_id", ESDataType.LONG);
	}

	@Override
	public ESFieldSchema generateRowLevelField(ProfilingRuntimeSettings profilingRuntimeSettings) {
		// Prefixing with the run id keeps the name unique per run; for example, run id t1 gives
		// t1TableLevelStatsFieldInternalRule_Completeness.
		return storeField(profilingRuntimeSettings.getProfileTableRunID() + "TableLevelStatsFieldInternalRule_Completeness", ESDataType.LONG);
	}

	@Override
	public ProfilingStoreSchema generateSchema(ProfilingRuntimeSettings profilingRuntimeSettings, List<Field> fields) throws ProfilingException {
		ProfilingStoreSchema profilingStoreSchema = new ProfilingStoreSchema();
		for (Field field : fields) {
			profilingStoreSchema.getProfilingDataStoreFieldList().add(storeField(field.getName(), ESDataType.getESType(field.getType())));
			profilingStoreSchema.getProfilingStoreFieldMetadata().put(field.getName(), new FieldRuntimeMetadata(field.getName(), field.getType()));
		}
		// The row-id field precedes every rule output field in the rule list.
		profilingStoreSchema.getProfilingRulesStoreFieldList().add(generateRowIDField());
		addRules(profilingStoreSchema, profilingRuntimeSettings, fields, false);
		return profilingStoreSchema;
	}

	@Override
	public ProfilingTableStoreSchema generateTableLevelRulesSchema(ProfilingRuntimeSettings profilingRuntimeSettings, List<Field> allFields) throws ProfilingException {
		ProfilingTableStoreSchema profilingTableStoreSchema = new ProfilingTableStoreSchema();
		profilingTableStoreSchema.getProfilingRulesStoreFieldList().add(generateRowLevelField(profilingRuntimeSettings));
		addRules(profilingTableStoreSchema, profilingRuntimeSettings, allFields, true);
		return profilingTableStoreSchema;
	}

	/**
	 * Makes the deployed rules of that level and declares a store field for each of their outputs: per
	 * column for a column-level rule, under the rule's own name for a table-level one.
	 */
	private void addRules(ProfilingStoreSchema profilingStoreSchema, ProfilingRuntimeSettings profilingRuntimeSettings,
			List<Field> fields, boolean tableLevel) throws ProfilingException {
		for (Map.Entry<String, DeployedRulesMetadata> ruleEntry : profilingRuntimeSettings.getRulesMetadataMap().entrySet()) {
			String ruleName = ruleEntry.getKey();
			DeployedRulesMetadata ruleMetadata = ruleEntry.getValue();
			// Only rules of the requested level are built: false keeps the column-level rules for
			// a job schema, and true keeps the table-level ones.
			if (ruleMetadata.isTableLevel() != tableLevel) {
				continue;
			}
			ProfilingRule profilingRule;
			try {
				// Needs an accessible no-argument constructor; a class that is not a ProfilingRule
				// fails the cast and is reported the same way as a missing class.
				profilingRule = (ProfilingRule) Class.forName(ruleMetadata.getRuleClass()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new ProfilingException("Rule " + ruleName + " can't be made: " + e);
			}
			profilingRule.initialize(fields, profilingRuntimeSettings.getRuleOptions().get(ruleName));
			profilingStoreSchema.getProfilingRuleMap().put(ruleName, profilingRule);

			// For example, column rule Pattern over columns First and Zip gives the entities First
			// and Zip, so there is one store field per output per column; a table-level rule gets
			// one store field per output under its own name.
			List<String> entities = tableLevel ? Collections.singletonList(ruleName)
					: fields.stream().map(Field::getName).collect(Collectors.toList());
			for (String entity : entities) {
				for (Map.Entry<String, String> outputField : ruleMetadata.getOutputFields().entrySet()) {
					String fieldName = ProfilingUtil.getRuleFieldName(entity, ruleName, outputField.getKey());
					// Nested maps are created on first use; the same entity, rule and output key a
					// second time replaces the stored name.
					profilingStoreSchema.getRuleESFieldNames().computeIfAbsent(entity, key -> new HashMap<>())
							.computeIfAbsent(ruleName, key -> new HashMap<>()).put(outputField.getKey(), fieldName);
					profilingStoreSchema.getProfilingRulesStoreFieldList().add(storeField(fieldName, ESDataType.getESType(outputField.getValue())));
					if (profilingStoreSchema instanceof ProfilingTableStoreSchema) {
						((ProfilingTableStoreSchema) profilingStoreSchema).getProfilingStoreVirtualFieldMetadata()
								.put(fieldName, new FieldRuntimeMetadata(fieldName, outputField.getValue()));
					}
				}
			}
		}
	}

	/**
	 * Fields built here differ only in name and type; the other constructor arguments are always
	 * the same.
	 */
	private static ESFieldSchema storeField(String fieldName, ESDataType dataType) {
		return new ESFieldSchema(fieldName, dataType, false, true, null, null);
	}
}
