/*
 * Enriches a batch of records by calling configured product services, then fans each record out to
 * per-job profiling workers and indexes a per-row profiling document. call() first runs
 * executeServices, which writes selected service outputs back into the same input maps, so later
 * column copies and rules can read them. Each record is then split by job columns into queues
 * owned by the shared profilingWorkers. Rule results and a null-or-blank count go into a separate
 * document. The record is indexed and then written to the output port. The returned Long is the
 * number of records processed.
 */
package com.pb.spectrum.profiling.stage;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.api.product.service.ProductServiceException;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.api.product.service.ProductServiceResponse;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.ColumnMapping;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.Mapping;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.ServiceConfiguration;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.core.ProfilingRuntimeSettings;
import com.pb.spectrum.profiling.core.ProfilingTableStoreSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

public class RuleWorker implements Callable<Long> {

	private List<DataMap> dataMapList = null;
	private DataMapFactory dataMapFactory = null;
	private Map<String, ProfilingWorker> profilingWorkers;
	private ProfilingTableStoreSchema profilingTableStoreSchema;
	private ProfilingRuntimeSettings profilingRuntimeSettings;
	private ProfilingStoreClient dataStoreClient;
	private OutputPort outputPort;
	private ProductServiceManager serviceManager = null;
	/**
	 * May be null, in which case executeServices returns the input list without calling any
	 * service.
	 */
	List<ServiceConfiguration> serviceConfigurationList = null;

	public RuleWorker(List<DataMap> dataMapList, DataMapFactory dataMapFactory,
			Map<String, ProfilingWorker> profilingWorkers, ProfilingTableStoreSchema profilingTableStoreSchema,
			ProfilingRuntimeSettings profilingRuntimeSettings, ProfilingStoreClient dataStoreClient,
			OutputPort outputPort,ProductServiceManager serviceManager,List<ServiceConfiguration> serviceConfigurationList) {
		this.dataMapList = dataMapList;
		this.dataMapFactory = dataMapFactory;
		this.profilingWorkers = profilingWorkers;
		this.profilingTableStoreSchema = profilingTableStoreSchema;
		this.profilingRuntimeSettings = profilingRuntimeSettings;
		this.dataStoreClient = dataStoreClient;
		this.outputPort = outputPort;
		this.serviceManager = serviceManager;
		this.serviceConfigurationList = serviceConfigurationList;
	}

	@Override
	public Long call() throws ProfilingException, InterruptedException {
		long recCount = 0;

		// Enrichment must come first so that columns named "service~field" exist when job columns
		// are copied and rules run.
		this.dataMapList = executeServices(dataMapList);

		for (DataMap datamap : this.dataMapList) {

			// Counts null values, plus empty strings in columns typed "string", across every job's
			// columns. A column listed under two jobs is counted twice. Example: a=null, b=""
			// (string), c=5 gives 2.
			int rowLevelNullOrBlankCount = 0;

			Map<String, Object> profilingDataStoreDataMap = new HashMap<String, Object>();

			Object rowId = datamap.get("_profile_row_id");
			profilingDataStoreDataMap.put("_profile_row_id", rowId);

			for (Map.Entry<String, List<Field>> jobIdToColumnsEntry : profilingRuntimeSettings.getJobIdToColumns()
					.entrySet()) {

				// Each job gets its own fresh map carrying the row id, so its worker can tie
				// results back to the source row.
				DataMap jobDataMap = dataMapFactory.create();
				jobDataMap.put("_profile_row_id", rowId);

				for (Field column : jobIdToColumnsEntry.getValue()) {
					String columnName = column.getName();
					String columnType = column.getType();
					Object value = datamap.get(columnName);
					jobDataMap.put(columnName, value);
					if (value == null) {
						++rowLevelNullOrBlankCount;
					} else if ("string".equals(columnType)) {
						if (value.equals("")) {
							++rowLevelNullOrBlankCount;
						}
					}
					profilingDataStoreDataMap.put(columnName, value);
				}

				// A job id with no entry in profilingWorkers makes get return null and throws
				// here.
				profilingWorkers.get(jobIdToColumnsEntry.getKey()).getDataMapQueue().put(jobDataMap);
			}

			// data quality mapping rules calculation
			Profiler.runRules(profilingTableStoreSchema.getProfilingRuleMap(), datamap, profilingDataStoreDataMap, profilingTableStoreSchema);

			// With run id "R1" this gives "R1TableLevelStatsFieldInternalRule_Completeness".
			String tableLevelNullFieldName = profilingRuntimeSettings.getProfileTableRunID()
					+ "TableLevelStatsFieldInternalRule_Completeness";

			profilingDataStoreDataMap.put(tableLevelNullFieldName, rowLevelNullOrBlankCount);

			// The profiling document is indexed before the record is forwarded, so each forwarded
			// record already has its profile stored.
			dataStoreClient.indexDocument(profilingDataStoreDataMap);

			recCount++;
			outputPort.write(datamap);

		}

		return recCount;
	}

