/*
 * At construction, reads every descriptor the class loader finds into one map from rule name to
 * metadata, which getDeployedRuleInfo then looks up. Descriptors are read only in the constructor.
 */
package com.pb.spectrum.profiling.common.deployable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Knows the deployed rules: a rule is deployed by putting its class and a META-INF/profiling-rules.json
 * descriptor (rule name -> metadata) on the class path.
 */
public class RulesDeploymentManager {
	static final String DESCRIPTOR = "META-INF/profiling-rules.json";

	private final Map<String, DeployedRulesMetadata> deployedRules = new HashMap<>();
	private Log log = LogFactory.getLog(getClass());

	public RulesDeploymentManager() throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		TypeReference<Map<String, DeployedRulesMetadata>> type = new TypeReference<Map<String, DeployedRulesMetadata>>() {
		};
		// getResources returns every copy on the class path, for instance one in the example
		// folder and one in a rule jar. putAll lets a later descriptor replace an entry of the
		// same name.
		Enumeration<URL> descriptors = getClass().getClassLoader().getResources(DESCRIPTOR);
		while (descriptors.hasMoreElements()) {
			URL descriptor = descriptors.nextElement();
			// A descriptor that is not a JSON object of this shape makes the constructor throw, so
			// no manager is built.
			Map<String, DeployedRulesMetadata> rules = objectMapper.readValue(descriptor, type);
			log.debug("Deployed rules " + rules.keySet() + " from " + descriptor);
			deployedRules.putAll(rules);
		}
	}

	public DeployedRulesMetadata getDeployedRuleInfo(String ruleName) {
		// Returns null for a rule name no descriptor declares.
		return deployedRules.get(ruleName);
	}
}
