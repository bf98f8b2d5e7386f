package com.pb.spectrum.profiling.common;

import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;

import java.util.Locale;

public final class ProfilingUtil {

	private ProfilingUtil() {
	}

	/** Index names must be lower case. */
	public static IndexConfiguration getDefaultIndexConfiguration(String indexName) {
		return new IndexConfiguration(indexName.toLowerCase(Locale.ROOT));
	}

	public static IndexConfiguration getIndexConfiguration(String runId, String suffix) {
		// For example, run "Run7" with suffix "Malformed" gives the index "run7_malformed".
		return getDefaultIndexConfiguration(runId + "_" + suffix);
	}

	/** The store field that holds one output of a rule for an entity (a column, or the rule itself). */
	public static String getRuleFieldName(String entity, String ruleName, String outputField) {
		// For example, column Name with rule Pattern and output Pattern gives
		// "Name~Pattern~Pattern".
		return entity + "~" + ruleName + "~" + outputField;
	}
}
