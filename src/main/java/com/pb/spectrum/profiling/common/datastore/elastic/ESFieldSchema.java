/*
 * Describes one index field and renders its mapping; ProfilingStoreClient.createIndex puts each
 * schema's mapping under its field name. equals and hashCode compare only the field name, so a set
 * of schemas keeps one entry per name.
 */
package com.pb.spectrum.profiling.common.datastore.elastic;

import java.util.HashMap;
import java.util.Map;

/** One field of an index mapping; two schemas of the same field name are equal. */
public class ESFieldSchema {
	private final String fieldName;
	private final ESDataType dataType;
	private final boolean analyzed;
	private final boolean indexed;
	private final String analyzer;
	private final String format;

	public ESFieldSchema(String fieldName, ESDataType dataType, boolean analyzed, boolean indexed, String analyzer, String format) {
		this.fieldName = fieldName;
		this.dataType = dataType;
		this.analyzed = analyzed;
		this.indexed = indexed;
		this.analyzer = analyzer;
		this.format = format;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Map<String, Object> getMapping() {
		Map<String, Object> mapping = new HashMap<>();
		// Only a keyword field changes when analyzed: analyzed KEYWORD maps to text, while an
		// analyzed LONG stays long.
		mapping.put("type", analyzed && dataType == ESDataType.KEYWORD ? ESDataType.TEXT.getTypeName() : dataType.getTypeName());
		mapping.put("index", indexed);
		// The analyzer and format keys are written only when set, so the mapping leaves them out
		// when they are null.
		if (analyzer != null) {
			mapping.put("analyzer", analyzer);
		}
		if (format != null) {
			mapping.put("format", format);
		}
		return mapping;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ESFieldSchema && fieldName.equals(((ESFieldSchema) other).fieldName);
	}

	@Override
	public int hashCode() {
		return fieldName.hashCode();
	}
}
