/*
 * Profiler runs one profiling pass over the records on the stage input port. The constructor
 * builds a table-level rules schema over every column and a shared store client whose index is
 * named by the run id. profile() creates a ProfilingWorker for each job id, each with its own
 * client, schema and bounded queue. It submits the workers to a pool and creates the shared index
 * from the union of their fields. processData then reads records in micro-batches handed to
 * RuleWorker tasks on a second bounded pool, counts the records, finishes the shared client's
 * writes and stops the workers with the total. Last, the worker futures yield per-column
 * statistics, which are merged with table-level and virtual-column statistics and stored.
 */
package com.pb.spectrum.profiling.stage;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleProcessingException;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.MapObjectRuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutput;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.ServiceConfiguration;
import com.pb.spectrum.profiling.common.MalformedRecordsExceptionMarker;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;
import com.pb.spectrum.profiling.common.results.ExtendedAggregatorType;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.ProfilingRuntimeSettings;
import com.pb.spectrum.profiling.core.ProfilingStoreSchema;
import com.pb.spectrum.profiling.core.ProfilingStoreSchemaGenerator;
import com.pb.spectrum.profiling.core.ProfilingStoreSchemaGeneratorImpl;
import com.pb.spectrum.profiling.core.ProfilingTableStoreSchema;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.table.TableAggregatorMetadata;
import com.pb.spectrum.profiling.core.metadata.table.TableRuntimeMetadata;
import com.pb.spectrum.profiling.core.results.TableResultsGenerator;
import com.pb.spectrum.profiling.core.results.VirtualColumnResultGenerator;
import com.pb.spectrum.profiling.stats.StatisticsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.concurrent.DelegatingSecurityContextExecutorService;

public class Profiler {

    /**
     * Records gathered before one RuleWorker task is submitted; the remainder forms a last,
     * smaller batch, e.g. 2,500 records give tasks of 1000, 1000 and 500.
     */
    private static final int MICROBATCH_SIZE = 1000;
    /**
     * Runs the ProfilingWorker tasks; created in the constructor and shut down at the end of
     * profile.
     */
    private ExecutorService executorService;
    /**
     * Keyed by job id and filled in profile before processData starts; the same map is passed to
     * every RuleWorker and walked by stop and cancel.
     */
    private Map<String, ProfilingWorker> profilingWorkers;
    ProfilingRuntimeSettings profilingRuntimeSettings;
    private ProfilingDataStoreClientFactory profilingDataStoreClientFactory;
    private InputPort inputPort;
    private OutputPort outputPort;
    private MalformedRecordsExceptionMarker malformedRecordsExceptionMarker;
    private StatisticsManager statisticsManager;
    private DataMapFactory dataMapFactory;
    /**
     * Client for the run-id index, shared by every worker and RuleWorker; profile creates its
     * index, processData flushes it, and createTableStats reads from it.
     */
    private ProfilingStoreClient dataStoreClient;
    private ProfilingStoreSchemaGenerator profilingStoreSchemaGenerator;
    private ProfilingTableStoreSchema profilingTableStoreSchema;
    private Log log = LogFactory.getLog(this.getClass());
    /**
     * Sum of the counts returned by the RuleWorker futures; it stays 0 until countRecords has
     * waited on all of them, and stop passes it to each worker.
     */
    private long totalRecords = 0;
    private ProductServiceManager productServiceManager;

