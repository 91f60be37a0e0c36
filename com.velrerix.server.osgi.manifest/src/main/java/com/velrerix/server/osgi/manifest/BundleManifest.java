/*
 * Describes a bundle manifest as a set of typed headers. Each header is reached through a get/set
 * pair on the top-level interface. Headers with several entries get a nested header type that owns
 * a list of entry types. Header and entry types offer checkWellFormed for validation. toManifest
 * and write turn the typed view back into a plain manifest or text.
 */
package com.velrerix.server.osgi.manifest;

import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.osgi.framework.Version;

/**
 * Bundle manifest semantics are defined in the OSGi specification.
 * <p>
 * This interface is mainly wrapper around the Manifest object with some extra services.
 */
public interface BundleManifest {
	
	/**
	 * Each dynamic import entry carries a list of package names, which may contain wildcards, and
	 * its own attribute map.
	 */
	interface DynamicImportPackageHeader {
		
		interface DynamicPackageImport {
			List<String> getWildcardPackageNames();		
			Map<String, String> getAttributes();		
			void checkWellFormed();
		}
		
		List<DynamicPackageImport> getDynamicPackageImports();
		
		void setDynamicPackageImports(List<DynamicPackageImport> dynamicPackageImports);

		void checkWellFormed();
	}	

	/**
	 * Besides the name, a symbolic name carries a singleton flag, a fragment attachment mode and
	 * free attributes.
	 */
	interface BundleSymbolicName {
		
		enum FragmentAttachment {
			ALWAYS, // default
			NEVER,
			RESOLVE_TIME
		}
		
		boolean isSingleton();
		
		FragmentAttachment getFragmentAttachment();
		
		String getSymbolicName();
		
		Map<String, String> getAttributes();
		
		void setSymbolicName(String symbolicName);
	}

	/**
	 * LAZY is the only policy constant, and any extra settings travel in the directive map.
	 */
	interface BundleActivationPolicy {
		Map<String, String> getDirectives();
		
		enum Policy {
			LAZY
		}
		
		Policy getActivationPolicy();
	}
	
	/**
	 * Library imports carry a version range as a string, not a parsed version, along with a
	 * resolution and a sharing mode.
	 */
	interface ImportLibraryHeader {
		
		interface LibraryImport {
			
			enum Resolution {
				MANDATORY,
				OPTIONAL
			}
			
			enum Sharing {
				AUTOMATIC,
				SHARE,
				CLONE
			}
			
			String getLibraryName();
			
			String getVersionRange();
			
			Resolution getResolution();
			
			Sharing getSharing();
			
			Map<String, String> getAttributes();
			
			void checkWellFormed();			
		}
		
		List<LibraryImport> getImportedLibraries();
		
		void setImportedLibraries(List<LibraryImport> importedLibraries);

		void checkWellFormed();
	}	
	
	/**
	 * Nearly the same shape as a library import, but keyed by a bundle symbolic name and adding a
	 * boolean import-scope flag. Its Resolution and Sharing enums are separate types from the
	 * library ones and cannot be swapped for them.
	 */
	interface ImportBundleHeader {
		
		interface BundleImport {
			
			enum Resolution {
				MANDATORY,
				OPTIONAL
			}
			
			enum Sharing {
				AUTOMATIC,
				SHARE,
				CLONE
			}
			
			String getBundleSymbolicName();
			
			String getVersionRange();
			
			Resolution getResolution();
			
			Sharing getSharing();
			
			boolean getApplicationImportScope();
			
			void checkWellFormed();			
		}
		
		List<BundleImport> getImportedBundles();
		
		void setImportedBundles(List<BundleImport> importedBundles);

		void checkWellFormed();
    }
	
	/**
	 * Unlike the other import entries, one package import can name several packages that share a
	 * single attribute map and resolution.
	 */
	interface ImportPackageHeader {
		
		interface PackageImport {
			
			enum Resolution {
				MANDATORY,
				OPTIONAL
			}

			List<String> getPackageNames();
			
			void setPackageNames(List<String> packageNames);
			
			Map<String, String> getAttributes();
			
			Resolution getResolution();
			
			void setResolution(Resolution resolution);
			
			void checkWellFormed();			
		}
		
		List<PackageImport> getPackageImports();
		
		void setPackageImports(List<PackageImport> packageImports);

		void checkWellFormed();
    }

	/**
	 * A fragment host names exactly one bundle, so this header has no entry list. The extension
	 * value is optional data alongside the host's attributes.
	 */
	interface FragmentHostHeader {
		
