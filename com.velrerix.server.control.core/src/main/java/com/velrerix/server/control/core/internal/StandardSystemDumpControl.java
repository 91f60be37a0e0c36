/*
 * Exports itself as a SystemDumpControl while it is being constructed and keeps the handle that
 * the exporter returns. Each generateDump call forwards to the FFDC service with a null argument,
 * and retract uses the stored handle to withdraw the export.
 */
package com.velrerix.server.control.core.internal;

import com.velrerix.server.control.core.ControlExporter;
import com.velrerix.server.control.core.ControlHandle;
import com.velrerix.server.serviceability.ffdc.FFDCService;

public class StandardSystemDumpControl implements SystemDumpControl {

    private final FFDCService ffdcService;

    private final ControlHandle controlHandle;

    public StandardSystemDumpControl(FFDCService ffdcService, ControlExporter controlExporter) {
        this.ffdcService = ffdcService;
        // The third argument is passed as null, and the returned handle is the only reference that
        // retract can use later.
        this.controlHandle = controlExporter.exportControl(this, SystemDumpControl.class, null);
    }

    public void generateDump() {
        ffdcService.generateDump(null);
    }

    public void retract() {
        this.controlHandle.retractControl();
    }
}
