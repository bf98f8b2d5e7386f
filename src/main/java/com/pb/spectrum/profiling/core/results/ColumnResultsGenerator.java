/*
 * Computes column statistics with Elasticsearch searches of size zero, reading only their
 * aggregations. getInternalStats queries the table index through searchValues, which always adds
 * null and top-values aggregations, and returns ColumnStatistics and possibly ColumnOutlier.
 * getRuleStats runs one terms search per column-level rule against a job index. The static helpers
 * and constants are shared with TableResultsGenerator and VirtualColumnResultGenerator, which read
 * results back under the same names.
 */
package com.pb.spectrum.profiling.core.results;

import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESDataType;
import com.pb.spectrum.profiling.common.stats.AggregationResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.ProfilingRuntimeSettings;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.missing.Missing;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.Cardinality;
import org.elasticsearch.search.aggregations.metrics.Percentiles;
import org.elasticsearch.search.aggregations.metrics.Stats;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/** The statistics of one column, from the table index, and of its rule outputs, from its job's index. */
public class ColumnResultsGenerator {
	static final String COLUMN_STATISTICS = "ColumnStatistics";
	static final String COLUMN_OUTLIER = "ColumnOutlier";
	/**
	 * These names serve both as aggregation names and as result keys, so TableResultsGenerator
	 * reads Null, Distinct and Outliers under the same strings.
	 */
	static final String NULL = "Null";
	static final String DISTINCT = "Distinct";
	static final String OUTLIERS = "Outliers";
	private static final String TOP_VALUES = "TopValues";
	/**
	 * Caps the buckets of every terms aggregation here, for column top values and rule outputs
	 * alike.
	 */
	private static final int TOP_VALUES_SIZE = 10;

	private final ProfilingRuntimeSettings profilingRuntimeSettings;

	public ColumnResultsGenerator(ProfilingRuntimeSettings profilingRuntimeSettings) {
		this.profilingRuntimeSettings = profilingRuntimeSettings;
	}

	/** ColumnStatistics first, then ColumnOutlier for a numeric column with values when outliers are on. */
	public List<Statistics> getInternalStats(ProfilingStoreClient tableClient, FieldRuntimeMetadata fieldRuntimeMetadata,
			Map<String, ProfilingRule> profilingRuleMap, boolean outliersEnabled) throws ProfilingException {
		String fieldName = fieldRuntimeMetadata.getName();
		ESDataType dataType = ESDataType.getESType(fieldRuntimeMetadata.getType());
		// Only LONG and DOUBLE columns get range and quartile aggregations; any other type gets
		// nulls, top values and a distinct count only.
		boolean numeric = dataType == ESDataType.LONG || dataType == ESDataType.DOUBLE;
		List<AggregationBuilder> aggregationBuilders = new ArrayList<>();
		// Cardinality is approximate, and counts below the 40000 threshold are expected to be near
		// exact. This matters because key-candidate detection tests Distinct for equality with the
		// row count.
		aggregationBuilders.add(AggregationBuilders.cardinality(DISTINCT).field(fieldName).precisionThreshold(40000));
		if (numeric) {
			aggregationBuilders.add(AggregationBuilders.stats("Stats").field(fieldName));
		}
		if (numeric && outliersEnabled) {
			aggregationBuilders.add(AggregationBuilders.percentiles("Quartiles").field(fieldName).percentiles(25, 75));
		}
		Aggregations aggregations = searchValues(tableClient, fieldName, aggregationBuilders.toArray(new AggregationBuilder[0]));

		AggregationResults columnResults = getValueResults(aggregations);
		// Added after getValueResults, giving the key order Null, TopValues, Distinct, then the
		// range keys; the test compares the stored JSON as an exact string.
		columnResults.addResult(DISTINCT, ((Cardinality) aggregations.get(DISTINCT)).getValue());
		List<Statistics> statistics = new ArrayList<>();
		// The same results object is added now and filled further below, so Minimum, Maximum and
		// Average still appear in this statistic.
		statistics.add(new Statistics(profilingRuntimeSettings.getProfileTableRunID(), fieldName, COLUMN_STATISTICS, columnResults));

		// a column with no numbers has no range and no quartiles
		if (!numeric || ((Stats) aggregations.get("Stats")).getCount() == 0) {
			// For example, the test's all-blank Empty double column returns only ColumnStatistics,
			// with no range and no ColumnOutlier.
			return statistics;
		}
		Stats stats = aggregations.get("Stats");
		columnResults.addResult("Minimum", stats.getMin());
		columnResults.addResult("Maximum", stats.getMax());
		columnResults.addResult("Average", stats.getAvg());
		if (outliersEnabled) {
			Percentiles quartiles = aggregations.get("Quartiles");
			double q1 = quartiles.percentile(25);
			double q3 = quartiles.percentile(75);
			double lowerBound = q1 - 1.5 * (q3 - q1);
			// Fences sit at 1.5 times the interquartile range: with Q1 3 and Q3 8 the spread is 5,
			// so the bounds are -4.5 and 15.5 and a value of 100 counts.
			double upperBound = q3 + 1.5 * (q3 - q1);
			AggregationResults outlierResults = new AggregationResults();
			outlierResults.addResult("Q1", q1);
			outlierResults.addResult("Q3", q3);
			outlierResults.addResult("LowerBound", lowerBound);
			outlierResults.addResult("UpperBound", upperBound);
			// Should clauses alone match rows meeting either range, so a value exactly on a bound
			// is not counted.
			outlierResults.addResult(OUTLIERS, tableClient.count(QueryBuilders.boolQuery()
					.should(QueryBuilders.rangeQuery(fieldName).lt(lowerBound))
					.should(QueryBuilders.rangeQuery(fieldName).gt(upperBound))));
			statistics.add(new Statistics(profilingRuntimeSettings.getProfileTableRunID(), fieldName, COLUMN_OUTLIER, outlierResults));
		}
		return statistics;
	}

