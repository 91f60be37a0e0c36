/*
 * Checks that a config node is a map whose key set exactly equals the key set of the validator map
 * given at construction, then runs each key's validator on the matching child node. Every problem
 * is logged rather than thrown, and validate returns false if any check fails.
 */
package com.velrerix.server.config.core.internal.validate;

import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.MapConfigNode;
import com.velrerix.server.config.core.diagnostics.ConfigLogEvent;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class StandardMapConfigNodeValidator implements ConfigValidator {
	
	/**
	 * Maps each expected key to the validator for its child node; its key set also defines the
	 * exact set of keys a valid map must have.
	 */
	private final Map<String, ConfigValidator> validatorMap;
	
	private static final LogService LOGGER = LogServiceFactory.getLogService();

	public StandardMapConfigNodeValidator(Map<String, ConfigValidator> validatorMap) {
		this.validatorMap = validatorMap;
	}

	@Override
	public boolean validate(ConfigNode configNode) {
		boolean valid = true;
		
		try {
			MapConfigNode mapConfigNode = (MapConfigNode)configNode;
			
			// Set equality ignores order, and the differences are built only on a mismatch: for
			// node keys {a,b,c} and expected {a,b,d}, c is logged as extra and d as missing.
			if (!mapConfigNode.getKeys().equals(this.validatorMap.keySet())) {
				Set<String> extraMaplets = new HashSet<String>(mapConfigNode.getKeys().size());
				extraMaplets.addAll(mapConfigNode.getKeys());
				extraMaplets.removeAll(this.validatorMap.keySet());
				for (String extraMaplet : extraMaplets) {
					LOGGER.log(ConfigLogEvent.EXTRA_MAPLET, new Object[] { mapConfigNode.getPath(), extraMaplet });
				}
				
				Set<String> missingMaplets = new HashSet<String>(this.validatorMap.keySet().size());
				missingMaplets.addAll(this.validatorMap.keySet());
				missingMaplets.removeAll(mapConfigNode.getKeys());
				for (String missingMaplet : missingMaplets) {
					LOGGER.log(ConfigLogEvent.MISSING_MAPLET, new Object[] { mapConfigNode.getPath(), missingMaplet });
				}
				valid = false;
			}

			// Child checks still run after a key mismatch, so one pass reports every fault; a null
			// child is skipped, since its absence was already logged as missing.
			for (String mapletName : this.validatorMap.keySet()) {
				ConfigNode mapletNode = mapConfigNode.getNode(mapletName);
				if (mapletNode != null) {
					ConfigValidator mapletValidator = getValidator(mapletName);
					if (!mapletValidator.validate(mapletNode)) {
						valid = false;
					}
				}
			}
		} catch (ClassCastException ce) {
			// Reached when the cast fails because the node is not a map, so no key or child checks
			// run for it.
			LOGGER.log(ConfigLogEvent.INVALID_MAP, new Object[] { configNode.getPath() });
			valid = false;
		}
		
		return valid;
	}

	public ConfigValidator getValidator(String key) {
		return this.validatorMap.get(key);
	}
}
