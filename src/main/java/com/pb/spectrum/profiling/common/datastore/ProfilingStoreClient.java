/*
 * Wraps one index of the shared client. createIndex recreates the index with refresh turned off
 * and builds the bulk processor; indexDocument queues documents into it; close waits for the
 * pending bulks and reports the first failure; updateReplicas or refreshIndex then make the
 * documents visible to search and count. createIndex must run before indexDocument, flush or
 * close, because they all use the processor it builds. Synchronous calls turn IOException and
 * ElasticsearchException into ProfilingException.
 */
package com.pb.spectrum.profiling.common.datastore;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Writes the documents of one index in bulk and queries it. Documents may be added from several
 * threads at once.
 */
public class ProfilingStoreClient {
	private final RestHighLevelClient client;
	private final IndexConfiguration indexConfiguration;
	/**
	 * Counts documents handed to the bulk processor, not documents the store confirmed;
	 * updateIndexedDocCount can overwrite it.
	 */
	private final AtomicLong indexedDocumentCount = new AtomicLong();
	/**
	 * Volatile so that close sees a failure recorded on a listener thread.
	 */
	private volatile Throwable bulkFailure;
	private BulkProcessor bulkProcessor;

	/**
	 * Package-private: clients are made by ProfilingDataStoreClientFactory, which passes the
	 * shared connection.
	 */
	ProfilingStoreClient(RestHighLevelClient client, IndexConfiguration indexConfiguration) {
		this.client = client;
		this.indexConfiguration = indexConfiguration;
	}

	private interface StoreCall<T> {
		T call() throws IOException;
	}

	private <T> T execute(StoreCall<T> storeCall) throws ProfilingException {
		try {
			return storeCall.call();
		} catch (IOException | ElasticsearchException e) {
			// The new exception carries the message only, not the original exception as its cause.
			throw new ProfilingException(e.getMessage());
		}
	}

	/** Creates the index with one property per field, replacing an index of that name left by an earlier run. */
	public void createIndex(List<ESFieldSchema> fields) throws ProfilingException {
		String indexName = getIndexName();
		Map<String, Object> properties = new HashMap<>();
		fields.forEach(field -> properties.put(field.getFieldName(), field.getMapping()));
		execute(() -> {
			// A rerun with the same run id deletes the earlier index, so it starts empty.
			if (client.indices().exists(new GetIndexRequest(indexName), RequestOptions.DEFAULT)) {
				client.indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT);
			}
			// One shard, no replicas and refresh off (-1) while loading; updateReplicas restores
			// the replica count and the refresh interval afterwards.
			return client.indices().create(new CreateIndexRequest(indexName)
					.settings(Settings.builder().put("index.number_of_shards", 1).put("index.number_of_replicas", 0)
							.put("index.refresh_interval", "-1"))
					.mapping(Collections.singletonMap("properties", properties)), RequestOptions.DEFAULT);
		});

		BulkProcessor.Listener listener = new BulkProcessor.Listener() {
			@Override
			public void beforeBulk(long executionId, BulkRequest request) {
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
				// A bulk whose items partly failed still arrives here as a response, so its item
				// failures are turned into one recorded exception.
				if (response.hasFailures()) {
					keepFailure(new ElasticsearchException(response.buildFailureMessage()));
				}
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
				// Called when the whole bulk request failed.
				keepFailure(failure);
			}
		};
		// A bulk is sent once it holds the batch size of documents or the memory limit, whichever
		// comes first; with the defaults that is 1000 documents or 5 MB. With one concurrent
		// request, one bulk can be in flight while the next fills.
		bulkProcessor = BulkProcessor.builder((request, bulkListener) -> client.bulkAsync(request, RequestOptions.DEFAULT, bulkListener), listener)
				.setBulkActions(indexConfiguration.getBatchSize())
				.setBulkSize(new ByteSizeValue(indexConfiguration.getBulkMemoryInMB(), ByteSizeUnit.MB))
				.setConcurrentRequests(indexConfiguration.getConcurrentBatchCommit())
				.build();
	}

	/**
	 * Synchronized so that two failing bulks cannot both pass the null check; only the first
	 * failure is kept.
	 */
	private synchronized void keepFailure(Throwable failure) {
		if (bulkFailure == null) {
			bulkFailure = failure;
		}
	}

	public void indexDocument(Map<String, Object> document) {
		bulkProcessor.add(new IndexRequest(getIndexName()).source(document));
		// Counted after the add, so a document rejected later by the store is still counted.
		indexedDocumentCount.incrementAndGet();
	}

	public void flush() {
		// Sends whatever is queued without closing the processor.
		bulkProcessor.flush();
	}

	/** Ends the bulk writes; the first one that failed fails the close. Queries still work afterwards. */
	public void close() throws ProfilingException {
		try {
			// awaitClose sends the remaining documents and waits up to 10 minutes for the bulks in
			// flight.
			bulkProcessor.awaitClose(10, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before failing, so callers up the stack can still see
			// it.
			Thread.currentThread().interrupt();
			throw new ProfilingException(e);
		}
		// Checked only after the wait, so failures of the last bulks are reported too.
		if (bulkFailure != null) {
			throw new ProfilingException(bulkFailure.getMessage());
		}
	}

	public void refreshIndex() throws ProfilingException {
		execute(() -> client.indices().refresh(new RefreshRequest(getIndexName()), RequestOptions.DEFAULT));
	}

	/** Sets the configured replicas and gives the index its default refresh interval back. */
	public void updateReplicas() throws ProfilingException {
		// putNull resets the refresh interval to the index default, so new documents become
		// searchable without calling refreshIndex.
		execute(() -> client.indices().putSettings(new UpdateSettingsRequest(getIndexName())
				.settings(Settings.builder().put("index.number_of_replicas", indexConfiguration.getNumberOfReplicas())
						.putNull("index.refresh_interval")), RequestOptions.DEFAULT));
	}

	public SearchResponse search(SearchSourceBuilder searchSourceBuilder) throws ProfilingException {
		return execute(() -> client.search(new SearchRequest(getIndexName()).source(searchSourceBuilder), RequestOptions.DEFAULT));
	}

	public long count(QueryBuilder query) throws ProfilingException {
		return execute(() -> client.count(new CountRequest(getIndexName()).query(query), RequestOptions.DEFAULT).getCount());
	}

	public String getIndexName() {
		return indexConfiguration.getIndexName();
	}

	public long getIndexedDocumentCount() {
		return indexedDocumentCount.get();
	}

	/**
	 * Replaces the counter, e.g. with a count read back from the store.
	 */
	public void updateIndexedDocCount(long indexedDocCount) {
		indexedDocumentCount.set(indexedDocCount);
	}
}
