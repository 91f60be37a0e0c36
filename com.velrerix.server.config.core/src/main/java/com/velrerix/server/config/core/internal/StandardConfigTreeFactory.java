package com.velrerix.server.config.core.internal;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.common.math.Range;
import com.velrerix.server.common.math.Version;
import com.velrerix.server.config.core.ConfigTree;
import com.velrerix.server.config.core.ConfigTreeFactory;
import com.velrerix.server.config.core.FatalConfigurationException;
import com.velrerix.server.config.core.diagnostics.ConfigLogEvent;
import com.velrerix.server.config.core.internal.validate.ConfigValidator;
import com.velrerix.server.config.core.internal.validate.EngineConfigPointValidatorFactory;
import com.velrerix.server.config.core.internal.validate.StandardEngineConfigPointValidatorFactory;
import com.velrerix.server.config.core.internal.validate.StandardMapConfigNodeValidator;
import com.velrerix.server.config.core.internal.validate.StandardVersionRangeConfigNodeValidator;
import com.velrerix.server.kernel.core.SubsystemRegistry;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Manages and creates {@link JsonConfigTree} instances. It populates
 * configuration state, including user-supplied overriding configuration files.
 */
public class StandardConfigTreeFactory implements ConfigTreeFactory {

	private static final String CONFIG_RESOURCE_DIRECTORY = "/META-INF/";

	private static final Tracer TRACER = TracerFactory.createTracer(StandardConfigTreeFactory.class);

	private static final LogService LOGGER = LogServiceFactory.getLogService();

	private static final String BASENAME_VERSION_SEPARATOR = "-";
	
	
	public static final String CONFIG_FILEEXTENSION = ".config";

	public static final String CONFIG_SCHEMA_FILEEXTENSION = ".configschema";

	private final EngineConfigPointValidatorFactory configPointValidatorFactory;

	private final BootstrapConfiguration bootstrapConfiguration;

	private final Map<String, ConfigTree> configTreesToDump = new ConcurrentHashMap<String, ConfigTree>();

    private final BundleContext myContext;


	/**
	 * Construct a new StandardConfigTreeFactory
	 * 
	 * @param bootstrapConfiguration
	 *           provides command-line configuration information
	 */
	public StandardConfigTreeFactory(BootstrapConfiguration bootstrapConfiguration, SubsystemRegistry subsystemRegistry, BundleContext myContext) {
		configPointValidatorFactory = new StandardEngineConfigPointValidatorFactory();
		this.bootstrapConfiguration = bootstrapConfiguration;
		this.myContext = myContext;
	}

	/**
	 * Creates a new JsonConfigTree instance populated with the contents of the
	 * named configuration file, preferring a user-supplied config file where
	 * one exists. The supplied name is used only for the base name of the configuration file; the extension ".config" is
	 * automatically appended.
	 * 
	 * @param filename
	 *           the name of the config tree.
	 * @param configOwnerContext
	 *           the context of the config tree owner.
	 * @return a new JsonConfigTree instance.
	 */
	public ConfigTree createConfigTree(String filename, BundleContext configOwnerContext) {
		Bundle configOwner = configOwnerContext.getBundle();

		// The version range comes from the "version" entry of the tree's own schema, so the schema
		// is looked up before any config file is chosen.
		Range<Version> versionRange = getPreferredVersionRange(filename, configOwner);
		URL configURL = getUserSuppliedConfigFile(filename, versionRange);
		// A user-supplied file in a configured directory takes precedence over the copy under
		// /META-INF/ in the owning bundle.
		if (null == configURL) {
			configURL = configOwner.getResource(CONFIG_RESOURCE_DIRECTORY + filename + CONFIG_FILEEXTENSION);
		}
		if (null == configURL) {
			throw new FatalConfigurationException("Server configuration file '" + filename + "' not found");
		}
		JsonConfigTree configTree = new JsonConfigTree(configURL);
		for (String cpn : configTree.getConfigPointNames()) {
			// A config point without a schema in the owning bundle gets no validator and is only
			// traced as a warning.
			ConfigValidator cpValidator = getConfigPointValidator(cpn, configOwner);
			if (cpValidator != null) {
				configTree.setConfigPointValidator(cpn, cpValidator);
			}
			configTree.registerConfigPointService(cpn, myContext);
			TRACER.traceInfo("Configuration point '%s' is set to '%s'", cpn, configTree.getConfigPoint(cpn));
		}

		// Validation runs only after every point's validator has been attached; a failure aborts
		// startup with the file's URL in the message.
		if (!configTree.validate()) {
			throw new FatalConfigurationException("Server configuration file '" + configURL + "' has invalid contents");
		}

		// A later call with the same name replaces the earlier tree in the dump map.
		configTreesToDump.put(filename, configTree);

		return configTree;
	}

