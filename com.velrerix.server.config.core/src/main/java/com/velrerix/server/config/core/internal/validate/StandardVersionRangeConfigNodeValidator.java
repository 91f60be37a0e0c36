/*
 * Accepts a scalar config node whose value parses as a Version lying inside the range given at
 * construction. Each failure logs its own event (non-scalar node, unparsable value, or value
 * outside the range) and makes validate return false.
 */
package com.velrerix.server.config.core.internal.validate;

import com.velrerix.server.common.math.Range;
import com.velrerix.server.common.math.Version;
import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ScalarConfigNode;
import com.velrerix.server.config.core.diagnostics.ConfigLogEvent;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;

public final class StandardVersionRangeConfigNodeValidator extends StandardScalarConfigNodeValidator {

	/**
	 * Fixed for the life of the validator; membership is decided solely by its contains method.
	 */
	private final Range<Version> versionRange;
	
	private static final LogService LOGGER = LogServiceFactory.getLogService();

	public StandardVersionRangeConfigNodeValidator(Range<Version> versionRange) {
		this.versionRange = versionRange;
	}

	@Override
	public boolean validate(ConfigNode configNode) {
		boolean valid = true;
		
		// Check if value is a valid Version
		
		ScalarConfigNode scalarConfigNode;
		try {
			scalarConfigNode = (ScalarConfigNode)configNode;
		} catch (ClassCastException ce) {
			LOGGER.log(ConfigLogEvent.INVALID_SCALAR, new Object[] { configNode.getPath() });
			return false;
		}

		try {		
			Version version = new Version((String)scalarConfigNode.getValue());
			
			// Reached only after a successful parse, so an unparsable value logs invalid-version
			// and never an out-of-range event.
			if (!this.versionRange.contains(version)) {
				LOGGER.log(ConfigLogEvent.VERSION_OUT_OF_RANGE, 
					new Object[] { scalarConfigNode.getPath(), scalarConfigNode.getValue() });
				valid = false;
			}
			
		} catch (NumberFormatException nfe) {
			LOGGER.log(ConfigLogEvent.INVALID_VERSION, 
				new Object[] { scalarConfigNode.getPath(), scalarConfigNode.getValue() });
			valid = false;
		}

		return valid;
	}

	/**
	 * Returns the same Range instance that was passed to the constructor.
	 */
	public Range<Version> getVersionRange() {
		return this.versionRange;
	}
}
