/*
 * Holds the name of one index and the bulk limits that ProfilingStoreClient.createIndex reads to
 * build its bulk processor: documents per bulk (default 1000), megabytes per bulk (5) and
 * concurrent requests (1). The replica count that updateReplicas applies is fixed at 0.
 */
package com.pb.spectrum.profiling.common.datastore.elastic;

public class IndexConfiguration {
	private final String indexName;
	private int batchSize = 1000;
	private int bulkMemoryInMB = 5;
	private int concurrentBatchCommit = 1;
	private final int numberOfReplicas = 0;

	public IndexConfiguration(String indexName) {
		this.indexName = indexName;
	}

	public String getIndexName() {
		return indexName;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getBulkMemoryInMB() {
		return bulkMemoryInMB;
	}

	public void setBulkMemoryInMB(int bulkMemoryInMB) {
		this.bulkMemoryInMB = bulkMemoryInMB;
	}

	public int getConcurrentBatchCommit() {
		return concurrentBatchCommit;
	}

	public void setConcurrentBatchCommit(int concurrentBatchCommit) {
		this.concurrentBatchCommit = concurrentBatchCommit;
	}

	public int getNumberOfReplicas() {
		return numberOfReplicas;
	}
}
