/*
 * Turns manifest text and single header values into editable objects, and builds empty ones for
 * code that assembles a manifest by hand. Each parse method runs the text through the one shared
 * HeaderParser into HeaderDeclaration clauses. It then maps each clause, or each name within a
 * clause, to a Standard* entry and wraps the list in the matching header object. Create methods
 * return entries and headers with fresh or default content. Whole manifests are wrapped in
 * StandardBundleManifest along with this factory, so that manifest can call back here to parse or
 * build its header values.
 */
package com.velrerix.server.osgi.manifest;

import com.velrerix.server.osgi.manifest.StandardDynamicImportPackageHeader.StandardDynamicPackageImport;
import com.velrerix.server.osgi.manifest.StandardExportPackageHeader.StandardPackageExport;
import com.velrerix.server.osgi.manifest.StandardImportLibraryHeader.StandardLibraryImport;
import com.velrerix.server.osgi.manifest.StandardImportPackageHeader.StandardPackageImport;
import com.velrerix.server.osgi.manifest.StandardRequireBundleHeader.StandardRequireBundle;
import com.velrerix.server.osgi.manifest.parse.FatalParseException;
import com.velrerix.server.osgi.manifest.parse.HeaderDeclaration;
import com.velrerix.server.osgi.manifest.parse.HeaderParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.springframework.util.FileCopyUtils;

/**
 * Builds manifests and header values, parsing header text with a {@link HeaderParser}. Bad header
 * text throws {@link FatalParseException}.
 */
public final class StandardBundleManifestFactory implements BundleManifestFactory {

    /**
     * One parser instance serves every parse method in this class; no other state is kept, so
     * results depend only on the text passed in.
     */
    private final HeaderParser parser = new HeaderParser();

    /**
     * Reads the manifest text and closes the reader.
     */
    public BundleManifest createBundleManifest(Reader reader) {
        try {
            // The whole reader is buffered into a String before parsing, so the manifest is parsed
            // from text held in memory.
            String text = FileCopyUtils.copyToString(reader);
            // java.util.jar.Manifest ignores a last line without a line end.
            Manifest manifest = new Manifest(new ByteArrayInputStream((text + "\n").getBytes("UTF-8")));
            // The factory passes itself so the manifest can turn its raw attribute strings into
            // header objects through the parse methods here.
            return new StandardBundleManifest(manifest, this);
        } catch (IOException e) {
            // Only the IOException message is carried over; the original exception is not attached
            // as a cause.
            throw new FatalParseException("Unable to read manifest: " + e.getMessage());
        }
    }

    /**
     * An empty manifest with Manifest-Version 1.0.
     */
    public BundleManifest createBundleManifest() {
        Manifest manifest = new Manifest();
        // Without a Manifest-Version main attribute, java.util.jar.Manifest writes out no main
        // attributes, so an empty manifest gets version 1.0 up front.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        return new StandardBundleManifest(manifest, this);
    }

    /**
     * Parse problems are thrown, never collected, so there is nothing to report.
     */
    public String[] isParseClean() {
        return new String[0];
    }

    public BundleManifest.DynamicImportPackageHeader parseDynamicImportPackageHeader(String s) {
        List<BundleManifest.DynamicImportPackageHeader.DynamicPackageImport> entries = new ArrayList<BundleManifest.DynamicImportPackageHeader.DynamicPackageImport>();
        // Each clause becomes one entry holding all of its names as patterns; the clause's
        // directives are not kept for dynamic imports.
        for (HeaderDeclaration declaration : parser.parseHeader(s)) {
            entries.add(new StandardDynamicPackageImport(declaration.getNames(), declaration.getAttributes()));
        }
        return createDynamicImportPackageHeader(entries);
    }

    public BundleManifest.DynamicImportPackageHeader createDynamicImportPackageHeader(
        List<BundleManifest.DynamicImportPackageHeader.DynamicPackageImport> dynamicPackageImports) {
        return new StandardDynamicImportPackageHeader(dynamicPackageImports);
    }

    public BundleManifest.DynamicImportPackageHeader.DynamicPackageImport createDynamicPackageImport() {
        return new StandardDynamicPackageImport();
    }

    public BundleManifest.ExportPackageHeader parseExportPackageHeader(String s) {
        List<BundleManifest.ExportPackageHeader.PackageExport> entries = new ArrayList<BundleManifest.ExportPackageHeader.PackageExport>();
        for (HeaderDeclaration declaration : parser.parseHeader(s)) {
            // Names, directives and attributes are handed over as the parser returned them, so the
            // entry holds the declaration's own maps.
            entries.add(new StandardPackageExport(declaration.getNames(), declaration.getDirectives(), declaration.getAttributes()));
        }
        return createExportPackageHeader(entries);
    }

    public BundleManifest.ExportPackageHeader createExportPackageHeader(List<BundleManifest.ExportPackageHeader.PackageExport> packageExports) {
        return new StandardExportPackageHeader(packageExports);
    }

    public BundleManifest.ExportPackageHeader.PackageExport createPackageExport() {
        return new StandardPackageExport(new ArrayList<String>(), new LinkedHashMap<String, String>(),
            new LinkedHashMap<String, String>());
    }

    public BundleManifest.FragmentHostHeader parseFragmentHostHeader(String s) {
        // Fails unless the text is one clause with one name, so getNames().get(0) below always has
        // an element.
        HeaderDeclaration declaration = single("Fragment-Host", s);
        return new StandardFragmentHostHeader(declaration.getNames().get(0), declaration.getDirectives(), declaration.getAttributes());
    }

