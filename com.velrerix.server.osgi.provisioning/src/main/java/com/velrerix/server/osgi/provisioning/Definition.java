package com.velrerix.server.osgi.provisioning;

import java.io.File;

/**
 * Something found in a repository: a bundle or a library, at a file or directory.
 */
public interface Definition {

    /**
     * Bundle and library definitions compare equal exactly when these locations are equal.
     */
    File getLocation();
}
