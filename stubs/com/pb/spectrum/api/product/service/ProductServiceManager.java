// Stand-in for the server's product service API.
package com.pb.spectrum.api.product.service;

import com.g1.dcg.stage.DataMap;

import java.util.List;

public interface ProductServiceManager {
	ProductServiceResponse invokeService(String serviceName, List<DataMap> input) throws ProductServiceException;
}
