// Stand-in for the old EC2 library (not rebuilt): a fake cloud kept in memory; it contacts no network address.
package com.amazonaws.ec2;

public class AmazonEC2Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public AmazonEC2Exception(String message) {
        super(message);
    }
}
