/*
 * Indexes profiling-rule results for records taken from a shared queue, then builds and stores
 * statistics for each column. The constructor creates the rule-results index; call takes DataMaps
 * from the queue, runs the rules on each through Profiler.runRules, and indexes one document per
 * record keyed by _profile_row_id. It stops when cancelled or when the count set by stopProfiling
 * is reached. It then finalizes the index and, for each column, combines internal statistics read
 * through dataStoreClient with rule statistics from its own index. cancel and stopProfiling write
 * atomic fields, so they can be called from other threads while call runs.
 */
package com.pb.spectrum.profiling.stage;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.profiling.common.MalformedRecordsExceptionMarker;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.ProfilingRuntimeSettings;
import com.pb.spectrum.profiling.core.ProfilingStoreSchema;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;
import com.pb.spectrum.profiling.stats.StatisticsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@SecuredRunnable
public class ProfilingWorker implements Callable<Map<String, List<Statistics>>> {

	private ProfilingStoreSchema profilingStoreSchema;
	private ProfilingStoreClient profilingStoreClient;
	private AtomicLong totalRecords;
	private AtomicBoolean cancelled;
	private MalformedRecordsExceptionMarker malformedRecordsExceptionMarker;
	private ProfilingRuntimeSettings profilingRuntimeSettings;
	private BlockingQueue<DataMap> dataMapQueue;
	/**
	 * Only read, for each column's internal statistics. Rule results are written to and read from
	 * profilingStoreClient.
	 */
	private ProfilingStoreClient dataStoreClient;
	private StatisticsManager statisticsManager;

	ProfilingWorker(ProfilingStoreSchema profilingStoreSchema, BlockingQueue<DataMap> dataMapQueue, ProfilingStoreClient profilingStoreClient,
					MalformedRecordsExceptionMarker malformedRecordsExceptionMarker, ProfilingStoreClient dataStoreClient,
					StatisticsManager statisticsManager, ProfilingRuntimeSettings profilingRuntimeSettings) throws ProfilingException {
		// Starts as -1, meaning no total is known yet, and cancellation starts off.
		totalRecords = new AtomicLong(-1);
		cancelled = new AtomicBoolean(false);
		this.profilingStoreSchema = profilingStoreSchema;
		this.profilingStoreClient = profilingStoreClient;
		this.malformedRecordsExceptionMarker = malformedRecordsExceptionMarker;
		// Creates the rule-results index from the schema's field list before call writes any
		// document.
		this.profilingStoreClient.createIndex(profilingStoreSchema.getProfilingRulesStoreFieldList());
		this.dataMapQueue = dataMapQueue;
		this.dataStoreClient = dataStoreClient;
		this.statisticsManager = statisticsManager;
		this.profilingRuntimeSettings = profilingRuntimeSettings;
	}

	@Override
	public Map<String, List<Statistics>> call() throws Exception {

		Monitor indexMonitor, queueMonitor;

		if(profilingStoreClient == null) {
			throw new ProfilingException("Profiling Store not initialized");
		}

		// One map is reused for every document and cleared before each record, so no field carries
		// over from the previous row.
		Map<String, Object> profilingDataStoreDataMap = new HashMap<>();
		Map<String, ProfilingRule> profilingRuleMap = profilingStoreSchema.getProfilingRuleMap();

		indexMonitor = MonitorFactory.createMonitor("profilingWorker-indexDocument");
		queueMonitor = MonitorFactory.createMonitor("profilingWorker-queueRead");

		long recordsProcessed = 0;
		// -1 means the total is not known yet; keep reading until stopProfiling sets it
		while(!cancelled.get() && (totalRecords.get() == -1 || recordsProcessed < totalRecords.get())) {
			// Checking for an empty queue before take means the loop does not block while the
			// queue is empty, so it keeps re-checking the cancel flag and the total.
			if(dataMapQueue.isEmpty()) {
				continue;
			}
			queueMonitor.start();
			DataMap dataMap = dataMapQueue.take();
			queueMonitor.stop();
			// Checked after each record is taken: a failure flagged by malformed-record processing
			// makes this worker throw.
			if(malformedRecordsExceptionMarker.isMalformedRecordsException().get()) {
				throw new ProfilingException("Exception in processing malformed records");
			}

			profilingDataStoreDataMap.clear();
			// Only the row id is copied from the input record; runRules adds the rule outputs to
			// the same map.
			profilingDataStoreDataMap.put("_profile_row_id", dataMap.get("_profile_row_id"));

				Profiler.runRules(profilingRuleMap, dataMap, profilingDataStoreDataMap, profilingStoreSchema);
				indexMonitor.start();
				profilingStoreClient.indexDocument(profilingDataStoreDataMap);
				indexMonitor.stop();
			// For example, stopProfiling(3) after two records ends the loop once the third is
			// indexed, since 3 < 3 is false.
			recordsProcessed++;
		}
		// Runs after a normal exit or a cancel, so records already indexed are committed and used
		// for statistics. An exception thrown inside the loop skips this step.
		profilingStoreClient.flush();
        profilingStoreClient.close();

        profilingStoreClient.refreshIndex();
        profilingStoreClient.updateReplicas();

		return createStatistics();
	}

