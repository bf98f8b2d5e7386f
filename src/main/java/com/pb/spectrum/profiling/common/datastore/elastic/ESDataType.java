package com.pb.spectrum.profiling.common.datastore.elastic;

import java.util.Locale;

public enum ESDataType {
	KEYWORD("keyword"),
	TEXT("text"),
	LONG("long"),
	DOUBLE("double"),
	BOOLEAN("boolean"),
	DATE("date");

	private final String typeName;

	ESDataType(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}

	/** The store type of a field type; anything not numeric, boolean or a date is a keyword. */
	public static ESDataType getESType(String fieldType) {
		// Lower-casing with Locale.ROOT makes "Integer", "INT" and "int" match alike. A null type
		// throws.
		switch (fieldType.toLowerCase(Locale.ROOT)) {
			case "integer":
			case "int":
			case "long":
			case "short":
				return LONG;
			case "double":
			case "float":
			case "decimal":
			case "bigdecimal":
				return DOUBLE;
			case "boolean":
				return BOOLEAN;
			case "date":
			case "datetime":
				return DATE;
			default:
				// "string", and types unknown here such as "time", are stored as keywords.
				return KEYWORD;
		}
	}
}
