package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.io.core.PathReference;

/**
 * A directory under the server's work directory where the deployer keeps what it deploys, divided into work areas.
 */
public final class DeployArea {

    private final PathReference root;

    DeployArea(String path) {
        // The root directory is created when the area is made.
        this(new PathReference(path).createDirectory());
    }

    private DeployArea(PathReference root) {
        this.root = root;
    }

    /**
     * @param clean whether to empty the work area first
     */
    public DeployArea createWorkArea(String name, boolean clean) {
        PathReference area = this.root.newChild(name);
        if (clean) {
            // A clean work area loses everything already in it before it is created again.
            area.delete(true);
        }
        return new DeployArea(area.createDirectory());
    }

    /**
     * Creates the directory <code>name</code>, empty.
     */
    public PathReference createDirectory(String name) {
        PathReference directory = this.root.newChild(name);
        // What is already at name is deleted first, so each call gives an empty directory.
        directory.delete(true);
        return directory.createDirectory();
    }
}
