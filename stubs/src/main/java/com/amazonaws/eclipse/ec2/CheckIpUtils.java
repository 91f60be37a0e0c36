// Stand-in for the cloud toolkit (not rebuilt): only the members the plugins call; it contacts no network address.
package com.amazonaws.eclipse.ec2;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** The toolkit asks a web service for this machine's public address; here it answers this machine's own address. */
public class CheckIpUtils {
    public String lookupNetmask() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress() + "/32";
    }
}
