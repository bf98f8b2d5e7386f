/*
 * Runs one profiling pass of a dataflow as a stage. execute reads the run ID and JSON-encoded
 * options from the stage context and builds ProfilingRuntimeSettings: the rule options, the
 * deployed rule metadata, the columns split into jobs, the batch settings and the outlier flag. It
 * then picks a plain Profiler or, when a second input port is present, ProfilerWithMalformed, and
 * runs profile. Every collaborator arrives through a setter and is used without a null check, so
 * all of them must be wired before execute runs.
 */
package com.pb.spectrum.profiling.stage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.MapObjectRuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.Mapping;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.ServiceConfiguration;
import com.pb.spectrum.profiling.common.MalformedRecordsExceptionMarker;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.elastic.ProfileRunConcurrentSettings;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.common.deployable.RulesDeploymentManager;
import com.pb.spectrum.profiling.core.ProfilingRuntimeSettings;
import com.pb.spectrum.profiling.runtime.ProfileRunConfigurationProvider;
import com.pb.spectrum.profiling.stats.StatisticsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Allowing dynamic input ports is what lets the optional second input, the malformed-records port,
 * be present or absent.
 */
@DataflowStage(name="Profiler", isService=false, isPalette=false, allowDynamicInputPorts=true, isPassthrough = false)
public class ProfilerStage implements Stage {
	/**
	 * No constructor sets these fields; only the setters below fill them.
	 */
	private ProfilingDataStoreClientFactory profilingDataStoreClientFactory;
	private RulesDeploymentManager rulesDeploymentManager;
	private StatisticsManager statisticsManager;
	private ProfileRunConcurrentSettings profileRunConcurrentSettings;
	private DataMapFactory dataMapFactory;
	private ProfileRunConfigurationProvider profileRunConfigurationProvider;
	private ProductServiceManager productServiceManager;

	public void setProfileRunConcurrentSettings(
			ProfileRunConcurrentSettings profileRunConcurrentSettings) {
		this.profileRunConcurrentSettings = profileRunConcurrentSettings;
	}

	public void setStatisticsManager(StatisticsManager statisticsManager) {
		this.statisticsManager = statisticsManager;
	}

	public void setRulesDeploymentManager(
			RulesDeploymentManager rulesDeploymentManager) {
		this.rulesDeploymentManager = rulesDeploymentManager;
	}

	public void setProfilingDataStoreClientFactory(
			ProfilingDataStoreClientFactory profilingDataStoreClientFactory) {
		this.profilingDataStoreClientFactory = profilingDataStoreClientFactory;
	}

	public void setProfileRunConfigurationProvider(
			ProfileRunConfigurationProvider profileRunConfigurationProvider) {
		this.profileRunConfigurationProvider = profileRunConfigurationProvider;
	}

	public void setProductServiceManager(
			ProductServiceManager productServiceManager) {
		this.productServiceManager = productServiceManager;
	}

	private Log log = LogFactory.getLog(getClass());

    @Override
    public void execute(StageContext stageContext) throws StageException {
		// A raw map of stage options; the values read here are profile_table_run_id,
		// profile_rules, internal_fields and threads_per_job.
		Map dataFlowOptions = stageContext.getOptions();
        final InputPort inputPort = stageContext.getInputPort(0);
        final InputPort malformedInputPort = stageContext.getInputPort(1);
        final OutputPort outputPort = stageContext.getOutputPort("output_port");

		String profileTableRunID = (String) dataFlowOptions.get("profile_table_run_id");
		log.debug("Profiler Run ID:" + profileTableRunID);

		// One marker is created per run. ProfilerWithMalformed passes it both to its superclass
		// and to its MalformedRecordsWorker, and ProfilingWorker throws once it is set.
		MalformedRecordsExceptionMarker malformedRecordsExceptionMarker = new MalformedRecordsExceptionMarker();

		Profiler profiler = null;
		try {

			// Without a malformed-records port the plain Profiler runs. Otherwise the subclass
			// also drains that port into its own index.
			if(null==malformedInputPort)
				profiler = new Profiler(createProfileRuntimeSettings(profileTableRunID, dataFlowOptions), inputPort, outputPort,
						dataMapFactory, profilingDataStoreClientFactory, statisticsManager, malformedRecordsExceptionMarker, productServiceManager);
			else
				profiler = new ProfilerWithMalformed(createProfileRuntimeSettings(profileTableRunID, dataFlowOptions), inputPort, outputPort,
						dataMapFactory, profilingDataStoreClientFactory, statisticsManager, malformedRecordsExceptionMarker, malformedInputPort, productServiceManager);

			// Times the whole profile call, indexing and statistics included.
			Monitor indexMonitor = MonitorFactory.createMonitor("profilingStage-profileAndIndexDocument");
			indexMonitor.start();
			profiler.profile();
			indexMonitor.stop();
        } catch(Exception e) {
        	// Both the log entry and the StageException carry the caught exception.
        	log.error(String.format("Error occurred in profiling stage for profile run id : %s. Reason:%s", profileTableRunID, e.getMessage()), e);
        	// Every failure, including IOException from JSON parsing in
        	// createProfileRuntimeSettings, leaves the stage as a StageException.
        	throw new StageException(e);
        }finally{
			// profiler is still null if settings creation or the constructor threw. cancel
			// otherwise runs after both success and failure, and in ProfilerWithMalformed it also
			// shuts down the malformed worker's thread.
			if(profiler != null) {
				profiler.cancel();
			}
		}
	}

