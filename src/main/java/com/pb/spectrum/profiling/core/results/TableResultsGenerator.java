/*
 * Builds table statistics labelled with the run id and the entity name Table. Row-level results
 * come from searches on the table index's row-level field, and duplicate results from a terms
 * search on the record-hash field. Outlier and key-candidate results come from column statistics
 * that must already be set in the metadata, because those cases read them instead of searching.
 */
package com.pb.spectrum.profiling.core.results;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.ExtendedAggregatorType;
import com.pb.spectrum.profiling.common.stats.AggregationResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.metadata.table.TableRuntimeMetadata;
import com.pb.spectrum.profiling.core.rules.DuplicateRecordAnalysisRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilders;

/** The table statistics of a run, one per aggregator type listed in its metadata. */
public class TableResultsGenerator {
	/**
	 * Caps each terms search, so at most 10000 null-count values or duplicate groups are reported.
	 */
	private static final int MAX_BUCKETS = 10000;

	public List<Statistics> getStats(ProfilingStoreClient tableClient, TableRuntimeMetadata tableRuntimeMetadata) throws ProfilingException {
		String rowLevelField = tableRuntimeMetadata.getTableAggregatorMetadata().getEsFieldSchema().getFieldName();
		// Counted once and shared by the completeness and key-candidate cases.
		long totalRows = tableClient.count(QueryBuilders.matchAllQuery());
		List<Statistics> statistics = new ArrayList<>();
		for (String aggregatorType : tableRuntimeMetadata.getTableAggregatorMetadata().getAggregatorTypeList()) {
			AggregationResults aggregationResults = new AggregationResults();
			// valueOf throws IllegalArgumentException on a name with no matching constant, which
			// ends the whole call.
			switch (ExtendedAggregatorType.valueOf(aggregatorType)) {
				case RowLevelNullCountFrequency:
					// nulls or blanks in a row -> rows
					aggregationResults.getResults().putAll(ColumnResultsGenerator.searchBucketCounts(tableClient, rowLevelField, 1, MAX_BUCKETS));
					break;
				case RowLevelCompleteness:
					// Counts rows whose count of nulls and blanks is 0; for example, 2 of 3 rows
					// gives about 66.7 percent, and an empty index gives 0.0 rather than NaN.
					long completeRows = tableClient.count(QueryBuilders.termQuery(rowLevelField, 0));
					aggregationResults.addResult("TotalRows", totalRows);
					aggregationResults.addResult("CompleteRows", completeRows);
					aggregationResults.addResult("CompletenessPercent", totalRows == 0 ? 0.0 : 100.0 * completeRows / totalRows);
					break;
				case TableLevelOutlier:
					long totalOutliers = 0;
					for (Map.Entry<String, List<Statistics>> column : tableRuntimeMetadata.getColumnStatisticsList().entrySet()) {
						for (Statistics columnStatistics : column.getValue()) {
							if (ColumnResultsGenerator.COLUMN_OUTLIER.equals(columnStatistics.getAggregatorType())) {
								// Columns without a ColumnOutlier statistic add no key, so when
								// there are none the result is just TotalOutliers 0.
								Long outliers = (Long) columnStatistics.getAggregationResults().getResult(ColumnResultsGenerator.OUTLIERS);
								aggregationResults.addResult(column.getKey(), outliers);
								totalOutliers += outliers;
							}
						}
					}
					aggregationResults.addResult("TotalOutliers", totalOutliers);
					break;
				case TableLevelKeyStatisticsAggregator:
					// columns with a value in every row, each value once
					List<String> keyCandidates = new ArrayList<>();
					for (Map.Entry<String, List<Statistics>> column : tableRuntimeMetadata.getColumnStatisticsList().entrySet()) {
						// Relies on ColumnStatistics being first in each list, which is the order
						// getInternalStats returns.
						AggregationResults columnResults = column.getValue().get(0).getAggregationResults();
						// Both values must be Long for equals to match. For example, Name with 3
						// distinct values and no nulls in 3 rows qualifies, while City with one
						// blank does not.
						if (Long.valueOf(0).equals(columnResults.getResult(ColumnResultsGenerator.NULL))
								&& Long.valueOf(totalRows).equals(columnResults.getResult(ColumnResultsGenerator.DISTINCT))) {
							keyCandidates.add(column.getKey());
						}
					}
					aggregationResults.addResult("KeyCandidates", keyCandidates);
					break;
				case TableLevelDuplicateRecords:
					// Table-level outputs use the rule name as the entity, matching how addRules
					// named the field.
					String recordHashField = ProfilingUtil.getRuleFieldName(DuplicateRecordAnalysisRule.RULE_NAME,
							DuplicateRecordAnalysisRule.RULE_NAME, DuplicateRecordAnalysisRule.RECORD_HASH);
					Map<String, Long> duplicateGroups = ColumnResultsGenerator.searchBucketCounts(tableClient, recordHashField, 2, MAX_BUCKETS);
					// Only hashes shared by two or more rows are returned; for example, rows Ann
					// 30, Ann 30 and Ann 31 give one group of two records.
					aggregationResults.addResult("DuplicateGroups", (long) duplicateGroups.size());
					aggregationResults.addResult("DuplicateRecords", duplicateGroups.values().stream().mapToLong(Long::longValue).sum());
					break;
			}
			statistics.add(new Statistics(tableRuntimeMetadata.getRunID(), "Table", aggregatorType, aggregationResults));
		}
		return statistics;
	}
}
