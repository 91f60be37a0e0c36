package com.velrerix.server.config.core.internal.validate;

import com.velrerix.server.config.core.ConfigNode;

/**
 * Runs a configuration point validator against some configuration data  
 * 
 *
 */
public interface ConfigValidator {
    
    /**
     * Determines configuration posted at this config point is valid
     * 
     * @param configNode node to validate
     * @return true if valid false otherwise
     */
    @SuppressWarnings("unchecked")
    boolean validate (final ConfigNode configNode);
}
