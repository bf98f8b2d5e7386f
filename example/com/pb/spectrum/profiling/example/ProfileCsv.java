/*
 * Parses a CSV file into good rows and malformed records, answers the stage's calls for options,
 * input ports and output ports, and collects what the stage writes. main builds the store client
 * factory and an H2 data source, wires a ProfilerStage with them, runs it against this context,
 * then prints the output rows and the statistics read back from H2. The constructor must finish
 * before execute, because the ports and options it fills are what the stage reads. The factory is
 * closed whether or not the run fails.
 */
package com.pb.spectrum.profiling.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.pb.spectrum.api.product.service.ProductServiceException;
import com.pb.spectrum.api.product.service.ProductServiceResponse;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.elastic.ESDataType;
import com.pb.spectrum.profiling.common.datastore.elastic.ProfileRunConcurrentSettings;
import com.pb.spectrum.profiling.common.deployable.RulesDeploymentManager;
import com.pb.spectrum.profiling.runtime.ProfileRunConfigurationProvider;
import com.pb.spectrum.profiling.stage.ProfilerStage;
import com.pb.spectrum.profiling.stats.StatisticsManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Does the dataflow server's part for one CSV file: reads it into the stage's ports, wires the stage,
 * runs it and prints the rows that came out and the statistics stored.
 * Usage: ProfileCsv &lt;file.csv&gt; &lt;run id&gt; [threads per job, default 2] [rules.json]
 */
public class ProfileCsv implements StageContext {
	/**
	 * Filled once in the constructor: the run id, the threads per job as a string, the header
	 * fields as JSON and the rules JSON.
	 */
	private final Map<String, Object> options = new HashMap<>();
	/**
	 * Parsed rows in file order, each carrying its _profile_row_id.
	 */
	private final List<DataMap> rows = new ArrayList<>();
	/**
	 * Each entry has a Record and an Error key, the fields named in
	 * ProfilingConstants.PROF_MALFORMED_RECORDS_MAP.
	 */
	private final List<DataMap> malformedRecords = new ArrayList<>();
	/**
	 * Synchronized so that output ports used from more than one thread can add to the same list at
	 * once.
	 */
	private final List<DataMap> outputRows = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Header cells are name or name:type (type string by default). An empty cell is null; a row of
	 * the wrong length or with a value not of its column's type is a malformed record.
	 */
	public ProfileCsv(Path csvFile, String runId, String threadsPerJob, String rulesJson) throws IOException {
		// The whole file is held in memory; an empty file has no header, so lines.get(0) throws.
		List<String> lines = Files.readAllLines(csvFile);
		List<Field> fields = new ArrayList<>();
		// Plain comma split with no quoting. Header cells are trimmed but data cells are not; e.g.
		// "id:long, name" gives id of type long and name of type string.
		for (String cell : lines.get(0).split(",")) {
			String[] nameAndType = cell.trim().split(":", 2);
			Field field = new Field();
			field.setName(nameAndType[0]);
			field.setType(nameAndType.length > 1 ? nameAndType[1] : "string");
			fields.add(field);
		}
		// Row numbers count file lines after the header, so the first data line gets id 1. Skipped
		// empty lines still use up a number, so ids can have gaps.
		for (int rowNumber = 1; rowNumber < lines.size(); rowNumber++) {
			String line = lines.get(rowNumber);
			if (line.isEmpty()) {
				continue;
			}
			try {
				// The -1 limit keeps trailing empty cells: "1,x," has three cells, matching a
				// three-column header, with the last value null.
				rows.add(toRow(fields, line.split(",", -1), rowNumber));
			} catch (IllegalArgumentException e) {
				DataMap malformedRecord = new DataMap();
				malformedRecord.put("Record", line);
				malformedRecord.put("Error", e.getMessage());
				malformedRecords.add(malformedRecord);
			}
		}
		options.put("profile_table_run_id", runId);
		options.put("threads_per_job", threadsPerJob);
		// The parsed header reaches the stage as a JSON string, not as Field objects.
		options.put("internal_fields", new ObjectMapper().writeValueAsString(fields));
		options.put("profile_rules", rulesJson);
	}

