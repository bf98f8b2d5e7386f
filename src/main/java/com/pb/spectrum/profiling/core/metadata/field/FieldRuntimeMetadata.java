/*
 * Adds the raw type string of a column or rule output, which callers map with
 * ESDataType.getESType.
 */
package com.pb.spectrum.profiling.core.metadata.field;

import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;

public class FieldRuntimeMetadata extends EntityRuntimeMetadata {
	private final String type;

	public FieldRuntimeMetadata(String name, String type) {
		super(name);
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