	private Range<Version> getPreferredVersionRange(String name, Bundle configOwner) {
		Range<Version> versionRange = null;
		ConfigValidator v = getConfigPointValidator(name, configOwner);
		if (v instanceof StandardMapConfigNodeValidator) {
			ConfigValidator versionValidator = ((StandardMapConfigNodeValidator) v).getValidator("version");
			if (versionValidator instanceof StandardVersionRangeConfigNodeValidator) {
				versionRange = ((StandardVersionRangeConfigNodeValidator) versionValidator).getVersionRange();
			}
		}

		if (null == versionRange) {
			// When the schema gives no version range, this range excludes its only endpoint at
			// both ends and so contains no version, which means selectCandidate always falls back
			// to the highest version found.
			versionRange = new Range<Version>(Version.MINIMUM_VERSION, false, Version.MINIMUM_VERSION, false);
		}
		return versionRange;
	}

	private ConfigValidator getConfigPointValidator(String name, Bundle configOwner) {
		ConfigValidator result = null;
		URL configPointSchemaURL = configOwner.getResource(CONFIG_RESOURCE_DIRECTORY + name + CONFIG_SCHEMA_FILEEXTENSION);
		if(null==configPointSchemaURL) {
			TRACER.traceWarning("Configuration schema '%s' missing from bundle '%s'", name, configOwner);
		} else {
			result = configPointValidatorFactory.createConfigPointValidator(configPointSchemaURL);
		}
		return result;
	}

	/**
	 * For the given configuration name, attempts to locate a configuration
	 * file. Checks for the existence of a file of the correct name in any of the
	 * user-supplied configuration directories.
	 * 
	 * @param baseName
	 *           the name of the configuration file without the .config
	 *           extension.
	 * @param versionRange
	 *           the preferred range of configuration file versions.
	 * @return a URL describing the configuration file, or <tt>null</tt> if none
	 *         is found.
	 * @throws FatalConfigurationException
	 *            if the user-supplied config file can't be turned into a
	 *            {@code URL}.
	 */
	private URL getUserSuppliedConfigFile(String baseName, Range<Version> versionRange) {
		URL result = null;
		// Directories are searched in configured order and the first one holding any acceptable
		// candidate wins, even if a later directory holds a higher version.
		for (File configDir : getConfigDirectories()) {
			result = getUserSuppliedConfigFile(configDir, baseName, versionRange);
			if (null != result) {
				break;
			}
		}
		return result;
	}

	/**
	 * For the given configuration name, attempts to locate a configuration
	 * file. Checks for the existence of a file of the correct name in the given
	 * directory.
	 * 
	 * @param configDir
	 *           the existing directory to scan for possible config files.
	 * 
	 * @param baseName
	 *           the name of the configuration file without the .config
	 *           extension.
	 * @param versionRange
	 *           the preferred range of configuration file versions.
	 * @return a URL describing the configuration file, or <tt>null</tt> if none
	 *         is found.
	 * @throws FatalConfigurationException
	 *            if the user-supplied config file can't be turned into a
	 *            {@code URL}.
	 */
	private URL getUserSuppliedConfigFile(File configDir, final String baseName, Range<Version> versionRange) {
		URL result = null;
		// A null directory means no match rather than an error.
		if (null == configDir) {
			return result;
		}
		// File.list returns null if the directory cannot be listed, and selectCandidate reads its
		// length without a null check.
		String[] configFilenames = configDir.list(new FilenameFilter() {
			public boolean accept(File f, String name) {
				// The prefix test alone would also accept longer names such as "basename2.config";
				// selectCandidate rejects those because their suffix neither is empty nor starts
				// with "-".
				return (name.startsWith(baseName) && name.endsWith(CONFIG_FILEEXTENSION));
			}
		});
		String candidateFilename = selectCandidate(baseName, versionRange, configFilenames);
		if (null != candidateFilename) {
			File candidateFile = new File(configDir.getAbsolutePath() + File.separatorChar + candidateFilename);
			// A file that was selected but cannot be read stops configuration rather than falling
			// back to another file or to the bundle default.
			if (candidateFile.canRead()) {
				TRACER.traceInfo("Selected configuration file '%s' for '%s' configuration", candidateFile
						.getAbsolutePath(), baseName);
			} else {
				throw new FatalConfigurationException("Cannot read Server configuration file '"
						+ candidateFile.getAbsolutePath() + "'");
			}

			try {
				result = candidateFile.toURL();
			} catch (MalformedURLException e) {
				throw new FatalConfigurationException("Bad URL created for configuration file", e);
			}
		}
		return result;
	}