	/**
	 * For each mapping with a non-blank service name, builds renamed inputs and invokes the
	 * service. Selected output fields are then copied into the input maps in place, pairing
	 * response and input maps by list position.
	 */
	private List<DataMap> executeServices(List<DataMap> inputDataMapList) {

		String serviceName = "";
		if (serviceConfigurationList != null) {
			for (ServiceConfiguration serviceconfiguration : serviceConfigurationList) {
				List<Mapping> mappingList = serviceconfiguration.getMapping();
				List<Mapping> filteredMappingList = mappingList.stream()
						.filter(servicemap -> (!"".equals(servicemap.getServicename()))).collect(Collectors.toList());

				for (Mapping mapping : filteredMappingList) {

					try {
						// get service name
						serviceName = mapping.getServicename();

						// get input output columns mapping
						List<ColumnMapping> filteredColumnMappingList = mapping.getColumnmapping().stream()
								.filter(colmap -> (!"".equals(colmap.getFileColumnName()))).collect(Collectors.toList());
						List<DataMap> serviceinputmap = getServiceDataMap(filteredColumnMappingList, inputDataMapList);

						ProductServiceResponse serviceResponse = serviceManager.invokeService(serviceName,
								serviceinputmap);
						List<DataMap> dataMapList = serviceResponse.getDataMaps();
						if (dataMapList != null && !dataMapList.isEmpty()) {
							for (int i = 0; i < inputDataMapList.size(); i++) {
								DataMap inputdatamap = inputDataMapList.get(i);
								DataMap fieldValueMap = dataMapList.get(i);
								List<com.pb.spectrum.productsdk.profiling.rule.iometadata.Field> filterServiceOutputFields = mapping
										.getServiceoutputfields().stream()
										.filter(outField -> outField.isSelected())
										.collect(Collectors.toList());

								for (com.pb.spectrum.productsdk.profiling.rule.iometadata.Field outputfield : filterServiceOutputFields) {

									// Service "Geo" with output "addr.city" stores
									// "Geo~addr_city", still reading the value by the dotted name.
									inputdatamap.put(
											mapping.getServicename() + "~"
													+ outputfield.getName().replace(".", "_"),
											fieldValueMap.get(outputfield.getName()));

								}

							}

						}
					} catch (RuntimeException | ProductServiceException exception) {
						// Prefers the wrapped cause's message. It is recorded only on the first
						// record, and the remaining mappings still run.
						Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
						inputDataMapList.get(0).put(serviceName + "~Errors", cause.getMessage());
					}
				}
			}

		}
		return inputDataMapList;
	}

	/**
	 * Returns one new map per input record in the same order, keyed by service column names and
	 * filled from the mapped file columns; this ordering is what the positional pairing in
	 * executeServices relies on.
	 */
	private List<DataMap> getServiceDataMap(List<ColumnMapping> config, List<DataMap> inputdatamapList) {

		List<DataMap> outputdatamapList = new ArrayList<DataMap>();

		for (DataMap dataMap : inputdatamapList) {
			DataMap map = dataMapFactory.create();
			for (ColumnMapping columnMapping : config) {
				map.put(columnMapping.getServiceColumnName(), dataMap.get(columnMapping.getFileColumnName()));
			}
			outputdatamapList.add(map);
		}

		return outputdatamapList;
	}

	
}
