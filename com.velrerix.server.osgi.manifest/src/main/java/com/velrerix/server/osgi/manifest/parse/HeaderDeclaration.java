package com.velrerix.server.osgi.manifest.parse;

import java.util.List;
import java.util.Map;

/**
 * One clause of a header: its names (paths) followed by its directives (<code>d:=v</code>) and
 * attributes (<code>a=v</code>), each map in declaration order.
 */
public final class HeaderDeclaration {

    private final List<String> names;

    private final Map<String, String> directives;

    private final Map<String, String> attributes;

    /**
     * The maps are stored as given. The parser passes LinkedHashMaps, so the getters return them
     * live and in declaration order.
     */
    HeaderDeclaration(List<String> names, Map<String, String> directives, Map<String, String> attributes) {
        this.names = names;
        this.directives = directives;
        this.attributes = attributes;
    }

    public List<String> getNames() {
        return names;
    }

    public Map<String, String> getDirectives() {
        return directives;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return names + " directives=" + directives + " attributes=" + attributes;
    }
}
