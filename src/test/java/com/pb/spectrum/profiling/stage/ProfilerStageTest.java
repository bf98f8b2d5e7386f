/*
 * Runs the profiling stage end to end against a live Elasticsearch and a data source, then reads
 * back the stored statistics and checks them. Each test writes a small CSV into a temporary
 * folder, and profile executes the stage through the ProfileCsv helpers and loads every stored
 * statistic into a map keyed by entity and aggregator type. Other tests call partitionColumns
 * directly, check that no executor thread outlives a run, that bad settings or a failing port end
 * in StageException, and that the store client reports a rejected document on close.
 */
package com.pb.spectrum.profiling.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.StageException;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESDataType;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.example.ProfileCsv;
import com.pb.spectrum.profiling.runtime.ProfileRunConfigurationProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the stage as the example wires it, against the Elasticsearch on ES_URL. */
public class ProfilerStageTest {
	/**
	 * One factory serves all tests and is closed once after the class.
	 */
	private static final ProfilingDataStoreClientFactory STORE = ProfileCsv.createStoreClientFactory();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProfileCsv context;
	// "entity aggregator" -> results
	private final Map<String, JsonNode> statistics = new HashMap<>();

	@AfterClass
	public static void closeStore() throws IOException {
		STORE.close();
	}

	private Path csv(String... lines) throws IOException {
		Path file = folder.newFile().toPath();
		Files.write(file, Arrays.asList(lines));
		return file;
	}

	private void profile(ProfileCsv profileCsv) throws Exception {
		context = profileCsv;
		DataSource dataSource = ProfileCsv.createDataSource((String) profileCsv.getOptions().get("profile_table_run_id"));
		ProfileCsv.createStage(STORE, dataSource).execute(profileCsv);
		for (String[] statistic : ProfileCsv.readStatistics(dataSource)) {
			String key = statistic[0] + " " + statistic[1];
			// Keys are the entity and aggregator type joined by a space; a second stored row for
			// the same key fails the test.
			assertNull("stored once: " + key, statistics.put(key, new ObjectMapper().readTree(statistic[2])));
		}
	}

	private JsonNode stat(String key) {
		assertNotNull(key, statistics.get(key));
		return statistics.get(key);
	}

	private long indexCount(String runId, String suffix) throws ProfilingException {
		// Throws ProfilingException when the index does not exist, which runsColumnRulesInEachJob
		// relies on for job4.
		return STORE.createESClient(ProfilingUtil.getIndexConfiguration(runId, suffix)).count(QueryBuilders.matchAllQuery());
	}

	@Test
	public void profilesTable() throws Exception {
		// The arguments are the CSV, the run id, threads per job and the rules JSON; {} asks for
		// no rules.
		profile(new ProfileCsv(csv("Name,City,Age:integer", "Ann,Oslo,30", "Bob,,40", "Cy,Oslo,50"), "t_table", "2", "{}"));

		assertEquals(3, context.getOutputRows().size());
		// Bob's blank City counts as null, leaving one distinct value, Oslo, seen twice.
		assertEquals("{\"Null\":1,\"TopValues\":{\"Oslo\":2},\"Distinct\":1}", stat("City ColumnStatistics").toString());
		assertEquals("{\"Null\":0,\"TopValues\":{\"30\":1,\"40\":1,\"50\":1},\"Distinct\":3,\"Minimum\":30.0,\"Maximum\":50.0,\"Average\":40.0}",
				stat("Age ColumnStatistics").toString());
		// Two rows have no blanks, and Bob's row has one.
		assertEquals("{\"0\":2,\"1\":1}", stat("Table RowLevelNullCountFrequency").toString());
		assertEquals(2, stat("Table RowLevelCompleteness").get("CompleteRows").asLong());
		// Name and Age have three distinct values in three rows with no nulls; City fails on its
		// blank.
		assertEquals(new HashSet<>(Arrays.asList("Name", "Age")),
				new HashSet<>(new ObjectMapper().convertValue(stat("Table TableLevelKeyStatisticsAggregator").get("KeyCandidates"), List.class)));
		// no rule asked for: no outliers, duplicates or malformed records
		assertEquals("{\"TotalOutliers\":0}", stat("Table TableLevelOutlier").toString());
		assertFalse(statistics.containsKey("Age ColumnOutlier"));
		assertFalse(statistics.containsKey("Table TableLevelDuplicateRecords"));
		assertFalse(statistics.containsKey("MalformedRecords MalformedRecords"));
	}

