package com.velrerix.server.osgi.manifest;

import com.velrerix.server.osgi.manifest.parse.FatalParseException;
import com.velrerix.server.osgi.manifest.parse.HeaderDeclaration;

import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * A bundle import names a bundle or application to be imported.
 * 
 * <p>
 * It is described by a single import bundle symbolic name and an optional
 * version attribute. Further information can be attached using optional
 * directives:
 * 
 * directive ::= 'resolution' ':=' ('mandatory' | 'optional') |
 * 'import-scope' ':=' ('bundle' | 'application') | 'sharing' ':=' ('share' |
 * 'automatic' | 'clone')
 * 
 * The resolution directive determines whether the bundle or application must be
 * present or not in order for the importing bundle to be resolved.
 * 
 * Default: mandatory.
 * 
 * The import scope directive determines the boundaries within which this
 * bundle symbolic name must be uniquely determined.
 * 
 * If it states bundle, only Bundles within the Application are used to satisfy
 * the import.
 * 
 * If it states application, matching Applications are used to satisfy the
 * import.
 * 
 * Default: bundle.
 * 
 * To specify that the shared libraries a bundle relies upon must be shared with
 * that bundle, or cloned into it, the sharing directive can be used on the
 * Import-Library header.
 * 
 * If it states share, the bundle using this import entry must share any loaded
 * shared libraries with the bundle providing the shared library.
 * 
 * If it states clone, the loaded shared library must be cloned into the bundle
 * using this import entry.
 * 
 * If it states automatic, the decision about sharing or cloning of the shared
 * library is left up to the framework.
 * 
 * Default: automatic.
 */
