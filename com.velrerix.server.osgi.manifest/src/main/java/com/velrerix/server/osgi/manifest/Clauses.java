package com.velrerix.server.osgi.manifest;

import com.velrerix.server.osgi.manifest.parse.FatalParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Renders header clauses as text and checks their names.
 */
final class Clauses {

    private Clauses() {
    }

    /**
     * Names joined by ';', then each attribute as <code>;a="v"</code> and each directive as
     * <code>;d:="v"</code>. Either map may be null.
     */
    static String clause(List<String> names, Map<String, String> attributes, Map<String, String> directives) {
        // Attributes come before directives, each map in its own iteration order. For example,
        // names [a, b] with attribute version=1 and directive x=y give a;b;version="1";x:="y".
        StringBuilder result = new StringBuilder(StringUtils.collectionToDelimitedString(names, ";"));
        append(result, attributes, "=");
        append(result, directives, ":=");
        return result.toString();
    }

    private static void append(StringBuilder result, Map<String, String> parameters, String separator) {
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                // The value goes between quotes as it stands.
                result.append(';').append(parameter.getKey()).append(separator).append('"').append(parameter.getValue()).append('"');
            }
        }
    }

    /** The entries' own text joined by ','. */
    static String join(List<?> entries) {
        return StringUtils.collectionToDelimitedString(entries, ",");
    }

    /** A comma-separated directive value as a list; null gives an empty list. */
    static List<String> split(String value) {
        List<String> result = new ArrayList<String>();
        for (String item : StringUtils.commaDelimitedListToStringArray(value)) {
            // Items are trimmed, so "a, b" gives [a, b].
            result.add(item.trim());
        }
        return result;
    }

    /**
     * Throws when the list is null or empty, or when any name is blank or only whitespace.
     */
    static void checkNames(String headerName, List<String> names) {
        if (names == null || names.isEmpty()) {
            throw new FatalParseException(headerName + " entry has no name.");
        }
        for (String name : names) {
            if (!StringUtils.hasText(name)) {
                throw new FatalParseException(headerName + " entry with an empty name is not valid.");
            }
        }
    }

    /**
     * Returns the enum constant whose name, lower-cased with '_' as '-', is the value (so
     * "resolve-time" gives RESOLVE_TIME), or the default for a null value.
     */
    static <E extends Enum<E>> E toEnum(Class<E> type, String headerName, String directive, String value, E defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        for (E constant : type.getEnumConstants()) {
            // The match is exact and case-sensitive against the untrimmed value, so "Resolve-Time"
            // matches nothing.
            if (constant.name().toLowerCase().replace('_', '-').equals(value)) {
                return constant;
            }
        }
        // Any value that matches no constant is fatal.
        throw new FatalParseException(headerName + " directive " + directive + ":=" + value + " does not parse.");
    }
}
