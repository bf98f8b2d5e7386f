package com.pb.spectrum.profiling.runtime;

import com.pb.spectrum.iosdk.datasource.Field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfileRunConfigurationProvider {

	/**
	 * Deals the columns out in turn to min(threadsPerJob, columns) jobs, at least one. Job ids name
	 * indexes, so each differs from the run id, which names the table index.
	 */
	public Map<String, List<Field>> partitionColumns(String runId, List<Field> columns, int threadsPerJob) {
		// Three columns and threadsPerJob 2 give 2 jobs; no columns still gives one empty job.
		int jobs = Math.max(1, Math.min(threadsPerJob, columns.size()));
		Map<String, List<Field>> jobIdToColumns = new LinkedHashMap<>();
		for (int job = 1; job <= jobs; job++) {
			jobIdToColumns.put(runId + "_job" + job, new ArrayList<>());
		}
		for (int column = 0; column < columns.size(); column++) {
			// Column i goes to job i mod jobs + 1, so with 2 jobs a and c go to job1 and b to
			// job2.
			jobIdToColumns.get(runId + "_job" + (column % jobs + 1)).add(columns.get(column));
		}
		return jobIdToColumns;
	}
}