public class StandardBundleImport extends AbstractImport
							implements BundleManifest.ImportBundleHeader.BundleImport {

	private final String bundleSymbolicName;
	private final Resolution resolution;
	private final String versionRange;
	private final Sharing sharing;
	private final boolean applicationImportScope;

	public StandardBundleImport (String bundleSymbolicName) {
		this.bundleSymbolicName = bundleSymbolicName;
		this.versionRange = getDefaultedVersionRange(null);
		this.resolution = Resolution.MANDATORY;
		this.sharing = Sharing.AUTOMATIC;
		this.applicationImportScope = false;
	}
	
	public StandardBundleImport (String bundleSymbolicName, String versionRange, 
				String resolutionString, String importScope) {

		this.bundleSymbolicName = bundleSymbolicName;
		this.versionRange = getDefaultedVersionRange(versionRange);
		// Null means mandatory, and an unrecognised value throws FatalParseException from this
		// constructor.
		this.resolution = resolveResolutionString(resolutionString);
		this.sharing = Sharing.AUTOMATIC;
		// Unlike parsing a declaration, any value other than "application", including null or an
		// unknown string, quietly gives bundle scope.
		this.applicationImportScope = "application".equals(importScope);
	}
	
	StandardBundleImport (HeaderDeclaration declaration) {
		// Only the first name is used, and a declaration with no names fails here before any
		// directive is checked.
		bundleSymbolicName = declaration.getNames().get(0);
				
		resolution = resolveResolutionString(declaration.getDirectives().get("resolution"));
		
		versionRange = getDefaultedVersionRange(declaration.getAttributes().get("version"));
		
		String sharingString = declaration.getDirectives().get("sharing");
		// Matching is exact and case-sensitive. Null or "automatic" gives AUTOMATIC, and any other
		// value fails the whole declaration.
		if (ObjectUtils.nullSafeEquals("share", sharingString)) {
			sharing = Sharing.SHARE;
		}
		else if (ObjectUtils.nullSafeEquals("clone", sharingString)) {
			sharing = Sharing.CLONE;
		}
		else if (sharingString == null || 
						ObjectUtils.nullSafeEquals("automatic", sharingString)) {
			sharing = Sharing.AUTOMATIC;
		}
		else {
			// import-library, bad directive
			throw new FatalParseException("Import-Library directive sharing:="
					+ sharingString + " does not parse.");
		}
		
		String promoteString = declaration.getDirectives().get("import-scope");
		// Only an exact "application" selects application scope. A missing directive or "bundle"
		// gives bundle scope, and any other value is fatal.
		if (ObjectUtils.nullSafeEquals("application", promoteString)) {
			applicationImportScope = true;
		}
		else if (ObjectUtils.nullSafeEquals("bundle", promoteString)) {
			applicationImportScope = false;
		}
		else if (promoteString == null) {
			// import-bundle
			applicationImportScope = false;
		}
		else {
			// import-bundle, bad directive
			throw new FatalParseException("Import-Bundle directive import-scope:="
					+ promoteString + " does not parse.");
		}
		
		// All attributes are copied, including version, so toString and equals see the raw
		// attribute values as well as the separately held versionRange.
		this.attributes.putAll(declaration.getAttributes());

	}

	public String getBundleSymbolicName() {
		return bundleSymbolicName;
	}
	public Resolution getResolution() {
		return resolution;
	}
	public String getVersionRange() {
		return versionRange;
	}
	public Sharing getSharing() {
		return sharing;
	}
	public boolean getApplicationImportScope() {
		return applicationImportScope;
	} 

	/**
	 * The constructors never check the name, so a null, empty or whitespace-only name is only
	 * caught when this is called.
	 */
	public void checkWellFormed() {
		if (!StringUtils.hasText(bundleSymbolicName)) {
			throw new FatalParseException("Import-Bundle" +
					" with an empty name is not valid.");
		}
	}
	
	public String toString () {
		StringBuffer result = new StringBuffer(20);
		result.append(bundleSymbolicName);
		toStringOfAttributes(result);
		toStringOfDirectives(result);		
		return result.toString();
	}

	/**
	 * Values are compared case-sensitively, so "Optional" is rejected rather than treated as
	 * optional.
	 */
	private Resolution resolveResolutionString(String resolutionString) {
		Resolution resolution;
		if (ObjectUtils.nullSafeEquals("optional", resolutionString)) {
			resolution = Resolution.OPTIONAL;
		}
		else if (resolutionString == null || 
				ObjectUtils.nullSafeEquals("mandatory", resolutionString)) {
			resolution = Resolution.MANDATORY;
		}
		else {
			throw new FatalParseException("Import-Bundle" +
					" directive resolution:=" + resolutionString + " does not parse.");
		}
		return resolution;
	}

	private void toStringOfAttributes(StringBuffer result) {
		// Each value is wrapped in double quotes, and the order follows the attribute map's key
		// iteration.
		for (String attrName : attributes.keySet()) {
			result.append(";").append(attrName).append("=").append("\"")
				.append(attributes.get(attrName)).append("\"");
		}
	}
		
	/**
	 * Only non-default directives are written, so mandatory resolution, automatic sharing and
	 * bundle scope are left out and read back as the same defaults when parsed again.
	 */
	private void toStringOfDirectives(StringBuffer result) {
		if (this.resolution == Resolution.OPTIONAL) {
			result.append(";").append("resolution").append(":=").append("optional");
		}
		
		if (this.sharing == Sharing.CLONE) {
			result.append(";").append("sharing").append(":=").append("clone");
		}
		else if (this.sharing == Sharing.SHARE) {
			result.append(";").append("sharing").append(":=").append("share");
		}
		
		if (this.applicationImportScope) {
			result.append(";").append("import-scope").append(":=").append("application");
		}
	}
	

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because this uses instanceof, a subclass instance can compare equal to this class.
		if (!(obj instanceof StandardBundleImport))
			return false;
		StandardBundleImport other = (StandardBundleImport) obj;
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		if (bundleSymbolicName == null) {
			if (other.bundleSymbolicName != null)
				return false;
		} else if (!bundleSymbolicName.equals(other.bundleSymbolicName))
			return false;
		if (resolution == null) {
			if (other.resolution != null)
				return false;
		} else if (!resolution.equals(other.resolution))
			return false;
		if (versionRange == null) {
			if (other.versionRange != null)
				return false;
		} else if (!versionRange.equals(other.versionRange))
			return false;
		if (sharing == null) {
			if (other.sharing != null)
				return false;
		} else if (!sharing.equals(other.sharing))
			return false;
		if (applicationImportScope != other.applicationImportScope)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		throw new UnsupportedOperationException();
	}

}
