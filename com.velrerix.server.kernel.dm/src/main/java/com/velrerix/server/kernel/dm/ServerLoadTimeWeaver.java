package com.velrerix.server.kernel.dm;

import org.springframework.context.weaving.DefaultContextLoadTimeWeaver;

/**
 * Takes the place of the <code>loadTimeWeaver</code> bean that <code>&lt;context:load-time-weaver/&gt;</code>
 * defines (a {@link DefaultContextLoadTimeWeaver} with no properties), so it keeps that definition's
 * behaviour: the bundle's class loader is woven through it.
 */
public final class ServerLoadTimeWeaver extends DefaultContextLoadTimeWeaver {
}
