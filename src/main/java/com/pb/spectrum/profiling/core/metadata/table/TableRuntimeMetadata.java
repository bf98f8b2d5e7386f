/*
 * Mutable per-run holder read by TableResultsGenerator: the run id labels every table statistic,
 * the column statistics feed the outlier and key-candidate results, and the aggregator metadata
 * names the row-level field and the types.
 */
package com.pb.spectrum.profiling.core.metadata.table;

import com.pb.spectrum.profiling.common.stats.Statistics;

import java.util.List;
import java.util.Map;

public class TableRuntimeMetadata {
	private String runID;
	// column -> its statistics
	private Map<String, List<Statistics>> columnStatisticsList;
	private TableAggregatorMetadata tableAggregatorMetadata;

	public String getRunID() {
		return runID;
	}

	public void setRunID(String runID) {
		this.runID = runID;
	}

	/**
	 * Null until set; the outlier and key-candidate cases iterate it directly.
	 */
	public Map<String, List<Statistics>> getColumnStatisticsList() {
		return columnStatisticsList;
	}

	public void setColumnStatisticsList(Map<String, List<Statistics>> columnStatisticsList) {
		this.columnStatisticsList = columnStatisticsList;
	}

	public TableAggregatorMetadata getTableAggregatorMetadata() {
		return tableAggregatorMetadata;
	}

	public void setTableAggregatorMetadata(TableAggregatorMetadata tableAggregatorMetadata) {
		this.tableAggregatorMetadata = tableAggregatorMetadata;
	}
}
