/*
 * Writes a list of statistics in one JDBC batch per call: each becomes a row of run id, entity
 * name, aggregator type, and its results map serialized by Jackson. setDataSource must be called
 * before storeStats. The connection and statement are closed when the call ends, on success or
 * failure.
 */
package com.pb.spectrum.profiling.stats;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.stats.Statistics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/** Stores statistics in the PROFILING_STATISTICS table (profiling-statistics.sql), results as JSON. */
public class StatisticsManager {
	private static final String INSERT_STATISTICS =
			"INSERT INTO PROFILING_STATISTICS (RUN_ID, ENTITY_NAME, AGGREGATOR_TYPE, RESULTS) VALUES (?, ?, ?, ?)";

	private DataSource dataSource;
	private final ObjectMapper objectMapper = new ObjectMapper();

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void storeStats(List<Statistics> statistics) throws ProfilingException {
		try (Connection connection = dataSource.getConnection();
				PreparedStatement statement = connection.prepareStatement(INSERT_STATISTICS)) {
			for (Statistics statistic : statistics) {
				statement.setString(1, statistic.getRunID());
				statement.setString(2, statistic.getEntityName());
				statement.setString(3, statistic.getAggregatorType());
				statement.setString(4, objectMapper.writeValueAsString(statistic.getAggregationResults().getResults()));
				statement.addBatch();
			}
			statement.executeBatch();
		} catch (SQLException | JsonProcessingException e) {
			// JDBC and JSON failures alike become a ProfilingException carrying only the message;
			// a JSON failure stops before executeBatch, so none of that call's rows are executed.
			throw new ProfilingException(e.getMessage());
		}
	}
}