    /**
     * Instantiates a new data profiler.
     *
     * @param profilingRuntimeSettings the profiling runtime settings
     * @param inputPort the profiling stage input port
     * @param outputPort the profiling stage output port
     * @param dataMapFactory the data map factory
     * @param profilingDataStoreClientFactory the profiling data store client factory
     * @param statisticsManager the statistics manager
     * @param malformedRecordsExceptionMarker the malformed records exception marker
     * @param productServiceManager the product service manager
     * @throws ProfilingException the profiling exception
     */
    public Profiler(ProfilingRuntimeSettings profilingRuntimeSettings, InputPort inputPort, OutputPort outputPort,
            DataMapFactory dataMapFactory, ProfilingDataStoreClientFactory profilingDataStoreClientFactory,
            StatisticsManager statisticsManager, MalformedRecordsExceptionMarker malformedRecordsExceptionMarker,
            ProductServiceManager productServiceManager) throws ProfilingException {

        this.profilingRuntimeSettings = profilingRuntimeSettings;
        this.profilingDataStoreClientFactory = profilingDataStoreClientFactory;
        this.statisticsManager = statisticsManager;
        this.inputPort = inputPort;
        this.outputPort = outputPort;
        this.dataMapFactory = dataMapFactory;
        this.productServiceManager = productServiceManager;
        this.profilingWorkers = new HashMap<>();
        this.malformedRecordsExceptionMarker = malformedRecordsExceptionMarker;

        // One worker per job id
        int poolSize = profilingRuntimeSettings.getJobIdToColumns().size();

        // The pool's parallelism equals the number of job ids; with no job ids this is 0 and
        // newWorkStealingPool throws IllegalArgumentException.
        this.executorService = Executors.newWorkStealingPool(poolSize);
        // Columns of all job ids are flattened into one list so the table-level rules schema
        // covers every profiled column.
        List<Field> allFields = new ArrayList<>();
        profilingRuntimeSettings.getJobIdToColumns().values().forEach(allFields::addAll);

        this.profilingStoreSchemaGenerator = new ProfilingStoreSchemaGeneratorImpl();
        this.profilingTableStoreSchema = profilingStoreSchemaGenerator
                .generateTableLevelRulesSchema(profilingRuntimeSettings, allFields);

        // The shared client's index is keyed by the run id, while the worker clients built in
        // profile are keyed by job id; both take batch size, bulk memory and concurrent commits
        // from the same settings.
        IndexConfiguration indexConfiguration = ProfilingUtil
                .getDefaultIndexConfiguration(profilingRuntimeSettings.getProfileTableRunID());
        indexConfiguration.setBatchSize(profilingRuntimeSettings.getBatchSize());
        indexConfiguration.setBulkMemoryInMB(profilingRuntimeSettings.getBulkMemoryInMB());
        indexConfiguration.setConcurrentBatchCommit(profilingRuntimeSettings.getConcurrentBulkProcessors());
        this.dataStoreClient = profilingDataStoreClientFactory.createESClient(indexConfiguration);
    }

