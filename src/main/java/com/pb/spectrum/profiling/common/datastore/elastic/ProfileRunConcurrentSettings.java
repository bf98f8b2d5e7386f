/*
 * Mutable bulk-write defaults for a run: 1000 documents per batch, 5 MB per bulk and one
 * concurrent commit, the same starting values as IndexConfiguration. ProfileCsv.createStage passes
 * a fresh instance with these defaults.
 */
package com.pb.spectrum.profiling.common.datastore.elastic;

/** How the indexes of a run are written in bulk. */
public class ProfileRunConcurrentSettings {
	private int batchSize = 1000;
	private int bulkMemoryInMB = 5;
	private int concurrentBatchCommits = 1;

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

	public int getConcurrentBatchCommits() {
		return concurrentBatchCommits;
	}

	public void setConcurrentBatchCommits(int concurrentBatchCommits) {
		this.concurrentBatchCommits = concurrentBatchCommits;
	}
}