	@Test
	public void runsColumnRulesInEachJob() throws Exception {
		// Five columns are dealt to three jobs: job1 gets First and Note, job2 gets Last and Code,
		// and job3 gets Zip. Undeployed is requested alongside Pattern, and the run still
		// succeeds.
		profile(new ProfileCsv(csv("First,Last,Zip:integer,Note,Code", "Anna,Smith,12345,,X1", "Mark,Jones,54321,,y2"),
				"t_rules", "3", "{\"Pattern\": {}, \"Undeployed\": {}}"));

		// Uppercase letters map to A, lowercase to a and digits to 9, as these expected patterns
		// show.
		assertEquals("{\"Aaaa\":2}", stat("First Pattern").get("Pattern").toString());
		assertEquals("{\"99999\":2}", stat("Zip Pattern").get("Pattern").toString());
		assertEquals("{\"A9\":1,\"a9\":1}", stat("Code Pattern").get("Pattern").toString());
		stat("Note ColumnStatistics");
		// Note is all blank, so it gets ColumnStatistics but no Pattern statistic.
		assertFalse(statistics.containsKey("Note Pattern"));
		// Job3 holds only Zip, yet its index has a document for each of the two rows.
		assertEquals(2, indexCount("t_rules", "job3"));
		try {
			// Only three jobs exist, so there is no job4 index to count.
			indexCount("t_rules", "job4");
			fail("only three jobs");
		} catch (ProfilingException expected) {
		}
	}

	@Test
	public void partitionsColumnsInTurn() {
		List<Field> columns = new ArrayList<>();
		for (String name : Arrays.asList("a", "b", "c")) {
			Field field = new Field();
			field.setName(name);
			columns.add(field);
		}
		ProfileRunConfigurationProvider provider = new ProfileRunConfigurationProvider();
		// Three columns over two jobs: a and c go to job1, and b goes to job2.
		Map<String, List<Field>> jobs = provider.partitionColumns("run", columns, 2);
		assertEquals(Arrays.asList("run_job1", "run_job2"), new ArrayList<>(jobs.keySet()));
		assertEquals(Arrays.asList(columns.get(0), columns.get(2)), jobs.get("run_job1"));
		// Ten threads still give only three jobs, one per column.
		assertEquals(3, provider.partitionColumns("run", columns, 10).size());
		// One thread puts every column into a single job.
		assertEquals(Collections.singletonMap("run_job1", columns), provider.partitionColumns("run", columns, 1));
	}

	@Test
	public void findsDuplicateRecords() throws Exception {
		profile(new ProfileCsv(csv("Name,Age:integer", "Ann,30", "Ann,30", "Ann,31"), "t_dup", "2", "{\"Prof_Duplicate_Record_Analysis\": {}}"));

		// The two Ann,30 rows form one group of two records; Ann,31 stands alone.
		assertEquals("{\"DuplicateGroups\":1,\"DuplicateRecords\":2}", stat("Table TableLevelDuplicateRecords").toString());
		JsonNode hashes = stat(ProfilingUtil.getRuleFieldName("Prof_Duplicate_Record_Analysis", "Prof_Duplicate_Record_Analysis", "RecordHash")
				+ " VirtualColumnStatistics").get("TopValues");
		assertEquals(2, hashes.size());
		assertEquals(2, hashes.elements().next().asLong());
	}

	@Test
	public void countsOutliersOfNumericColumns() throws Exception {
		List<String> lines = new ArrayList<>(Collections.singletonList("N:integer,S,Empty:double"));
		// Nine small values and 100, alongside a text column and a blank double column.
		for (int value : new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 100}) {
			lines.add(value + ",s,");
		}
		profile(new ProfileCsv(csv(lines.toArray(new String[0])), "t_outliers", "2", "{\"Prof_Outlier_Analysis\": {}}"));