    /**
     * Runs the profiling rules on the data read from the input port. Rules are executed and the output is sent to the
     * output port.
     *
     * @throws ProfilingException the profiling exception
     * @throws InterruptedException the interrupted exception
     * @throws ExecutionException the execution exception
     */
    void profile() throws ProfilingException, InterruptedException, ExecutionException {

        Map<String, List<Field>> jobIdToColumns = profilingRuntimeSettings.getJobIdToColumns();
        List<Future<Map<String, List<Statistics>>>> futureList = new ArrayList<>();
        // Starts from the table-level rule fields; the HashSet keeps one copy of fields that
        // ESFieldSchema's equals treats as the same when several schemas contribute them.
        Set<ESFieldSchema> dataStoreFields = new HashSet<>(profilingTableStoreSchema.getProfilingRulesStoreFieldList());

        for (Map.Entry<String, List<Field>> jobIdToColumnsEntry : jobIdToColumns.entrySet()) {
            IndexConfiguration indexConfiguration = ProfilingUtil
                    .getDefaultIndexConfiguration(jobIdToColumnsEntry.getKey());
            indexConfiguration.setBatchSize(profilingRuntimeSettings.getBatchSize());
            indexConfiguration.setBulkMemoryInMB(profilingRuntimeSettings.getBulkMemoryInMB());
            indexConfiguration.setConcurrentBatchCommit(profilingRuntimeSettings.getConcurrentBulkProcessors());

            // Each worker gets its own client for the index of its job id, in addition to the
            // shared dataStoreClient.
            ProfilingStoreClient profilingStoreClientForWorker = profilingDataStoreClientFactory
                    .createESClient(indexConfiguration);

            //Generate the schema for the worker
            ProfilingStoreSchema profilingStoreSchema = profilingStoreSchemaGenerator
                    .generateSchema(profilingRuntimeSettings, jobIdToColumnsEntry.getValue());

            // Worker fields are also added to the shared index's field list, so that index holds
            // the columns of all workers.
            dataStoreFields.addAll(profilingStoreSchema.getProfilingDataStoreFieldList());

            // Create one queue for each worker
            BlockingQueue<DataMap> dataMapQueue = new LinkedBlockingQueue<>(10_000);
            // The queue holds at most 10,000 records, so a producer that uses put waits whenever
            // the worker falls that far behind.
            ProfilingWorker profilingWorker = new ProfilingWorker(profilingStoreSchema, dataMapQueue,
                    profilingStoreClientForWorker, malformedRecordsExceptionMarker, dataStoreClient, statisticsManager,
                    profilingRuntimeSettings);

            // Registered before processData runs, so the map each RuleWorker receives already
            // holds every worker; keys come from map entries and cannot repeat.
            profilingWorkers.put(jobIdToColumnsEntry.getKey(), profilingWorker);

            log.debug("Submitted: Profiling worker: " + profilingStoreClientForWorker.getIndexName()
                    + " for columns : " + jobIdToColumnsEntry.getValue().stream().map(field -> field.getName())
                            .collect(Collectors.toList()));

            //Execute the worker
            Future<Map<String, List<Statistics>>> future = executorService.submit(profilingWorker);
            // Workers start as soon as they are submitted, before the shared index exists or any
            // record is read; their futures are read in createStatistics after processData
            // returns.
            futureList.add(future);
        }//End of profiling worker creation

        // The row id field joins the rule and column fields of the shared index.
        dataStoreFields.add(profilingStoreSchemaGenerator.generateRowIDField());
        //Create the index using the fields
        dataStoreClient.createIndex(new ArrayList<>(dataStoreFields));

        try {

            // processData returns only after every batch is counted and the workers are stopped
            // with the final total; only then does createStatistics wait on the worker futures.
            processData();
            // Create statistics from different profiling worker
            createStatistics(futureList);
            // The finally block shuts the same pool down again; shutdown on a pool that is already
            // shut down has no further effect.
            shutdownExecutor(executorService);

        } catch (Exception e) {
            // Every failure, interruption included, is rethrown as a ProfilingException that keeps
            // only the message.
            throw new ProfilingException(e.getMessage());
        } finally {
            // Ensure execution pool gets shut down
            shutdownExecutor(executorService);
        }
    }

    /**
     * Reads the input port until it is exhausted, runs rules on batches in parallel, sums the
     * processed counts, then finishes the shared client's writes and stops the workers.
     */
    private void processData() throws ProfilingException {
        DataMap dataRecord;
        List<DataMap> datamapList = new ArrayList<>();
        List<Future<Long>> ruleWorkerFutureList = new ArrayList<>();

        Monitor servicesMonitor = MonitorFactory
                .createMonitor("servicesMonitor");

        // Core and maximum size are both this count, so the rule pool has one fixed thread per job
        // id.
        int poolSize = profilingRuntimeSettings.getJobIdToColumns().size();

        // A null result here means no service configuration, and that null is passed to each
        // RuleWorker.
        List<ServiceConfiguration> serviceConfigurationList = this
                .getServiceConfiguration(profilingRuntimeSettings.getRuleOptions()
                        .get("Prof_Spectrum_Service"));

        // When all threads are busy and 200 tasks are waiting, CallerRunsPolicy runs the
        // RuleWorker on the reading thread, which pauses reading input until that batch is done.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                poolSize, poolSize,
                0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(200),
                new ThreadPoolExecutor.CallerRunsPolicy());

