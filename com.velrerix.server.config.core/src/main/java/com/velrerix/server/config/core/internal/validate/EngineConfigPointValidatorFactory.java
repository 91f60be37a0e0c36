package com.velrerix.server.config.core.internal.validate;

import java.net.URL;

/**
 * Factory for configuration point validators based on schemas
 * 
 *
 */
public interface EngineConfigPointValidatorFactory {

    /**
     * Creates a config point validator from the given schema file URL
     * @param configPointSchemaURL ANTLR based DSL describing the configuration schema
     * @return config point validator for hooking up to rules on configuration nodes that need to be validated
     */
    ConfigValidator createConfigPointValidator (URL configPointSchemaURL);
}
