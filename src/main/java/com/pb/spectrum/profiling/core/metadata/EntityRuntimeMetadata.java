package com.pb.spectrum.profiling.core.metadata;

/** An entity that gets statistics; its name is its field in the index. */
public class EntityRuntimeMetadata {
	/**
	 * Set once, at construction.
	 */
	private final String name;

	public EntityRuntimeMetadata(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
