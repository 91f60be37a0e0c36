package com.velrerix.server.serviceability.ffdc.aspects;

import org.aspectj.runtime.internal.CFlowCounter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import com.velrerix.server.serviceability.ffdc.FFDCService;

/**
 * Singleton aspect, written in the form ajc compiles an aspect to, that hands a RuntimeException
 * escaping woven code to the FFDCService registered in the framework, if there is one. The cflow
 * counter is held while the advice runs, so woven code called by the service is not coordinated.
 */
public final class FFDCCoordinator {

    public static final CFlowCounter ajc$cflowCounter$0 = new CFlowCounter();

    private static final FFDCCoordinator INSTANCE = new FFDCCoordinator();

    public static FFDCCoordinator aspectOf() {
        return INSTANCE;
    }

    public void ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(Throwable t) {
        // Raised before the lookup and the dump, so woven code they reach sees the counter valid
        // and skips the advice. The dec in finally keeps the count balanced when the dump throws.
        ajc$cflowCounter$0.inc();
        try {
            // Null outside a framework or for a class no bundle loaded. Each later step then
            // yields null, and nothing is dumped.
            Bundle bundle = FrameworkUtil.getBundle(FFDCCoordinator.class);
            BundleContext context = bundle == null ? null : bundle.getBundleContext();
            ServiceReference reference = context == null ? null : context.getServiceReference(FFDCService.class.getName());
            FFDCService service = reference == null ? null : (FFDCService) context.getService(reference);
            if (service != null) {
                try {
                    service.generateDump(t);
                } finally {
                    // Released even when generateDump throws, so the service's use count stays
                    // balanced.
                    context.ungetService(reference);
                }
            }
        } finally {
            ajc$cflowCounter$0.dec();
        }
    }
}