		// Only 100 lies outside the fences; S is not numeric and Empty has no values, so neither
		// gets a ColumnOutlier.
		assertEquals(1, stat("N ColumnOutlier").get("Outliers").asLong());
		assertFalse(statistics.containsKey("S ColumnOutlier"));
		assertFalse(statistics.containsKey("Empty ColumnOutlier"));
		assertEquals("{\"N\":1,\"TotalOutliers\":1}", stat("Table TableLevelOutlier").toString());
	}

	@Test
	public void enrichesRowsThroughServices() throws Exception {
		String mapping = "{\"servicename\": \"%s\", \"columnmapping\": [{\"fileColumnName\": \"Name\", \"serviceColumnName\": \"Value\"}],"
				+ " \"serviceoutputfields\": [{\"name\": \"Value\", \"type\": \"string\", \"selected\": true}]}";
		// Three mappings: UpperCase; Nowhere, which names no service; and one with an empty
		// service name and no columns.
		String rules = "{\"Prof_Spectrum_Service\": {\"ruleconfiguration\": {\"type\": \"mapobject\", \"value\": {\"serviceconfiguration\": [{\"mapping\": ["
				+ String.format(mapping, "UpperCase") + ", " + String.format(mapping, "Nowhere")
				+ ", {\"servicename\": \"\", \"columnmapping\": [], \"serviceoutputfields\": []}]}]}}}}";
		profile(new ProfileCsv(csv("Name", "ann", "bob"), "t_services", "2", rules));

		for (DataMap row : context.getOutputRows()) {
			// Service outputs appear as the service name, a tilde, then the output field.
			assertEquals(row.get("Name").toString().toUpperCase(), row.get("UpperCase~Value"));
			// The unknown-service error is expected only on the row whose row id is 1, and null on
			// the other row.
			assertEquals(row.get("_profile_row_id").equals(1L) ? "Unknown service: Nowhere" : null, row.get("Nowhere~Errors"));
		}
		assertEquals("{\"ANN\":1,\"BOB\":1}", stat("UpperCase~Value ColumnStatistics").get("TopValues").toString());
		assertEquals(1, stat("Nowhere~Errors ColumnStatistics").get("Null").asLong());
		stat("UpperCase~Errors ColumnStatistics");
	}

	@Test
	public void indexesMalformedRecords() throws Exception {
		Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
		// x,1 and v,5 are good rows; y,2,3 has an extra value, z lacks one, and w,q has a
		// non-integer B.
		profile(new ProfileCsv(csv("A,B:integer", "x,1", "y,2,3", "z", "w,q", "v,5"), "t_malformed", "1", "{}"));
		// no executor thread of the run is left behind
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!threadsBefore.contains(thread)) {
				// Waits up to two seconds for each new thread to end before checking that it is
				// not a pool worker.
				thread.join(2000);
				assertFalse(thread.getName(), Arrays.toString(thread.getStackTrace()).contains("ThreadPoolExecutor"));
			}
		}

		assertEquals(2, context.getOutputRows().size());
		// The three malformed rows go to their own index, and only the two good rows reach the
		// output and TotalRows.
		assertEquals(3, indexCount("t_malformed", "prof_malformedrecords"));
		JsonNode malformed = stat("MalformedRecords MalformedRecords");
		assertEquals(3, malformed.get("Total").asLong());
		// Malformed rows are grouped by message, for example the non-integer q in B.
		assertEquals(1, malformed.get("Groups").get("Not integer in B: q").asLong());
		assertEquals(2, stat("Table RowLevelCompleteness").get("TotalRows").asLong());
	}

	@Test
	public void badRunsEndInStageException() throws Exception {
		Path file = csv("A", "a");
		try {
			profile(new ProfileCsv(file, "t_bad", "not a number", "{}"));
			fail("threads per job is not a number");
		} catch (StageException expected) {
			// The failure to parse the threads setting arrives as the cause of the StageException.
			assertTrue(expected.getCause() instanceof NumberFormatException);
		}
		try {
			profile(new ProfileCsv(file, "t_bad", "1", "{}") {
				@Override
				public InputPort getInputPort(int index) {
					// Port 0 works normally; any other port index returns a port whose lambda
					// throws.
					return index == 0 ? super.getInputPort(0) : () -> {
						throw new IllegalStateException("malformed port broken");
					};
				}
			});
			fail("the malformed port failed");
		} catch (StageException expected) {
		}
	}

	@Test
	public void storeClientFailsOnRejectedDocuments() throws Exception {
		ProfilingStoreClient client = STORE.createESClient(ProfilingUtil.getDefaultIndexConfiguration("t_rejected"));
		// The string value cannot go into an int field, and the failure surfaces only on close,
		// since indexDocument and flush stay outside the try.
		client.createIndex(Collections.singletonList(new ESFieldSchema("n", ESDataType.getESType("int"), false, true, null, null)));
		client.indexDocument(Collections.singletonMap("n", "not a number"));
		client.flush();
		try {
			client.close();
			fail("the document was rejected");
		} catch (ProfilingException expected) {
		}
	}
}
