// Stand-in for the SDK that profiling rules are written with.
package com.pb.spectrum.productsdk.profiling;

public class ProfilingRuleProcessingException extends Exception {
	public ProfilingRuleProcessingException(Throwable cause) {
		super(cause);
	}
}