	String selectCandidate(String baseName, Range<Version> versionRange, String[] configFilenames) {
		String result = null;

		// An empty listing yields null, and the caller then falls back to the bundle's own
		// resource.
		if (0 == configFilenames.length) {
			return result;
		}

		Version currentHighestVersion = Version.MINIMUM_VERSION;
		String currentHighestVersionCandidate = null;

		Version currentHighestPrefVersion = Version.MINIMUM_VERSION;
		String currentHighestPrefVersionCandidate = null;

		// A file name passes only if it is the base name plus ".config", or the base name, "-", a
		// parseable version and ".config"; "basename-1.2.config" gives version 1.2,
		// "basename.config" gives the minimum version. Any other suffix, including a bare "-", is
		// logged as invalid and never chosen.
		for (String configFilename : configFilenames) {
			Version candidateVersion = null;
			String suffix = configFilename.substring(baseName.length(), configFilename.length()
					- CONFIG_FILEEXTENSION.length());
			if (suffix.startsWith(BASENAME_VERSION_SEPARATOR)) {
				String versionPart = suffix.substring(BASENAME_VERSION_SEPARATOR.length());
				if (0 != versionPart.length()) {
					try {
						candidateVersion = new Version(versionPart);
					} catch (Exception ignore) {
						//candidateVersion will be null
					}
				}
			} else if (0 == suffix.length()) {
				candidateVersion = Version.MINIMUM_VERSION;
			}
			if (null != candidateVersion) {
				// The comparison uses ">=", so among equal versions (such as "1.0" and "1.0.0" if
				// they compare equal) the file listed later wins; the order comes from File.list
				// and is not fixed.
				if (0 <= candidateVersion.compareTo(currentHighestVersion)) {
					currentHighestVersion = candidateVersion;
					currentHighestVersionCandidate = configFilename;
				}
				// A file inside the preferred range always beats a higher version outside it; the
				// overall highest is used only when nothing falls in the range.
				if (versionRange.contains(candidateVersion) && 0 <= candidateVersion.compareTo(currentHighestPrefVersion)) {
					currentHighestPrefVersion = candidateVersion;
					currentHighestPrefVersionCandidate = configFilename;
				}

			} else {
				LOGGER.log(ConfigLogEvent.INVALID_CONFIG_FILENAME, configFilename);
			}
		}

		if (null != currentHighestPrefVersionCandidate) {
			result = currentHighestPrefVersionCandidate;
		} else if (null != currentHighestVersionCandidate) {
			result = currentHighestVersionCandidate;
		}
		return result;
	}

	/*
	 * Initializes a List of File instances from the config paths of the
	 * bootstrap configuration. Relative paths are relative to the
	 * home directory.
	 */
	private List<File> getConfigDirectories() {
		List<File> configDirectories = new ArrayList<File>(1);

		for (String configDirName : bootstrapConfiguration.getConfigPaths()) {
			File configDir = new File(configDirName);
			// A relative path is resolved against the home directory, so "config" becomes
			// "<home>/config".
			if (!configDir.isAbsolute()) {
				configDir = new File(bootstrapConfiguration.getHomeDirectory(), configDirName);
			}

			// A path that is missing or is not a directory is logged and skipped, and the
			// remaining paths are still searched.
			if (!configDir.isDirectory()) {
				// config dir argument wasn't a directory, log an error
				LOGGER.log(ConfigLogEvent.INVALID_CONFIG_DIRECTORY, configDir.getAbsolutePath());
			} else {
				configDirectories.add(configDir);
			}
		}
		return configDirectories;
	}

    public Map<String, ConfigTree> getConfigTreesMap() {
        // This is the live concurrent map and not a copy, so callers see trees added later and can
        // change its contents.
        return this.configTreesToDump;
    }

}
