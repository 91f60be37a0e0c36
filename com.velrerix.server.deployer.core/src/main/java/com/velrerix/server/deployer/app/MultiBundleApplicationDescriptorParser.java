package com.velrerix.server.deployer.app;

import com.velrerix.server.common.math.Version;
import com.velrerix.server.deployer.core.DeployerLogEvent;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.parse.DeployerBundleManifest;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;

import java.util.jar.Attributes;

import org.springframework.util.StringUtils;

/**
 * This class provides methods for parsing meta data for a physical application from
 * bundle manifests into {@link MultiBundleApplicationDescriptor}s.
 */
final class MultiBundleApplicationDescriptorParser {
	
	/**
	 * Used when the version header is absent or blank.
	 */
	private static final String DEFAULT_APPLICATION_VERSION = "0";
	private static final String SYMBOLIC_NAME_ATTRIBUTE = "application-symbolicname";
	/**
	 * One or more dot-separated segments of letters, digits, '-' or '_'. "a.b-c" matches, but
	 * "a..b", ".a" and "a." do not.
	 */
	private static final String SYMBOLIC_NAME_REGEX = "[-_0-9a-zA-Z]+(\\.[-_0-9a-zA-Z]+)*";
	private static final String NAME_ATTRIBUTE = "application-name";
	private static final String DESCRIPTION_ATTRIBUTE = "application-description";
	private static final String VERSION_ATTRIBUTE = "application-version";
	private static final LogService LOGGER = LogServiceFactory.getLogService();
	
	/**
	 * Parse the specified {@code manifest} that is part of a multiple bundle application and
	 * output an {@code MultiBundleApplicationDescriptor}.
	 * 
	 * @param manifest a non-null manifest
	 * @return a non-null {@code MultiBundleApplicationDescriptor}
	 * @throws DeploymentException if error occurs during parsing process
	 */
	public MultiBundleApplicationDescriptor parse(DeployerBundleManifest manifest) throws DeploymentException {
		return parseApplicationElement(manifest.getMainAttributes());
	}
	
	/**
	 * Parse a set of Attributes corresponding to the OSGi application symbolic name, version, 
	 * name and description headers from a descriptor of a physical multiple bundle application
	 * and output an {@code MultiBundleApplicationDescriptor}.
	 * 
	 * @param attributes a non-null set of Attributes corresponding to the OSGi application headers
	 * @return a non-null {@code MultiBundleApplicationDescriptor}
	 * @throws DeploymentException if there is any error while attempting to parse the content
	 */
	private MultiBundleApplicationDescriptor parseApplicationElement(Attributes attributes) throws DeploymentException {
		// Get the application symbolic name and check syntax to ensure it is in dotted form
		String symbolicName = attributes.getValue(SYMBOLIC_NAME_ATTRIBUTE);
		// hasText rejects null, empty and whitespace-only values, and it runs before matches(),
		// which would fail on null.
		if (!StringUtils.hasText(symbolicName)) {
			LOGGER.log(DeployerLogEvent.APP_SYMBOLIC_NAME_MISSING, attributes.entrySet());
			throw new DeploymentException("OSGi application symbolic name missing");
		} 
		else if (!symbolicName.matches(SYMBOLIC_NAME_REGEX)) {
			LOGGER.log(DeployerLogEvent.APP_SYMBOLIC_NAME_BAD_SYNTAX, attributes.entrySet());
			throw new DeploymentException(new StringBuilder("OSGi application symbolic name '").append(symbolicName).append("' has invalid syntax").toString());
		} 
		
		// Get the application version value if it exists, defaulting to "0" otherwise
		String versionValue = attributes.getValue(VERSION_ATTRIBUTE);
		if (!StringUtils.hasText(versionValue)) {
			versionValue = DEFAULT_APPLICATION_VERSION;
		}

		// Check that the value can be converted into a Version instance
		Version version;
		// Only NumberFormatException from the Version constructor is turned into a
		// DeploymentException; other runtime exceptions propagate unchanged.
		try {
			version = new Version(versionValue);
		} catch (NumberFormatException e) {
			LOGGER.log(DeployerLogEvent.APP_VERSION_INVALID, versionValue, attributes.entrySet());
			throw new DeploymentException("OSGi application version invalid");
		}

		// These headers are optional and unvalidated, so both may be null in the descriptor.
		String name = attributes.getValue(NAME_ATTRIBUTE);
		String description = attributes.getValue(DESCRIPTION_ATTRIBUTE);
		
		return new MultiBundleApplicationDescriptor(symbolicName, version, name, description);
	}
}
