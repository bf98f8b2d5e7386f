/*
 * Immutable record of one stored statistic: the run id, the entity it describes, the aggregator
 * type and the results. MalformedStatisticsGenerator makes one with both entity and aggregator
 * type set to MalformedRecords. The results object is kept by reference.
 */
package com.pb.spectrum.profiling.common.stats;

public class Statistics {
	private final String runID;
	private final String entityName;
	private final String aggregatorType;
	private final AggregationResults aggregationResults;

	public Statistics(String runID, String entityName, String aggregatorType, AggregationResults aggregationResults) {
		this.runID = runID;
		this.entityName = entityName;
		this.aggregatorType = aggregatorType;
		this.aggregationResults = aggregationResults;
	}

	public String getRunID() {
		return runID;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getAggregatorType() {
		return aggregatorType;
	}

	public AggregationResults getAggregationResults() {
		return aggregationResults;
	}
}
