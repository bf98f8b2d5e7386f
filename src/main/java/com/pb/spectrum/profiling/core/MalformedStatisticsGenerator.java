/*
 * Builds the run's single malformed-records statistic. Total is the client's indexed-document
 * count and Groups the bucket counts of the group field, read through ColumnResultsGenerator.
 * createIndex turns refresh off, so the group search sees documents only after refreshIndex or
 * updateReplicas has run on the index.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.stats.AggregationResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;

import java.util.Collections;
import java.util.List;

/** The statistics of a run's malformed records: how many, and how many per group. */
public class MalformedStatisticsGenerator {
	private static final String MALFORMED_RECORDS = "MalformedRecords";
	/**
	 * Upper bound passed with the group field to ColumnResultsGenerator.searchBucketCounts.
	 */
	private static final int MAX_GROUPS = 1000;

	private final ProfilingStoreClient profilingStoreClient;
	private final ESFieldSchema groupField;
	private final String runId;

	public MalformedStatisticsGenerator(ProfilingStoreClient profilingStoreClient, ESFieldSchema groupField, String runId) {
		this.profilingStoreClient = profilingStoreClient;
		this.groupField = groupField;
		this.runId = runId;
	}

	public List<Statistics> createStats() throws ProfilingException {
		AggregationResults aggregationResults = new AggregationResults();
		// Taken from the client's counter, so it counts documents queued even when a bulk later
		// failed; e.g. three malformed lines give Total 3.
		aggregationResults.addResult("Total", profilingStoreClient.getIndexedDocumentCount());
		aggregationResults.addResult("Groups", ColumnResultsGenerator.searchBucketCounts(profilingStoreClient, groupField.getFieldName(), 1, MAX_GROUPS));
		// Entity and aggregator type are both MalformedRecords, so readStatistics lists this
		// statistic under that name.
		return Collections.singletonList(new Statistics(runId, MALFORMED_RECORDS, MALFORMED_RECORDS, aggregationResults));
	}
}