        // The wrapper carries the submitting thread's Spring Security context into each
        // RuleWorker.
        DelegatingSecurityContextExecutorService
                ruleExecutorService = new DelegatingSecurityContextExecutorService(threadPoolExecutor);
        servicesMonitor.start();

        try {
            // The loop goes on after read returns null while records remain buffered; tracing
            // 2,500 records, the null read submits the last 500, clears the list, and one more
            // null read with an empty list ends the loop. Empty input submits no task.
            while (null != (dataRecord = inputPort.read()) || datamapList.size() > 0) {
                // Don't add null records
                if (null != dataRecord) {
                    datamapList.add(dataRecord);
                }

                //Process the batches of 1000 records and the last batch below 1000
                if (datamapList.size() == MICROBATCH_SIZE || null == dataRecord) {
                    // A copy is needed because datamapList is cleared and reused right after
                    // submission while the task may still be reading its batch.
                    List<DataMap> batchDatamapList = new ArrayList<>();
                    batchDatamapList.addAll(datamapList);
                    Future<Long> count = ruleExecutorService.submit(
                            new RuleWorker(batchDatamapList, dataMapFactory, profilingWorkers, profilingTableStoreSchema,
                                    profilingRuntimeSettings, dataStoreClient, outputPort, productServiceManager,
                                    serviceConfigurationList));

                    log.debug("active thread " + threadPoolExecutor.getActiveCount());
                    log.debug("completed task count " + threadPoolExecutor.getCompletedTaskCount());
                    log.debug("task count " + threadPoolExecutor.getTaskCount());

                    // One future per batch; its Long value is added to totalRecords by
                    // countRecords.
                    ruleWorkerFutureList.add(count);
                    datamapList.clear();
                }
            }

            // Blocks until every RuleWorker finishes, so the shared client is flushed only after
            // all batches; a failed task surfaces here as an ExecutionException and is caught
            // below.
            countRecords(ruleWorkerFutureList);
            servicesMonitor.stop();
            dataStoreClient.flush();
            dataStoreClient.close();
            dataStoreClient.refreshIndex();
            dataStoreClient.updateReplicas();
            // Runs last so every worker receives the final totalRecords.
            this.stop();

        } catch (Exception e) {
            log.error("Exception while processing data " + e.getMessage());
            throw new ProfilingException(e.getMessage());
        } finally {
            // The rule pool is shut down on both success and failure, waiting at most 800 ms
            // before shutdownNow.
            shutdownExecutor(ruleExecutorService);
            // Ends the bulk writes of a failed run too; after a normal run this close does nothing.
            dataStoreClient.close();
        }

    }

    /**
     * Returns the "serviceconfiguration" list held under the "ruleconfiguration" option; null when
     * the option map is missing, the entry is missing, or it is not a MapObjectRuleOptionValue.
     * The cast of getValue is unchecked.
     */
    @SuppressWarnings("unchecked")
    private List<ServiceConfiguration> getServiceConfiguration(Map<String, RuleOptionValue> map) {

        if (map != null) {
            RuleOptionValue selectedMapobjectValue = map.get("ruleconfiguration");

            if (null != selectedMapobjectValue && selectedMapobjectValue instanceof MapObjectRuleOptionValue) {

                Map<String, List<ServiceConfiguration>> config = ((MapObjectRuleOptionValue) selectedMapobjectValue)
                        .getValue();

                return config.get("serviceconfiguration");

            }
        }
        return null;

    }

    /**
     * Stops accepting tasks and waits up to 800 ms; if tasks are still running or the wait is
     * interrupted, shutdownNow interrupts them. A null executor is ignored.
     */
    private void shutdownExecutor(ExecutorService executorService) {
        // Ensure execution pool gets shut down
        if (executorService != null) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
            }
        }
    }

    /**
     * Waits on each batch future in submission order and adds its count to totalRecords rather
     * than resetting it; a failed batch throws ExecutionException.
     */
    private void countRecords(List<Future<Long>> list) throws InterruptedException, ExecutionException {
        for (Future<Long> future : list) {
            totalRecords += future.get();
        }
    }

    /**
     * Run all the profiling rules on a data record.
     *
     * @param profilingRuleMap Map containing the profiling rule name and rule implementation.
     * @param dataMap Map containing the input data.
     * @param profilingDataStoreDataMap Map containing the data for profiling data store. The profiling rule can add
     * the required rule data to this map.
     * @throws ProfilingException the profiling exception
     */
    public static void runRules(Map<String, ProfilingRule> profilingRuleMap, DataMap dataMap,
            Map<String, Object> profilingDataStoreDataMap, ProfilingStoreSchema profilingStoreSchema)
            throws ProfilingException {
        Monitor ruleMonitor = MonitorFactory.createMonitor("profilingWorker-profileDocument");
        ruleMonitor.start();
        // Started and stopped around each rule's output mapping, so it accumulates time across all
        // rules in this call.
        Monitor ruleOPCreation = MonitorFactory.createMonitor("profilingWorker-ruleOPCreation");
        for (Map.Entry<String, ProfilingRule> profilingRuleEntry : profilingRuleMap.entrySet()) {
            if (profilingRuleEntry.getValue().isRunnable()) {
                try {
                    Monitor individualRuleMonitor = MonitorFactory.createMonitor("rule-"+profilingRuleEntry.getValue().getDisplayName());
                    individualRuleMonitor.start();
                    //Process the rule
                    RuleOutput ruleOutput = profilingRuleEntry.getValue().processValue(dataMap);
                    individualRuleMonitor.stop();
                    ruleOPCreation.start();
                    //Populate the output map using rule output
                    Map<String, Map<String, Object>> output = ruleOutput.getOutput();

                    for (Map.Entry<String, Map<String, Object>> outputEntry : output.entrySet()) {
                        for (Map.Entry<String, Object> ruleOPFieldEntry : outputEntry.getValue().entrySet()) {
                            // E.g. output key "k" from rule entry "r" with field "f" resolves
                            // through getRuleESFieldNames to one store field name; if two entries
                            // resolve to the same name, the later put overwrites the earlier
                            // value.
                            String ruleOpField = profilingStoreSchema.getRuleESFieldNames().get(outputEntry.getKey())
                                    .get(profilingRuleEntry.getKey()).get(ruleOPFieldEntry.getKey());
                            profilingDataStoreDataMap.put(ruleOpField, ruleOPFieldEntry.getValue());
                        }
                    }

                    ruleOPCreation.stop();

                } catch (ProfilingRuleProcessingException e) {
                    // Only the cause of a rule processing failure is wrapped; other runtime
                    // exceptions pass through unchanged.
                    throw new ProfilingException(e.getCause());
                }
            }
        }
        ruleMonitor.stop();
    }

    /**
     * Creates the statistics.
     *
     * @param futureList  the future containing the statistics
     * @throws ExecutionException  the execution exception
     * @throws InterruptedException  the interrupted exception
     * @throws ProfilingException  the profiling exception
     */
    @SuppressWarnings("unchecked")
    private void createStatistics(final List<Future<Map<String, List<Statistics>>>> futureList)
            throws ExecutionException, InterruptedException, ProfilingException {

        // Merged with putAll, so if two workers return the same column key, the one later in
        // futureList wins.
        Map<String, List<Statistics>> columnToStatisticsMap = new HashMap<>();

        for (Future<Map<String, List<Statistics>>> future : futureList) {
            // Blocks until that worker finishes; futures are read in submission order.
            Map<String, List<Statistics>> chunkStatisticsMap = future.get();
            log.debug("Completed: Profiling worker for columns: " + chunkStatisticsMap.keySet());
            columnToStatisticsMap.putAll(chunkStatisticsMap);
        }

        createTableStats(columnToStatisticsMap);
    }

    /**
     * Store statistics in database
     *
     * @param statistics the statistics to be stored
     * @throws ProfilingException exception while writing to database
     */
    void storeStatistics(final List<Statistics> statistics) throws ProfilingException {
        // All statistics of the run, table and virtual-column ones included, are stored in this
        // single call.
        statisticsManager.storeStats(statistics);
        log.debug("Statistics created for run id:" + profilingRuntimeSettings.getProfileTableRunID());

    }

    /**
     * Stop profiling.
     */
    public void stop() {
        // Called from processData after countRecords, so each worker gets the full record count.
        for (Map.Entry<String, ProfilingWorker> profilingWorker : profilingWorkers.entrySet()) {
            profilingWorker.getValue().stopProfiling(totalRecords);
        }
    }

    /**
     * Create table statistics.
     */
    @SuppressWarnings("unchecked")
    private void createTableStats(final Map<String, List<Statistics>> columnToStatisticsMap) throws ProfilingException {
        Monitor statsMonitor = MonitorFactory.createMonitor("profiler->createStatistics->createTableStats");
        statsMonitor.start();
        // Process the table level results
        TableResultsGenerator tableResultsGenerator = new TableResultsGenerator();
        // Row-level field that the table aggregators read from the shared index.
        ESFieldSchema esFieldSchema = profilingStoreSchemaGenerator.generateRowLevelField(profilingRuntimeSettings);
        TableRuntimeMetadata tableRuntimeMetadata = new TableRuntimeMetadata();
        tableRuntimeMetadata.setRunID(profilingRuntimeSettings.getProfileTableRunID());
        tableRuntimeMetadata.setColumnStatisticsList(columnToStatisticsMap);
        TableAggregatorMetadata tableAggregatorMetadata = new TableAggregatorMetadata();
        tableAggregatorMetadata.setEsFieldSchema(esFieldSchema);
        // Four aggregators are always requested; the duplicate-records one is added only when the
        // table-level rule map contains the duplicate record analysis rule.
        tableAggregatorMetadata.addAggregatorTypeList(ExtendedAggregatorType.RowLevelNullCountFrequency.toString());
        tableAggregatorMetadata.addAggregatorTypeList(ExtendedAggregatorType.RowLevelCompleteness.toString());
        tableAggregatorMetadata.addAggregatorTypeList(ExtendedAggregatorType.TableLevelOutlier.toString());
        tableAggregatorMetadata.addAggregatorTypeList(ExtendedAggregatorType.TableLevelKeyStatisticsAggregator.toString());
        if(this.profilingTableStoreSchema.getProfilingRuleMap().containsKey("Prof_Duplicate_Record_Analysis")) {
        	tableAggregatorMetadata.addAggregatorTypeList(ExtendedAggregatorType.TableLevelDuplicateRecords.toString());
        }
        
        tableRuntimeMetadata.setTableAggregatorMetadata(tableAggregatorMetadata);

        // Copied into an ArrayList so the virtual-column statistics can be appended below.
        List<Statistics> statistics = new ArrayList<>(tableResultsGenerator.getStats(dataStoreClient, tableRuntimeMetadata));

        // Process the virtual field results
        for (Map.Entry<String, FieldRuntimeMetadata> fieldRuntimeMetadataEntry :
                this.profilingTableStoreSchema.getProfilingStoreVirtualFieldMetadata().entrySet()) {

            // A new generator per virtual field, each reading that field's metadata from the
            // shared client.
            VirtualColumnResultGenerator virtualColumnResultGenerator = new VirtualColumnResultGenerator();
            statistics.addAll(virtualColumnResultGenerator.getStats(dataStoreClient,
                    fieldRuntimeMetadataEntry.getValue()));
        }

        //Stop the monitor
        statsMonitor.stop();

        // Stored after the monitor stops, so storage time is not counted in it.
        storeStatistics(statistics);
    }

    /**
     * Forwards cancel to every registered worker; before profile has run the map is empty and
     * nothing happens. Neither pool is shut down here.
     */
    public void cancel() {
        for (Map.Entry<String, ProfilingWorker> profilingWorker : profilingWorkers.entrySet()) {
            profilingWorker.getValue().cancel();
        }
    }

}