	/**
	 * For each column in the schema, internal statistics are always computed, and rule statistics
	 * only when isComplete holds. Each column's list is stored as soon as it is built and also
	 * returned, keyed by column name.
	 */
	private Map<String, List<Statistics>> createStatistics() throws ProfilingException{
		Monitor statsMonitor = MonitorFactory.createMonitor("profilingStage-StatsCreation");
        Map<String, List<Statistics>> columnToStatisticsMap = new HashMap<>();
		for (Map.Entry<String, FieldRuntimeMetadata> fieldRuntimeMetadataEntry : profilingStoreSchema.getProfilingStoreFieldMetadata().entrySet()) {
			statsMonitor.start();
			// A new generator is created for each column from the shared runtime settings.
			ColumnResultsGenerator columnResultsGenerator = new ColumnResultsGenerator(profilingRuntimeSettings);
            List<Statistics> columnSpecificStatisticList = new ArrayList<>(columnResultsGenerator.getInternalStats(dataStoreClient, fieldRuntimeMetadataEntry.getValue(), profilingStoreSchema.getProfilingRuleMap(), profilingRuntimeSettings.isOutliersEnabled()));
            if(isComplete(columnSpecificStatisticList)) {
                columnSpecificStatisticList.addAll(columnResultsGenerator.getRuleStats(profilingStoreClient,fieldRuntimeMetadataEntry.getValue(), profilingStoreSchema.getProfilingRuleMap(),profilingRuntimeSettings.isOutliersEnabled()));
            }
            columnToStatisticsMap.put(fieldRuntimeMetadataEntry.getKey(), columnSpecificStatisticList);
            statsMonitor.stop();
            storeStatistics(columnSpecificStatisticList);
		}
		return columnToStatisticsMap;
	}

    // true when the column has at least one non-null value among the indexed documents
    private boolean isComplete(List<Statistics> columnSpecificStatisticList) {
        // Assumes the first statistic carries a Long Null count. For example, 5 nulls over 5
        // indexed documents gives false and 4 gives true; an empty list gives false.
        return columnSpecificStatisticList.size() > 0
                && ((Long) columnSpecificStatisticList.get(0).getAggregationResults().getResult("Null"))
                       < profilingStoreClient.getIndexedDocumentCount();
    }

    /**
     * Hands the list to the statistics manager and times the call.
     */
    void storeStatistics(List<Statistics> statistics) throws ProfilingException {
		Monitor statsStoreMonitor = MonitorFactory.createMonitor("profilingStage-StatsStorage");
		statsStoreMonitor.start();
		statisticsManager.storeStats(statistics);
		statsStoreMonitor.stop();
	}

	/**
	 * Sets the loop's upper bound. A value already reached ends call at its next check; 0 ends it
	 * at once.
	 */
	public void stopProfiling(long totalRecords) {
		this.totalRecords.set(totalRecords);
	}

	public BlockingQueue<DataMap> getDataMapQueue() {
		return dataMapQueue;
	}

	/**
	 * call sees the flag at its next loop check, then still flushes the index and builds
	 * statistics for the records it has indexed.
	 */
	public void cancel() {
		cancelled.set(true);
		
	}

}