		enum Extension {
			FRAMEWORK,
			BOOTCLASSPATH
		}
		
		String getBundleSymbolicName();
		
		void setBundleSymbolicName(String symbolicName);
		
		Map<String, String> getAttributes();
		
		Extension getExtension();
		
		void setExtension(Extension extension);
		
		void checkWellFormed();
	}

	/**
	 * Visibility decides whether a required bundle's packages are passed on to this bundle's
	 * dependents; the enum's default is marked on PRIVATE.
	 */
	interface RequireBundleHeader {
		
		interface RequireBundle {
			
			enum Resolution {
				MANDATORY,
				OPTIONAL
			}
			
			enum Visibility {
				// default
				PRIVATE,
				REEXPORT
			}

			String getBundleSymbolicName();
			
			void setBundleSymbolicName(String symbolicName);
			
			Map<String, String> getAttributes();
			
			Resolution getResolution();
			
			void setResolution(Resolution resolution);
			
			Visibility getVisibility();
			
			void setVisibility(Visibility visibility);
			
			void checkWellFormed();
		}
		
		List<RequireBundle> getRequiredBundles();
		
		void setRequiredBundles(List<RequireBundle> requiredBundles);

		void checkWellFormed();
	}
	
	/**
	 * Exports give their version as a typed org.osgi.framework Version, while imports keep version
	 * ranges as strings. The uses, mandatory, include and exclude directives are each exposed as a
	 * list of names.
	 */
	interface ExportPackageHeader {

		interface PackageExport {

			List<String> getPackageNames();
			
			Map<String, String> getAttributes();
			
			Version getVersion();
			
			List<String> getUses();
			List<String> getMandatory();
			List<String> getInclude();
			List<String> getExclude();
			
			void checkWellFormed();
		}
			
		List<PackageExport> getPackageExports();
		
		void setPackageExports(List<PackageExport> packageExports);

		void checkWellFormed();
    }

	List<String> getBundleClassPath();
	
	void setBundleClassPath(List<String> bundleClassPath);
	
	String getBundleDescription();
	
	void setBundleDescription(String bundleDescription);
	
	String getBundleDocUrl();
	
	void setBundleDocUrl(String bundleDocUrl);
	
	String getBundleName();
	
	void setBundleName(String bundleName);
	
	BundleSymbolicName getBundleSymbolicName();
	
	void setBundleSymbolicName(BundleSymbolicName bundleSymbolicName);
	
	String getBundleUpdateLocation();
	
	void setBundleUpdateLocation(String updateLocation);
	
	String getBundleVersion();
	
	void setBundleVersion(String bundleVersion);
	
	DynamicImportPackageHeader getDynamicImportPackageHeader();
	
	void setDynamicImportPackageHeader(DynamicImportPackageHeader dynamicImportPackageHeader);
	
	ExportPackageHeader getExportPackageHeader();
	
	void setExportPackageHeader(ExportPackageHeader exportPackageHeader);
	
	FragmentHostHeader getFragmentHostHeader();
	
	void setFragmentHostHeader(FragmentHostHeader fragmentHostHeader);
	
	ImportPackageHeader getImportPackageHeader();
	
	void setImportPackageHeader(ImportPackageHeader importPackageHeader);

	RequireBundleHeader getRequireBundleHeader();

	void setRequireBundleHeader(RequireBundleHeader requiredBundleHeader);
		
	ImportLibraryHeader getImportLibraryHeader();
	
	void setImportLibraryHeader(ImportLibraryHeader importLibraryHeader);

	ImportBundleHeader getImportBundleHeader();
	
	void setImportBundleHeader(ImportBundleHeader importBundleHeader);
    
    /**
     * The manifest version is an int here, unlike the other version values, which are strings.
     */
    int getBundleManifestVersion();
    
    void setBundleManifestVersion(int version);

    /**
     * toManifest yields a java.util.jar Manifest, and write sends the same content to a character
     * stream.
     */
    Manifest toManifest();
    
    void write(Writer writer);
    
    /*
     * Check that 2 manifests have the same behavior.
     */
    boolean isEquivalent(BundleManifest manifest);

	void setManifestVersion(String manifestVersion);
	String getManifestVersion();

	void setModuleScope(String moduleScope);
	String getModuleScope();

	void expandPackageLists();	
	
	public boolean isFragmentAutoAttach();
	
	public BundleActivationPolicy getBundleActivationPolicy();
	
	public void setBundleActivationPolicy(BundleActivationPolicy bundleActivationPolicy);
}
