// Stand-in for the SDK that profiling rules are written with.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

public class ColumnMapping {
	private String fileColumnName;
	private String serviceColumnName;

	public String getFileColumnName() {
		return fileColumnName;
	}

	public void setFileColumnName(String fileColumnName) {
		this.fileColumnName = fileColumnName;
	}

	public String getServiceColumnName() {
		return serviceColumnName;
	}

	public void setServiceColumnName(String serviceColumnName) {
		this.serviceColumnName = serviceColumnName;
	}
}
