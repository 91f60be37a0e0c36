// Stand-in for the cloud toolkit (not rebuilt): only the members the plugins call.
package com.amazonaws.eclipse.wtp;

import java.util.List;

import org.eclipse.wst.server.core.model.ServerDelegate;

/** The toolkit's cluster server type: its size and the instances it runs on, kept as server attributes. */
public abstract class ElasticCluster extends ServerDelegate {
    public int getClusterSize() {
        return getAttribute("clusterSize", 1);
    }

    public void setServiceInstances(List<String> instanceIds) {
        setAttribute("serviceInstances", String.join(",", instanceIds));
    }

    public void setProxyInstance(String instanceId) {
        setAttribute("proxyInstance", instanceId == null ? "" : instanceId);
    }
}
