// Stand-in for the SDK that profiling rules are written with.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

import java.util.List;

public class Mapping {
	private String servicename;
	private List<ColumnMapping> columnmapping;
	private List<Field> serviceoutputfields;

	public String getServicename() {
		return servicename;
	}

	public void setServicename(String servicename) {
		this.servicename = servicename;
	}

	public List<ColumnMapping> getColumnmapping() {
		return columnmapping;
	}

	public void setColumnmapping(List<ColumnMapping> columnmapping) {
		this.columnmapping = columnmapping;
	}

	public List<Field> getServiceoutputfields() {
		return serviceoutputfields;
	}

	public void setServiceoutputfields(List<Field> serviceoutputfields) {
		this.serviceoutputfields = serviceoutputfields;
	}
}
