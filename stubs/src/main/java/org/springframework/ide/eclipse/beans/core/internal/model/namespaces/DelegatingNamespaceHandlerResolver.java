// Stand-in for the Spring tooling (not rebuilt): only the members the plugins call.
package org.springframework.ide.eclipse.beans.core.internal.model.namespaces;

import org.springframework.beans.factory.xml.DefaultNamespaceHandlerResolver;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.NamespaceHandlerResolver;

/** Resolves namespace handlers from the project's class loader (the beans config is not used here). */
public class DelegatingNamespaceHandlerResolver implements NamespaceHandlerResolver {
    private final NamespaceHandlerResolver resolver;

    public DelegatingNamespaceHandlerResolver(ClassLoader classLoader, Object beansConfig) {
        this.resolver = new DefaultNamespaceHandlerResolver(classLoader);
    }

    public NamespaceHandler resolve(String namespaceUri) {
        return resolver.resolve(namespaceUri);
    }
}