	private static DataMap toRow(List<Field> fields, String[] cells, long rowNumber) {
		// Example: a three-column header and the line "1,2" give "Expected 3 cells, found 2".
		if (cells.length != fields.size()) {
			throw new IllegalArgumentException("Expected " + fields.size() + " cells, found " + cells.length);
		}
		DataMap row = new DataMap();
		row.put("_profile_row_id", rowNumber);
		for (int i = 0; i < cells.length; i++) {
			String cell = cells[i];
			Field field = fields.get(i);
			try {
				// An empty cell becomes null before any type check, so an empty long column is
				// never malformed. The type goes through ESDataType.getESType, so "int" and
				// "integer" both parse as Long.
				row.put(field.getName(), cell.isEmpty() ? null : toValue(cell, ESDataType.getESType(field.getType())));
			} catch (IllegalArgumentException e) {
				// Replaces the parse message with one naming type, column and cell, e.g. "Not long
				// in age: x1". NumberFormatException from Long.valueOf or Double.valueOf is an
				// IllegalArgumentException, so it lands here too.
				throw new IllegalArgumentException("Not " + field.getType() + " in " + field.getName() + ": " + cell);
			}
		}
		return row;
	}

	private static Object toValue(String cell, ESDataType dataType) {
		// DATE, KEYWORD and TEXT columns keep the cell text as it is.
		switch (dataType) {
			case LONG:
				return Long.valueOf(cell);
			case DOUBLE:
				return Double.valueOf(cell);
			case BOOLEAN:
				// Boolean.valueOf maps any text other than "true" to false; the check makes "yes"
				// or "1" malformed instead of false.
				if (!cell.matches("(?i)true|false")) {
					throw new IllegalArgumentException(cell);
				}
				return Boolean.valueOf(cell);
			default:
				return cell;
		}
	}

	@Override
	public Map getOptions() {
		return options;
	}

	/** Port 0 has the good rows; port 1, the malformed records, is connected only when there are any. */
	@Override
	public InputPort getInputPort(int index) {
		// Returning null tells the stage there is no malformed port.
		if (index == 1 && malformedRecords.isEmpty()) {
			return null;
		}
		// Each call gets a fresh iterator, so each port starts at the first record. The port
		// returns null once the list is exhausted, which ends a reader such as
		// MalformedRecordsWorker.
		Iterator<DataMap> records = (index == 0 ? rows : malformedRecords).iterator();
		return () -> records.hasNext() ? records.next() : null;
	}

	@Override
	public OutputPort getOutputPort(String name) {
		// The port name is ignored: every output port adds to the same list.
		return outputRows::add;
	}

	public List<DataMap> getOutputRows() {
		return outputRows;
	}

	/** The stage as the server wires it, with a product service manager of one service, UpperCase. */
	public static ProfilerStage createStage(ProfilingDataStoreClientFactory profilingDataStoreClientFactory, DataSource dataSource) throws IOException {
		ProfilerStage profilerStage = new ProfilerStage();
		profilerStage.setProfilingDataStoreClientFactory(profilingDataStoreClientFactory);
		profilerStage.setRulesDeploymentManager(new RulesDeploymentManager());
		StatisticsManager statisticsManager = new StatisticsManager();
		statisticsManager.setDataSource(dataSource);
		profilerStage.setStatisticsManager(statisticsManager);
		profilerStage.setProfileRunConcurrentSettings(new ProfileRunConcurrentSettings());
		profilerStage.setDataMapFactory(new DataMapFactory());
		profilerStage.setProfileRunConfigurationProvider(new ProfileRunConfigurationProvider());
		// Only UpperCase is answered; any other name fails the call. Values come back as
		// upper-cased strings, nulls stay null: {"n":"abc","k":5} gives {"n":"ABC","k":"5"}.
		profilerStage.setProductServiceManager((serviceName, input) -> {
			if (!"UpperCase".equals(serviceName)) {
				throw new ProductServiceException("Unknown service: " + serviceName);
			}
			List<DataMap> output = new ArrayList<>();
			for (DataMap inputMap : input) {
				DataMap outputMap = new DataMap();
				inputMap.forEach((name, value) -> outputMap.put(name, value == null ? null : value.toString().toUpperCase(Locale.ROOT)));
				output.add(outputMap);
			}
			return new ProductServiceResponse(output);
		});
		return profilerStage;
	}

