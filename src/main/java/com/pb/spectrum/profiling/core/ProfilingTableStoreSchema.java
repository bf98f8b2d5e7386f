package com.pb.spectrum.profiling.core;

import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

/** The schema of the table-level rules; each of their outputs is also a virtual field. */
public class ProfilingTableStoreSchema extends ProfilingStoreSchema {
	/**
	 * Store field name to its name and output type, in insertion order.
	 */
	private final Map<String, FieldRuntimeMetadata> profilingStoreVirtualFieldMetadata = new LinkedHashMap<>();

	public Map<String, FieldRuntimeMetadata> getProfilingStoreVirtualFieldMetadata() {
		return profilingStoreVirtualFieldMetadata;
	}
}
