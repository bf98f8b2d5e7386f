/*
 * Extends the profiler so a run also indexes malformed records that arrive on a second input port.
 * The constructor creates a per-run prof_malformedrecords index from a static schema and sets up a
 * MalformedRecordsWorker that reads that port. profile runs the worker on its own thread alongside
 * the normal profiling, then waits for its record count, finalizes the index and stores
 * malformed-record statistics. stop and cancel extend the superclass versions so they also reach
 * the worker and its thread.
 */
package com.pb.spectrum.profiling.stage;

import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.profiling.common.MalformedRecordsExceptionMarker;
import com.pb.spectrum.profiling.common.ProfilingConstants;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESDataType;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.MalformedRecordsWorker;
import com.pb.spectrum.profiling.core.MalformedStatisticsGenerator;
import com.pb.spectrum.profiling.core.ProfilingRuntimeSettings;
import com.pb.spectrum.profiling.stats.StatisticsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class ProfilerWithMalformed extends Profiler {

	/**
	 * A single thread dedicated to malformedRecordsWorker; cancel shuts it down.
	 */
	private ExecutorService executorService;

	private MalformedRecordsWorker malformedRecordsWorker;

	private ProfilingStoreClient profilingStoreClient;

	/**
	 * The number of malformed records the worker reports. It stays 0 until profile receives the
	 * future's result, and createStatistics reads it.
	 */
	private long totalRecordsCount = 0;

	/**
	 * Built once when the class loads and shared by every instance; each constructor creates its
	 * run's index from it.
	 */
	private static List<ESFieldSchema> esFieldSchemaList;

	private static ESFieldSchema malformedGroupSchema;

	static {
		esFieldSchemaList = new ArrayList<>();
		// Adds one indexed field per entry of the malformed-record map, named by the key, with the
		// value converted to a store type.
		for(Map.Entry<String, String> malformedSchemaField : ProfilingConstants.PROF_MALFORMED_RECORDS_MAP.entrySet()){
			ESFieldSchema esFieldSchema = new ESFieldSchema(malformedSchemaField.getKey(), ESDataType.getESType(malformedSchemaField.getValue()), false, true, null, null);
			esFieldSchemaList.add(esFieldSchema);
		}

		// The Group field is also kept on its own so MalformedStatisticsGenerator can be handed it
		// directly.
		malformedGroupSchema = new ESFieldSchema("Group", ESDataType.getESType("String"), false, true, null, null);
		esFieldSchemaList.add(malformedGroupSchema);
	}

	ProfilerWithMalformed(ProfilingRuntimeSettings profilingRuntimeSettings, InputPort inputPort, OutputPort outputPort, DataMapFactory dataMapFactory,
						  ProfilingDataStoreClientFactory profilingDataStoreClientFactory, StatisticsManager statisticsManager, MalformedRecordsExceptionMarker malformedRecordsExceptionMarker,
						  InputPort malformedInputPort, ProductServiceManager productServiceManager) throws ProfilingException {
		super(profilingRuntimeSettings, inputPort, outputPort, dataMapFactory, profilingDataStoreClientFactory, statisticsManager, malformedRecordsExceptionMarker, productServiceManager);

		executorService = Executors.newSingleThreadExecutor();

		IndexConfiguration indexConfiguration = ProfilingUtil.getIndexConfiguration(profilingRuntimeSettings.getProfileTableRunID(), "prof_malformedrecords");
		profilingStoreClient = profilingDataStoreClientFactory.createESClient(indexConfiguration);
		// The index exists before profile submits the worker, so the worker can write to it at
		// once.
		profilingStoreClient.createIndex(esFieldSchemaList);

		malformedRecordsWorker = new MalformedRecordsWorker(malformedInputPort, profilingStoreClient, malformedRecordsExceptionMarker);
	}

	@Override
	void profile() throws ExecutionException, InterruptedException, ProfilingException {

		// The worker is submitted before super.profile, so malformed records are read while the
		// main input is profiled. future.get then blocks until the worker returns, and any failure
		// of the worker surfaces as ExecutionException.
		Future<Long> future = executorService.submit(malformedRecordsWorker);
		super.profile();

		totalRecordsCount = future.get();
		profilingStoreClient.updateIndexedDocCount(totalRecordsCount);

		// Flush comes before close so buffered documents are written; refresh and the replica
		// update follow close, the same order ProfilingWorker uses.
		profilingStoreClient.flush();
		profilingStoreClient.close();

		profilingStoreClient.refreshIndex();
		profilingStoreClient.updateReplicas();

		createStatistics();

	}

	private void createStatistics() throws ProfilingException {
		List<Statistics> statistics = new ArrayList<>();
		// With no malformed records no generator runs, and an empty list is still passed to
		// storeStatistics.
		if(totalRecordsCount > 0) {
			MalformedStatisticsGenerator malformedStatisticsGenerator = new MalformedStatisticsGenerator(profilingStoreClient, malformedGroupSchema, profilingRuntimeSettings.getProfileTableRunID());
			statistics.addAll(malformedStatisticsGenerator.createStats());
		}
		storeStatistics(statistics);
	}

	@Override
	public void stop() {
		// Besides the superclass stop, the worker is told to stop through stopProfiling.
		super.stop();
		malformedRecordsWorker.stopProfiling();
	}

	@Override
	public void cancel() {
		super.cancel();
		// Ends the malformed worker's thread, which the run no longer needs.
		executorService.shutdownNow();
	}
}
