/*
 * Accepts a config node only when it is scalar and its value parses as a Version, logging an
 * invalid-scalar or invalid-version event with the node path otherwise.
 */
package com.velrerix.server.config.core.internal.validate;

import com.velrerix.server.common.math.Version;
import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ScalarConfigNode;
import com.velrerix.server.config.core.diagnostics.ConfigLogEvent;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;

final class StandardVersionConfigNodeValidator extends StandardScalarConfigNodeValidator {
	
	private static final LogService LOGGER = LogServiceFactory.getLogService();

	@Override
	public boolean validate(ConfigNode configNode) {
		boolean valid = true;
		
		// Check if value is a valid Version.
		
		ScalarConfigNode scalarConfigNode;
		try {
			// A non-scalar node returns false at once, as there is no value to parse.
			scalarConfigNode = (ScalarConfigNode)configNode;
		} catch (ClassCastException ce) {
			LOGGER.log(ConfigLogEvent.INVALID_SCALAR, new Object[] { configNode.getPath() });
			return false;
		}

		try {
			// The Version is discarded; only whether its constructor throws NumberFormatException
			// decides the result, and the logged event carries the raw value.
			new Version((String)scalarConfigNode.getValue());
		} catch (NumberFormatException nfe) {
			LOGGER.log(ConfigLogEvent.INVALID_VERSION, 
				new Object[] { scalarConfigNode.getPath(), scalarConfigNode.getValue() });
			valid = false;
		}

		return valid;
	}
}
