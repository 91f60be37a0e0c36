package com.velrerix.server.osgi.provisioning.repository;

import java.io.File;

/**
 * Builds the server's repository.
 */
public final class BundleRepositoryFactory {

    private BundleRepositoryFactory() {
    }

    /**
     * A repository over one {@link FileSystemBundleRepository} per search path, in the order given,
     * then the install directory, which also takes added bundles and libraries. Caches go under
     * <code>workDir/repository</code>, and relative paths are resolved against the home directory.
     * 
     * @throws IllegalArgumentException if a search path's root directory does not exist
     */
    public static MutableBundleRepository createBundleRepository(String workDir, String installPath, String homeDir, String[] searchPaths) {
        // All caches share workDir/repository. The install directory's cache goes in its
        // "installed" subdirectory, apart from the per-path caches.
        File cacheRoot = new File(workDir, "repository");
        BundleRepository[] repositories = new BundleRepository[searchPaths.length + 1];
        for (int i = 0; i < searchPaths.length; i++) {
            // The cache directory is named by the search path's hash code in hex, so the same path
            // string maps to the same cache on every run. For example, a hash code of 255 gives
            // "ff".
            String cacheLocation = new File(cacheRoot, Integer.toHexString(searchPaths[i].hashCode())).getPath();
            repositories[i] = new FileSystemBundleRepository(searchPaths[i], cacheLocation, homeDir);
        }
        // The install directory takes the final slot, after every search path.
        repositories[searchPaths.length] = new MutableFileSystemBundleRepository(installPath, new File(cacheRoot, "installed").getPath(),
            homeDir);
        return new CompositeBundleRepository(repositories);
    }
}
