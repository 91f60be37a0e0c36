package com.velrerix.server.control.core;

import java.util.Map;

/**
 * Exports objects as controls, so that they can be managed remotely, and retracts them again.
 */
public interface ControlExporter {

    /**
     * Export <code>control</code> under <code>controlInterface</code>, whose simple name becomes the control's type.
     */
    ControlHandle exportControl(Object control, Class<?> controlInterface);

    /**
     * Export <code>control</code> under <code>controlInterface</code> with the given, possibly <code>null</code>,
     * control properties.
     */
    ControlHandle exportControl(Object control, Class<?> controlInterface, Map<String, String> controlProperties);

    /**
     * Retract every control exported by this exporter.
     */
    void retractControls();
}
