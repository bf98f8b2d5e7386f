/*
 * Builds one REST client on the first createESClient, from the url given to setUrl, and gives
 * every index a ProfilingStoreClient over that client. setUrl must come before the first
 * createESClient. close shuts the client and clears it, so a later createESClient connects anew.
 * Both methods are synchronized, so concurrent first calls make only one client.
 */
package com.pb.spectrum.profiling.common.datastore;

import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

/** Makes the store clients of the indexes; all of them share one connection, made on first use. */
public class ProfilingDataStoreClientFactory {
	private String url;
	private RestHighLevelClient client;

	public void setUrl(String url) {
		this.url = url;
	}

	public synchronized ProfilingStoreClient createESClient(IndexConfiguration indexConfiguration) {
		if (client == null) {
			client = new RestHighLevelClient(RestClient.builder(HttpHost.create(url)));
		}
		return new ProfilingStoreClient(client, indexConfiguration);
	}

	public synchronized void close() throws IOException {
		if (client != null) {
			client.close();
			client = null;
		}
	}
}
