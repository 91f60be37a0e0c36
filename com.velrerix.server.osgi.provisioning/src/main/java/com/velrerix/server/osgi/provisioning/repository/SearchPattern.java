package com.velrerix.server.osgi.provisioning.repository;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Encapsulating a search pattern e.g. <code>/foo/bar/{name}-{version}.jar</code>. Tokenises the pattern to a
 * {@link #getRootDir() root directory}, a list of {@link #getPatternElementCount() pattern elements}.
 * </p>
 *
 * <p>
 * Exposes the root directory and array of pattern elements.
 * </p>
 */
final class SearchPattern {

    /**
     * Matches ${name} or ${name::default}. The last capture group holds the text between the
     * braces.
     */
    private static final Pattern PROPERTY_PATTERN = Pattern.compile("(\\$\\{(([^\\}]+))\\})");

    private static final String PLACEHOLDER_END = "}";

    private static final String PLACEHOLDER_START = "{";

    /** SearchPattern.PatternElement will be held in <code>patternElements</code> in-order. */
    public static interface PatternElement {

        /** Test to see if the filename matches. */
        boolean matches(File file);
    }

    /**
     * Matches a name by the literal text before the first '{' and after the first '}'. For
     * example, "lib-{name}.jar" matches "lib-a.jar" and also "lib-.jar". Text after the first '}'
     * is compared literally.
     */
    private static class DynamicPatternElement implements PatternElement {

        private final String patternElement;

        private final String start;

        private final String end;

        public DynamicPatternElement(String patternElement) {
            int i = patternElement.indexOf('{');
            int j = patternElement.indexOf('}');
            start = patternElement.substring(0, i);
            end = patternElement.substring(j + 1);
            this.patternElement = patternElement;
        }

        /** {@inheritDoc} */
        public boolean matches(File file) {
            String name = file.getName();
            if (name.startsWith(start) && name.endsWith(end)) {
                return true;
            }
            return false;
        }

        /** {@inheritDoc} */ 
        @Override
        public String toString() {
            return this.patternElement;
        }        
    }

    /**
     * An exact, case-sensitive match of the whole file name.
     */
    private static class StaticPatternElement implements PatternElement {

        private final String patternElement;

        public StaticPatternElement(String patternElement) {
            this.patternElement = patternElement;
        }

        /** {@inheritDoc} */
        public boolean matches(File file) {
            return this.patternElement.equals(file.getName());
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return this.patternElement;
        }
    }

    /** Entire pattern, included before tokenising. */
    private final String pattern;

    /** The first part of pattern with no placeholders. */
    private final File rootDir;

    /** Ordered list of pattern elements. */
    private final PatternElement[] patternElements;

    SearchPattern(String pattern, String absoluteRoot) {
        this.pattern = pattern;
        
        // Properties are expanded first, so a property value can supply part of the root
        // directory.
        String expanded = expandProperties(pattern);
    
        // The root is everything before the last '/' that precedes the first '{'. The rest is
        // matched level by level. For example, "/foo/bar/{name}.jar" gives root "/foo/bar" and
        // match pattern "/{name}.jar".
        String rootDirPath = extractRootDirPath(expanded);
        String matchPattern = expanded.substring(rootDirPath.length());
        // A relative root is resolved against absoluteRoot when one is given, otherwise against
        // the working directory.
        if (absoluteRoot != null) {
            File rootDir = new File(rootDirPath);
            if (!rootDir.isAbsolute()) {
                this.rootDir = new File(absoluteRoot, rootDirPath);
            } else {
                this.rootDir = rootDir;
            }
        } else {
            this.rootDir = new File(rootDirPath);
        }
        
        // Fails at construction unless the root already exists as a directory.
        validateRootDir();
        this.patternElements = parsePattern(matchPattern);
    }

    private void validateRootDir() {
        if (!this.rootDir.exists()) {
            throw new IllegalArgumentException("Pattern '" + this.pattern + "' points to a non-existent root dir '" + this.rootDir.getAbsolutePath() + "'");
        }

        if (!this.rootDir.isDirectory()) {
            throw new IllegalArgumentException("Pattern '" + this.pattern + "' does not point to a valid root dir");
        }
    }

    private PatternElement[] parsePattern(String matchPattern) {
        // A pattern without placeholders has its whole path as root and no elements. The searcher
        // then reports only the root itself.
        if (matchPattern == null || matchPattern.trim().length() == 0) {//nothing to parse
            return new PatternElement[0];
        }
        
        if (matchPattern.startsWith("/")) {
            matchPattern = matchPattern.substring(1); // remove the path separator
        }
        
        // Each '/'-separated piece matches one directory level, in order.
        String[] patternPieces = matchPattern.split("/");
        PatternElement[] elements = new PatternElement[patternPieces.length];
        for (int x = 0; x < patternPieces.length; x++) {
            String piece = patternPieces[x];
            PatternElement pe;
            // Both braces are needed. A piece with only one brace is matched literally.
            if (piece.contains(PLACEHOLDER_START) && piece.contains(PLACEHOLDER_END)) {
                pe = new DynamicPatternElement(piece);
            } else {
                pe = new StaticPatternElement(piece);
            }
            elements[x] = pe;
        }
        
        return elements;
    }

    /**
     * Pulls out the substring from the pattern which represents the constant path of the pattern.
     * 
     * <p/>
     * 
     * The constant path may not be followed by a separator.
     * 
     * foo/bar/${baz}-${blah} -> foo/bar
     * 
     * blah/boo -> blah/boo
     */
    private String extractRootDirPath(String pattern) {
        int firstPlaceholder = pattern.indexOf(PLACEHOLDER_START);
        
        if (firstPlaceholder < 0) {
            return pattern;
        }

        String upToFirstPlaceholder = pattern.substring(0, firstPlaceholder);
        
        int endOfRootDir = upToFirstPlaceholder.lastIndexOf("/");
        
        if (endOfRootDir < 0) {
            return "";
        }
        else {
            return pattern.substring(0, endOfRootDir);
        }
    }

    File getRootDir() {
        return this.rootDir;
    }

    PatternElement getPatternElement(int index) {
        // An out-of-range index returns null rather than throwing.
        if (index >= 0 && index < patternElements.length) {
            return patternElements[index];
        } else {
            return null;
        }
    }

    int getPatternElementCount() {
        return this.patternElements.length;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return this.pattern;
    }

    /**
     * For each property definition ${some.property::default-value} (marked by surrounding ${}), the
     * property is replaced by the value retrieved from a system property with the name of the property,
     * or the specified default value (empty when none is given) if the property is not found. If the
     * property is defined then its value overrides any default value.
     */
    private static String expandProperties(String value) {
        StringBuffer buffer = new StringBuffer(value.length());     
        Matcher matcher = PROPERTY_PATTERN.matcher(value);
        // Three groups are defined, and the last one is the innermost: the text between "${" and
        // "}".
        int propertyGroup = matcher.groupCount();        
        String property = "";    
        while (matcher.find()) {
            String key = matcher.group(propertyGroup);              
            if (key.contains("::")) { 
                // For example, "${a.b::x}" uses system property a.b, or "x" when that property is
                // unset. Backslashes in property values become '/' so the result splits on '/'.
                // Defaults are used as written.
                String[] keyDefault = key.split("::", -1);
                property = System.getProperty(keyDefault[0]);
                if (property == null) {
                    property = keyDefault[1];                    
                } else {
                    property = property.replace('\\', '/');
                }  
            } else {                
                property = System.getProperty(matcher.group(propertyGroup), "").replace('\\', '/');                             
            }       
            matcher.appendReplacement(buffer, property);
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }    
}
