/*
 * Accepts a node only if it is a ScalarConfigNode and logs an invalid-scalar event with its path
 * otherwise; the value itself is never inspected. The version validators extend this class but
 * replace validate with their own cast check.
 */
package com.velrerix.server.config.core.internal.validate;

import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ScalarConfigNode;
import com.velrerix.server.config.core.diagnostics.ConfigLogEvent;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;

class StandardScalarConfigNodeValidator implements ConfigValidator {
	
	private static final LogService LOGGER = LogServiceFactory.getLogService();

	public StandardScalarConfigNodeValidator() {
	}

	@Override
	public boolean validate(ConfigNode configNode) {
		boolean valid = true;
		
		if (configNode instanceof ScalarConfigNode == false) {
			LOGGER.log(ConfigLogEvent.INVALID_SCALAR, new Object[] { configNode.getPath() });
			valid = false;
		}
		
		return valid;
	}
}
