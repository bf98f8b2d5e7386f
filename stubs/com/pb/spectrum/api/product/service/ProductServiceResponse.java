// Stand-in for the server's product service API.
package com.pb.spectrum.api.product.service;

import com.g1.dcg.stage.DataMap;

import java.util.List;

public class ProductServiceResponse {
	private final List<DataMap> dataMaps;

	public ProductServiceResponse(List<DataMap> dataMaps) {
		this.dataMaps = dataMaps;
	}

	public List<DataMap> getDataMaps() {
		return dataMaps;
	}
}
