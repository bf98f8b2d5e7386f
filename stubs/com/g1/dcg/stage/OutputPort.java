// Stand-in for the dataflow server's stage API.
package com.g1.dcg.stage;

public interface OutputPort {
	void write(DataMap dataMap);
}