	/** The store on the ES_URL environment variable, by default http://localhost:9200. */
	public static ProfilingDataStoreClientFactory createStoreClientFactory() {
		ProfilingDataStoreClientFactory profilingDataStoreClientFactory = new ProfilingDataStoreClientFactory();
		profilingDataStoreClientFactory.setUrl(System.getenv().getOrDefault("ES_URL", "http://localhost:9200"));
		return profilingDataStoreClientFactory;
	}

	/** An in-memory H2 database of that name with the statistics table. */
	public static DataSource createDataSource(String name) {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after the last connection closes, so
		// statistics written during the run are still there when readStatistics opens a new
		// connection. INIT runs the script when a connection opens.
		dataSource.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:profiling-statistics.sql'");
		return dataSource;
	}

	/** Every stored statistic: entity, aggregator type and results. */
	public static List<String[]> readStatistics(DataSource dataSource) throws SQLException {
		List<String[]> statistics = new ArrayList<>();
		// Try-with-resources closes the result set and the connection even when reading fails.
		try (Connection connection = dataSource.getConnection();
				ResultSet resultSet = connection.createStatement().executeQuery(
						"SELECT ENTITY_NAME, AGGREGATOR_TYPE, RESULTS FROM PROFILING_STATISTICS ORDER BY ENTITY_NAME, AGGREGATOR_TYPE")) {
			while (resultSet.next()) {
				statistics.add(new String[] {resultSet.getString(1), resultSet.getString(2), resultSet.getString(3)});
			}
		}
		return statistics;
	}

	public static void main(String[] args) throws Exception {
		// Fewer than two arguments prints the usage and exits with status 2.
		if (args.length < 2) {
			System.err.println("Usage: ProfileCsv <file.csv> <run id> [threads per job, default 2] [rules.json]");
			System.exit(2);
		}
		// Without a third argument two threads per job are asked for; without a fourth the rules
		// are "{}".
		ProfileCsv profileCsv = new ProfileCsv(Paths.get(args[0]), args[1], args.length > 2 ? args[2] : "2",
				args.length > 3 ? Files.readString(Paths.get(args[3])) : "{}");
		ProfilingDataStoreClientFactory profilingDataStoreClientFactory = createStoreClientFactory();
		DataSource dataSource = createDataSource("profiling");
		int status = 0;
		try {
			createStage(profilingDataStoreClientFactory, dataSource).execute(profileCsv);
			System.out.println(profileCsv.outputRows.size() + " rows came out of output_port; the first five:");
			// The count covers all output rows; only the first five are printed.
			profileCsv.outputRows.stream().limit(5).forEach(System.out::println);
			System.out.println("Statistics (entity | aggregator | results):");
			for (String[] statistic : readStatistics(dataSource)) {
				System.out.println(String.join(" | ", statistic));
			}
		} catch (StageException e) {
			System.out.println("Profiling run " + args[1] + " failed" + (e.getCause() == null ? "" : ": " + e.getCause().getMessage()));
			status = 1;
		} finally {
			// Closes the shared store connection on success and on failure alike.
			profilingDataStoreClientFactory.close();
		}
		System.exit(status);
	}
}
