// Stand-in for the old EC2 library (not rebuilt): a fake cloud kept in memory; it contacts no network address.
package com.amazonaws.ec2.model;

public class AuthorizeSecurityGroupIngressRequest {
    private String groupName;
    private String ipProtocol;
    private String cidrIp;
    private int fromPort;
    private int toPort;

    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public String getIpProtocol() { return ipProtocol; }
    public void setIpProtocol(String ipProtocol) { this.ipProtocol = ipProtocol; }
    public String getCidrIp() { return cidrIp; }
    public void setCidrIp(String cidrIp) { this.cidrIp = cidrIp; }
    public int getFromPort() { return fromPort; }
    public void setFromPort(int fromPort) { this.fromPort = fromPort; }
    public int getToPort() { return toPort; }
    public void setToPort(int toPort) { this.toPort = toPort; }
}
