/*
 * Reads the malformed port until it returns null or stopProfiling is called. Each record's Record
 * and Error fields, plus a Group equal to the error, go into a document that is queued on the
 * store client. The returned count covers documents queued, not documents the store confirmed.
 */
package com.pb.spectrum.profiling.core;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.profiling.common.MalformedRecordsExceptionMarker;
import com.pb.spectrum.profiling.common.ProfilingConstants;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Indexes the records of the malformed port, each grouped by its error, and returns how many there
 * were. A failure sets the shared marker so that the main workers stop too.
 */
public class MalformedRecordsWorker implements Callable<Long> {
	private final InputPort malformedInputPort;
	private final ProfilingStoreClient profilingStoreClient;
	private final MalformedRecordsExceptionMarker malformedRecordsExceptionMarker;
	/**
	 * Atomic so that a stopProfiling call from another thread is seen at the next loop test; a
	 * record already read is still indexed.
	 */
	private final AtomicBoolean stopped = new AtomicBoolean(false);

	public MalformedRecordsWorker(InputPort malformedInputPort, ProfilingStoreClient profilingStoreClient,
			MalformedRecordsExceptionMarker malformedRecordsExceptionMarker) {
		this.malformedInputPort = malformedInputPort;
		this.profilingStoreClient = profilingStoreClient;
		this.malformedRecordsExceptionMarker = malformedRecordsExceptionMarker;
	}

	@Override
	public Long call() throws Exception {
		try {
			long records = 0;
			DataMap record;
			while (!stopped.get() && (record = malformedInputPort.read()) != null) {
				Map<String, Object> document = new HashMap<>();
				// Only the fields of PROF_MALFORMED_RECORDS_MAP are copied, so other keys of a
				// record are not stored.
				for (String field : ProfilingConstants.PROF_MALFORMED_RECORDS_MAP.keySet()) {
					document.put(field, record.get(field));
				}
				document.put("Group", record.get("Error"));
				profilingStoreClient.indexDocument(document);
				records++;
			}
			return records;
		} catch (Exception e) {
			// The marker is set before the rethrow, so the other workers can stop even though the
			// exception only reaches whoever runs this Callable.
			malformedRecordsExceptionMarker.isMalformedRecordsException().set(true);
			throw e;
		}
	}

	public void stopProfiling() {
		stopped.set(true);
	}
}
