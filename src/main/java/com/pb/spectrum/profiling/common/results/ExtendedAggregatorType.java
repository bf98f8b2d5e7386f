/*
 * Enum of row-level and table-level aggregator type names.
 */
package com.pb.spectrum.profiling.common.results;

public enum ExtendedAggregatorType {
	RowLevelNullCountFrequency,
	RowLevelCompleteness,
	TableLevelOutlier,
	TableLevelKeyStatisticsAggregator,
	TableLevelDuplicateRecords
}
