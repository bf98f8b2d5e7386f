// Stand-in for the dataflow server's stage API.
package com.g1.dcg.stage;

import java.util.Map;

public interface StageContext {
	Map getOptions();

	/** The port at that index, or null when it is not connected. */
	InputPort getInputPort(int index);

	OutputPort getOutputPort(String name);
}
