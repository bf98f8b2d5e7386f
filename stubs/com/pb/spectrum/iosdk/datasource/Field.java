// Stand-in for the server's data source API.
package com.pb.spectrum.iosdk.datasource;

public class Field {
	private String name;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
