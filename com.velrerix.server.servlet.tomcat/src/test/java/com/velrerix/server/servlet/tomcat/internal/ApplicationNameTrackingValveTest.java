/*
 * Checks that ApplicationNameTrackingValve sets the current application name from the request's
 * context path while the next valve runs, and clears it afterwards. A stub TracingService keeps
 * the name in a field that the next valve records, so the test sees the value both during and
 * after each invoke.
 */
package com.velrerix.server.servlet.tomcat.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.TracingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.junit.Test;

public class ApplicationNameTrackingValveTest {

    /**
     * Holds the name last set through the stub; the next valve reads it in the middle of the
     * request.
     */
    private String current;

    private final TracingService tracingService = new TracingService() {

        public void setCurrentApplicationName(String applicationName) {
            current = applicationName;
        }

        public String getCurrentApplicationName() {
            return current;
        }

        public void applicationUndeployed(String applicationName) {
        }

        public void applicationDeployed(String applicationName, Map<String, Level> configuredLevels) {
        }
    };

    @Test
    public void namesTheRequestsApplicationByContextPathWhileTheRestOfThePipelineRuns() throws Exception {
        StandardDeployedWebApplicationNamesRegistry names = new StandardDeployedWebApplicationNamesRegistry();
        names.registerWebApplication("/shop", "shop-1.0.0");
        names.registerWebApplication("/", "root-1.0.0");
        ApplicationNameTrackingValve valve = new ApplicationNameTrackingValve(this.tracingService, names);
        final List<String> seen = new ArrayList<String>();
        valve.setNext(new ValveBase() {

            @Override
            public void invoke(Request request, Response response) {
                seen.add(current);
            }
        });

        // the root context's path is empty; an unknown path has no name
        for (String contextPath : new String[] { "/shop", "", "/other" }) {
            Request request = new Request();
            request.getMappingData().contextPath.setString(contextPath);
            valve.invoke(request, new Response());
            // The name is cleared after each request, whether or not one was found.
            assertNull(this.current);
        }
        // The empty root path finds the name registered under /, and /other, which was never
        // registered, gives null.
        assertEquals("[shop-1.0.0, root-1.0.0, null]", seen.toString());
    }
}
