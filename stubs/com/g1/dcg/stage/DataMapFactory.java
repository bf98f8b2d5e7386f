// Stand-in for the dataflow server's stage API.
package com.g1.dcg.stage;

public class DataMapFactory {
	public DataMap create() {
		return new DataMap();
	}
}
