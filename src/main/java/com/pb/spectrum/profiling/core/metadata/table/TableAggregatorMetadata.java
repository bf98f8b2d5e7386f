/*
 * Mutable holder read by TableResultsGenerator: the field schema supplies the row-level field
 * name, and each listed string must name an ExtendedAggregatorType constant.
 */
package com.pb.spectrum.profiling.core.metadata.table;

import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;

import java.util.ArrayList;
import java.util.List;

/** The table statistics to compute, and the row-level field they read. */
public class TableAggregatorMetadata {
	private ESFieldSchema esFieldSchema;
	private final List<String> aggregatorTypeList = new ArrayList<>();

	public ESFieldSchema getEsFieldSchema() {
		return esFieldSchema;
	}

	public void setEsFieldSchema(ESFieldSchema esFieldSchema) {
		this.esFieldSchema = esFieldSchema;
	}

	public List<String> getAggregatorTypeList() {
		return aggregatorTypeList;
	}

	/**
	 * Appends without removing duplicates, so a repeated type yields repeated statistics.
	 */
	public void addAggregatorTypeList(String aggregatorType) {
		aggregatorTypeList.add(aggregatorType);
	}
}
