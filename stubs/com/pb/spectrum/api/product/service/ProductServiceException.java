// Stand-in for the server's product service API.
package com.pb.spectrum.api.product.service;

public class ProductServiceException extends Exception {
	public ProductServiceException(String message) {
		super(message);
	}
}
