// Stand-in for the dataflow server's stage API.
package com.g1.dcg.stage;

public interface InputPort {
	/** The next record; null at the end and on every later call. */
	DataMap read();
}
