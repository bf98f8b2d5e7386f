package com.pb.spectrum.profiling.core.results;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;

import java.util.Collections;
import java.util.List;

/** The statistics of a table-level rule output, a field of the table index that no column holds. */
public class VirtualColumnResultGenerator {

	/**
	 * Nulls and top values only: no distinct count and no numeric statistics.
	 */
	public List<Statistics> getStats(ProfilingStoreClient tableClient, EntityRuntimeMetadata entityRuntimeMetadata) throws ProfilingException {
		String fieldName = entityRuntimeMetadata.getName();
		// the table index is named by the run id
		return Collections.singletonList(new Statistics(tableClient.getIndexName(), fieldName, "VirtualColumnStatistics",
				ColumnResultsGenerator.getValueResults(ColumnResultsGenerator.searchValues(tableClient, fieldName))));
	}
}