	/**
	 * Builds settings from the options: rule name to option-name-to-value from profile_rules,
	 * deployed metadata per rule, and a job-to-columns partition of all profiled columns.
	 */
	private ProfilingRuntimeSettings createProfileRuntimeSettings(String profileTableRunID, Map dataFlowOptions) throws IOException {
		ProfilingRuntimeSettings profilingRuntimeSettings = new ProfilingRuntimeSettings();
		Map<String, Map<String, RuleOptionValue>> rulesNameToOptionsMap = getRulesInfo(dataFlowOptions.get("profile_rules"));
		Map<String, DeployedRulesMetadata> deployedRulesInfoMap = new HashMap<>();

		for (Map.Entry<String, Map<String, RuleOptionValue>> ruleNameToOption : rulesNameToOptionsMap.entrySet()) {
			DeployedRulesMetadata deployedRuleInfo = rulesDeploymentManager.getDeployedRuleInfo(ruleNameToOption.getKey());
			// Rules with no deployed info are left out of the metadata map but stay in the rule
			// options set below.
			if(deployedRuleInfo != null) {
				deployedRulesInfoMap.put(ruleNameToOption.getKey(), deployedRuleInfo);
			}
		}
		// Going through String.valueOf accepts the option as either a number or a string. A
		// missing option becomes "null" and parseInt throws NumberFormatException.
		int threadsPerJob = Integer.parseInt(String.valueOf(dataFlowOptions.get("threads_per_job")));

		List<Field> columns = getInternalFields(dataFlowOptions.get("internal_fields"));
		// Service output columns are appended only when a Prof_Spectrum_Service rule is
		// configured; for a null map getServiceFields returns an empty list.
		columns.addAll(getServiceFields(rulesNameToOptionsMap.get("Prof_Spectrum_Service")));
		Map<String, List<Field>> jobIdToColumns = profileRunConfigurationProvider.partitionColumns(profileTableRunID, columns, threadsPerJob);
		profilingRuntimeSettings.setJobIdToColumns(jobIdToColumns);
		profilingRuntimeSettings.setProfileTableRunID(profileTableRunID);
		profilingRuntimeSettings.setRulesMetadataMap(deployedRulesInfoMap);
		profilingRuntimeSettings.setRuleOptions(rulesNameToOptionsMap);
		profilingRuntimeSettings.setBatchSize(profileRunConcurrentSettings.getBatchSize());
		profilingRuntimeSettings.setBulkMemoryInMB(profileRunConcurrentSettings.getBulkMemoryInMB());
		profilingRuntimeSettings.setConcurrentBulkProcessors(profileRunConcurrentSettings.getConcurrentBatchCommits());
		// Outlier analysis is switched on by the mere presence of the Prof_Outlier_Analysis key,
		// whatever its options hold.
		profilingRuntimeSettings.enableDisableOutliers(null != rulesNameToOptionsMap.get("Prof_Outlier_Analysis"));
		return profilingRuntimeSettings;
	}

	/**
	 * Turns the service rule's configuration into extra columns. For each mapping it adds every
	 * selected output field, then one errors column. For example, service S with selected output
	 * a.b of type string yields S~a_b, then S~Errors.
	 */
	private List<Field> getServiceFields(Map<String, RuleOptionValue> map) {
		List<Field> fieldList = new ArrayList<Field>();
		if(map != null){
			RuleOptionValue selectedMapobjectValue = map.get("ruleconfiguration");
			// The instanceof test alone already excludes null. Any other kind of option value
			// yields no service columns.
			if(null!=selectedMapobjectValue && (selectedMapobjectValue instanceof MapObjectRuleOptionValue)){
				Map<String, List<ServiceConfiguration>> config = ((MapObjectRuleOptionValue)selectedMapobjectValue).getValue();
				List<ServiceConfiguration> serviceconfigList = config.get("serviceconfiguration");
				for (ServiceConfiguration serviceConfiguration : serviceconfigList) {

					List<Mapping> mappinglist = serviceConfiguration.getMapping();
					for (Mapping mapping : mappinglist) {

						// Unselected outputs are dropped. A mapping with none selected still gets
						// its errors column.
						List<com.pb.spectrum.productsdk.profiling.rule.iometadata.Field> outputfields = mapping.getServiceoutputfields().stream().filter(serviceField -> serviceField.isSelected()).collect(Collectors.toList());
						for (com.pb.spectrum.productsdk.profiling.rule.iometadata.Field field : outputfields) {
							Field fld = new Field();
							// Dots in output names become underscores, so a.b.c is stored as
							// S~a_b_c.
							fld.setName(mapping.getServicename() + "~" + field.getName().replace(".", "_"));
							fld.setType(field.getType());
							fieldList.add(fld);
						}
						//adding errors column
						Field fld = new Field();
						// One errors column is added per mapping, named by its service, as
						// RuleWorker names the errors it writes.
						fld.setName(mapping.getServicename() + "~Errors" );
						fld.setType("string");
						fieldList.add(fld);
					}
				}
			}
		}
		return fieldList;
	}

	/**
	 * Reads the internal_fields option as a JSON array of Field. The option must be a String; a
	 * null option returns null.
	 */
	private List<Field> getInternalFields(Object inputSchema) throws IOException {
		if (inputSchema != null) {
			TypeReference<List<Field>> type = new TypeReference<List<Field>>() {
			};
			return new ObjectMapper().readValue((String) inputSchema, type);
		}
		return null;
	}

	/**
	 * Reads the profile_rules option as a JSON object: rule name, then option name, then
	 * RuleOptionValue. A null option returns null.
	 */
	private Map<String, Map<String, RuleOptionValue>> getRulesInfo(Object rules) throws IOException {
		if(rules != null) {
			TypeReference<Map<String, Map<String, RuleOptionValue>>> type = new TypeReference<Map<String, Map<String, RuleOptionValue>>>() {};
			return new ObjectMapper().readValue((String) rules, type);
		}
		return null;
	}

    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }

}
