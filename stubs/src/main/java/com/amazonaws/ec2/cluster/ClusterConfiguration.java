// Stand-in for the old EC2 library (not rebuilt): a fake cloud kept in memory; it contacts no network address.
package com.amazonaws.ec2.cluster;

public class ClusterConfiguration {
    private final String securityGroupName;
    private final String ec2RegionName;
    private final String imageId;
    private final int clusterSize;
    private final int mainPort;

    public ClusterConfiguration(String securityGroupName, String ec2RegionName, String imageId, int clusterSize, int mainPort) {
        this.securityGroupName = securityGroupName;
        this.ec2RegionName = ec2RegionName;
        this.imageId = imageId;
        this.clusterSize = clusterSize;
        this.mainPort = mainPort;
    }

    public String getSecurityGroupName() { return securityGroupName; }
    public String getEc2RegionName() { return ec2RegionName; }
    public String getImageId() { return imageId; }
    public int getClusterSize() { return clusterSize; }
    /** -1 when the servers have no main port. */
    public int getMainPort() { return mainPort; }
}
