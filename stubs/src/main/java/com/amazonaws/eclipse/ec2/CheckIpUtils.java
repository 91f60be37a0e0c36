// Stand-in for the cloud toolkit (not rebuilt): only the members the plugins call; it contacts no network address.
package com.amazonaws.eclipse.ec2;

/** The toolkit asks a web service for this machine's public address; here it answers the loopback one. */
public class CheckIpUtils {
    public String lookupNetmask() {
        return "127.0.0.1/32";
    }
}
