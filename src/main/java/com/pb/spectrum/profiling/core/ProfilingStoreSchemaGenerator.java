package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;

import java.util.List;

/**
 * Declares the store fields that a run's indexes need, one schema per job and one for the
 * table-level rules.
 */
public interface ProfilingStoreSchemaGenerator {

	/**
	 * The field that holds each row's id.
	 */
	ESFieldSchema generateRowIDField();

	/** The field that holds a row's count of nulls and blanks. */
	ESFieldSchema generateRowLevelField(ProfilingRuntimeSettings profilingRuntimeSettings);

	/** The schema of one job: its columns and its column-level rules. */
	ProfilingStoreSchema generateSchema(ProfilingRuntimeSettings profilingRuntimeSettings, List<Field> fields) throws ProfilingException;

	/** The schema of the table-level rules, over all the fields. */
	ProfilingTableStoreSchema generateTableLevelRulesSchema(ProfilingRuntimeSettings profilingRuntimeSettings, List<Field> allFields) throws ProfilingException;
}
