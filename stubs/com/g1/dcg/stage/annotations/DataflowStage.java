// Stand-in for the dataflow server's stage API.
package com.g1.dcg.stage.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DataflowStage {
	String name();

	boolean isService();

	boolean isPalette();

	boolean allowDynamicInputPorts();

	boolean isPassthrough();
}