    public BundleManifest.ImportPackageHeader parseImportPackageHeader(String s) {
        List<BundleManifest.ImportPackageHeader.PackageImport> entries = new ArrayList<BundleManifest.ImportPackageHeader.PackageImport>();
        for (HeaderDeclaration declaration : parser.parseHeader(s)) {
            // The import starts empty and is filled in place; only the resolution directive is
            // read from the clause, and any other directive is dropped.
            StandardPackageImport packageImport = new StandardPackageImport();
            packageImport.getPackageNames().addAll(declaration.getNames());
            packageImport.getAttributes().putAll(declaration.getAttributes());
            // A missing resolution directive falls back to MANDATORY, so "p" and
            // "p;resolution:=mandatory" give the same import.
            packageImport.setResolution(Clauses.toEnum(BundleManifest.ImportPackageHeader.PackageImport.Resolution.class,
                "Import-Package", "resolution", declaration.getDirectives().get("resolution"),
                BundleManifest.ImportPackageHeader.PackageImport.Resolution.MANDATORY));
            entries.add(packageImport);
        }
        return createImportPackageHeader(entries);
    }

    public BundleManifest.ImportPackageHeader createImportPackageHeader(List<BundleManifest.ImportPackageHeader.PackageImport> packageImports) {
        return new StandardImportPackageHeader(packageImports);
    }

    public BundleManifest.ImportBundleHeader createImportBundleHeader(List<BundleManifest.ImportBundleHeader.BundleImport> importedBundles) {
        return new StandardImportBundleHeader(importedBundles);
    }

    public BundleManifest.ImportPackageHeader.PackageImport createPackageImport() {
        return new StandardPackageImport();
    }

    public BundleManifest.RequireBundleHeader.RequireBundle createRequireBundle(String bundleSymbolicName) {
        return new StandardRequireBundle(bundleSymbolicName);
    }

    public BundleManifest.RequireBundleHeader parseRequireBundleHeader(String s) {
        List<BundleManifest.RequireBundleHeader.RequireBundle> entries = new ArrayList<BundleManifest.RequireBundleHeader.RequireBundle>();
        // A clause with several names gives one entry per name; for "a;b;bundle-version=1" both
        // entries are built from the same directives and attributes map, so an in-place attribute
        // edit on one shows on the other.
        for (HeaderDeclaration declaration : parser.parseHeader(s)) {
            for (String name : declaration.getNames()) {
                entries.add(new StandardRequireBundle(name, declaration.getDirectives(), declaration.getAttributes()));
            }
        }
        return new StandardRequireBundleHeader(entries);
    }

    public BundleManifest.ImportLibraryHeader parseImportLibraryHeader(String s) {
        List<BundleManifest.ImportLibraryHeader.LibraryImport> entries = new ArrayList<BundleManifest.ImportLibraryHeader.LibraryImport>();
        for (HeaderDeclaration declaration : parser.parseHeader(s)) {
            // As in Require-Bundle, each name becomes its own library import; each one copies the
            // clause's attributes into its own map, so entries do not share them.
            for (String name : declaration.getNames()) {
                entries.add(new StandardLibraryImport(name, declaration.getDirectives(), declaration.getAttributes()));
            }
        }
        return new StandardImportLibraryHeader(entries);
    }

    public BundleManifest.ImportBundleHeader parseImportBundleHeader(String s) {
        List<BundleManifest.ImportBundleHeader.BundleImport> entries = new ArrayList<BundleManifest.ImportBundleHeader.BundleImport>();
        for (HeaderDeclaration declaration : parser.parseHeader(s)) {
            // Unlike Require-Bundle and Import-Library, one entry is made per clause, and the
            // whole declaration is handed to StandardBundleImport.
            entries.add(new StandardBundleImport(declaration));
        }
        return createImportBundleHeader(entries);
    }

    public BundleManifest.ImportLibraryHeader.LibraryImport createLibraryImport(String libraryName) {
        return new StandardLibraryImport(libraryName);
    }

    public BundleManifest.BundleSymbolicName parseBundleSymbolicName(String s) {
        HeaderDeclaration declaration = single("Bundle-SymbolicName", s);
        return new StandardBundleSymbolicName(declaration.getNames().get(0), declaration.getDirectives(), declaration.getAttributes());
    }

    public BundleManifest.BundleSymbolicName createBundleSymbolicName(String symbolicName) {
        return new StandardBundleSymbolicName(symbolicName);
    }

    /**
     * Only the lazy policy is defined; any other policy is fatal.
     */
    public BundleManifest.BundleActivationPolicy parseBundleActivationPolicy(String s) {
        // The single name must be exactly "lazy"; case is not ignored, so "Lazy" is rejected
        // below.
        HeaderDeclaration declaration = single("Bundle-ActivationPolicy", s);
        if (!"lazy".equals(declaration.getNames().get(0))) {
            throw new FatalParseException("Bundle-ActivationPolicy '" + s + "' does not parse.");
        }
        // Only the directives are kept; attributes on the clause are dropped.
        return new StandardBundleActivationPolicy(declaration.getDirectives());
    }

    public BundleManifest.ImportBundleHeader.BundleImport createBundleImport(String name) {
        return new StandardBundleImport(name);
    }

    /** The header's only clause, which must have one name. */
    private HeaderDeclaration single(String headerName, String s) {
        // For "a,b" the parser yields two declarations and the check fails; an empty header yields
        // no declarations and also fails.
        List<HeaderDeclaration> declarations = parser.parseHeader(s);
        if (declarations.size() != 1 || declarations.get(0).getNames().size() != 1) {
            throw new FatalParseException(headerName + " '" + s + "' must have exactly one name.");
        }
        return declarations.get(0);
    }
}