	/** One statistic per column-level rule, named by its display name: output field -> its top values. */
	public List<Statistics> getRuleStats(ProfilingStoreClient jobClient, FieldRuntimeMetadata fieldRuntimeMetadata,
			Map<String, ProfilingRule> profilingRuleMap, boolean outliersEnabled) throws ProfilingException {
		List<Statistics> statistics = new ArrayList<>();
		for (Map.Entry<String, ProfilingRule> profilingRuleEntry : profilingRuleMap.entrySet()) {
			String ruleName = profilingRuleEntry.getKey();
			SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().size(0);
			// When the map comes from addRules, each key was taken from this same metadata map, so
			// the lookup finds an entry.
			Iterable<String> outputFields = profilingRuntimeSettings.getRulesMetadataMap().get(ruleName).getOutputFields().keySet();
			for (String outputField : outputFields) {
				// Each aggregation is named by its output key and runs over the per-column store
				// field, built by the same getRuleFieldName call as in addRules; for example,
				// column Zip, rule Pattern, output Pattern.
				searchSourceBuilder.aggregation(AggregationBuilders.terms(outputField).size(TOP_VALUES_SIZE)
						.field(ProfilingUtil.getRuleFieldName(fieldRuntimeMetadata.getName(), ruleName, outputField)));
			}
			// One search per rule, against the job index.
			Aggregations aggregations = jobClient.search(searchSourceBuilder).getAggregations();
			AggregationResults ruleResults = new AggregationResults();
			for (String outputField : outputFields) {
				ruleResults.addResult(outputField, getBucketCounts(aggregations.get(outputField)));
			}
			statistics.add(new Statistics(profilingRuntimeSettings.getProfileTableRunID(), fieldRuntimeMetadata.getName(),
					profilingRuleEntry.getValue().getDisplayName(), ruleResults));
		}
		return statistics;
	}

	/** Searches the nulls and top values of a field, with any other aggregations of it. */
	static Aggregations searchValues(ProfilingStoreClient client, String fieldName, AggregationBuilder... aggregationBuilders) throws ProfilingException {
		// Size zero returns no hits, only aggregations; extra builders must not reuse the names
		// Null or TopValues.
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().size(0)
				.aggregation(AggregationBuilders.missing(NULL).field(fieldName))
				.aggregation(AggregationBuilders.terms(TOP_VALUES).field(fieldName).size(TOP_VALUES_SIZE));
		for (AggregationBuilder aggregationBuilder : aggregationBuilders) {
			searchSourceBuilder.aggregation(aggregationBuilder);
		}
		return client.search(searchSourceBuilder).getAggregations();
	}

	/**
	 * Needs aggregations from searchValues, since it looks up Null and TopValues by name.
	 */
	static AggregationResults getValueResults(Aggregations aggregations) {
		AggregationResults aggregationResults = new AggregationResults();
		aggregationResults.addResult(NULL, ((Missing) aggregations.get(NULL)).getDocCount());
		aggregationResults.addResult(TOP_VALUES, getBucketCounts(aggregations.get(TOP_VALUES)));
		return aggregationResults;
	}

	/** Value -> count of the values of a field found at least minDocCount times, most frequent first. */
	public static Map<String, Long> searchBucketCounts(ProfilingStoreClient client, String fieldName, int minDocCount, int size) throws ProfilingException {
		// The field name doubles as the aggregation name; minDocCount 2 keeps only values seen at
		// least twice, as duplicate detection uses.
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().size(0).aggregation(
				AggregationBuilders.terms(fieldName).field(fieldName).minDocCount(minDocCount).size(size));
		return getBucketCounts(client.search(searchSourceBuilder).getAggregations().get(fieldName));
	}

	/** Value -> count, most frequent first. */
	static Map<String, Long> getBucketCounts(Terms terms) {
		Map<String, Long> counts = new LinkedHashMap<>();
		// The LinkedHashMap keeps bucket order, which a terms aggregation returns by descending
		// count by default.
		for (Terms.Bucket bucket : terms.getBuckets()) {
			counts.put(bucket.getKeyAsString(), bucket.getDocCount());
		}
		return counts;
	}
}
