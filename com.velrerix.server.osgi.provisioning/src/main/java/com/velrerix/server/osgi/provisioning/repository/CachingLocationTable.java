package com.velrerix.server.osgi.provisioning.repository;

import com.velrerix.server.osgi.provisioning.BundleProvisioningException;
import com.velrerix.server.osgi.provisioning.Definition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

/**
 * Definitions keyed by location, saved to a cache file as one location per line. The table is
 * filled from the cache file when that file is newer than the repository it describes.
 */
abstract class CachingLocationTable<T extends Definition> {

    private static final String UTF_8 = "UTF-8";

    private final boolean replaceDuplicates;

    private final File cacheFile;

    private final Map<String, T> definitions = new LinkedHashMap<String, T>();

    private final boolean fromCache;

    /**
     * @param replaceDuplicates whether adding at a location already in the table replaces the
     *        definition there, rather than failing
     * @param repositoryAge the latest modification time of the repository's files
     */
    CachingLocationTable(boolean replaceDuplicates, File cacheFile, long repositoryAge) {
        this.replaceDuplicates = replaceDuplicates;
        this.cacheFile = cacheFile;
        // The cache is read only when it is strictly newer than the newest repository file; the &&
        // chain skips load() otherwise. A failed load leaves the table empty and fromCache false,
        // so the caller rescans.
        this.fromCache = cacheFile.isFile() && cacheFile.lastModified() > repositoryAge && load();
    }

    private boolean load() {
        try {
            String text = FileCopyUtils.copyToString(new InputStreamReader(new FileInputStream(cacheFile), UTF_8));
            // Tokens are trimmed and blank lines are ignored. Each remaining line is turned back
            // into a definition by the subclass.
            for (String location : StringUtils.tokenizeToStringArray(text, "\n")) {
                this.definitions.put(location, fromLocation(location));
            }
            return true;
        } catch (IOException e) {
            // Either failure discards a partly filled table, so cached and missing entries are
            // never mixed.
            this.definitions.clear();
            return false;
        } catch (BundleProvisioningException e) {
            this.definitions.clear();
            return false;
        }
    }

    protected abstract T fromLocation(String location);

    protected abstract String toLocation(T definition);

    /** Whether the table was filled from an up-to-date cache file. */
    boolean isFromCache() {
        return fromCache;
    }

    void clear() {
        this.definitions.clear();
    }

    void add(T definition) throws DuplicateDefinitionException {
        String location = toLocation(definition);
        // With replaceDuplicates, the new definition takes over the location and keeps the old
        // entry's position in the LinkedHashMap.
        T existing = this.definitions.get(location);
        if (existing != null && !this.replaceDuplicates) {
            throw new DuplicateDefinitionException(existing);
        }
        this.definitions.put(location, definition);
    }

    Set<T> getAll() {
        // Returns a new set in insertion order, so callers can iterate while the table changes.
        return new LinkedHashSet<T>(this.definitions.values());
    }

    void writeCache() {
        // Locations are joined by "\n" with no trailing newline. An empty table writes an empty
        // file, which later loads as an empty table.
        List<String> locations = new ArrayList<String>(this.definitions.keySet());
        try {
            FileCopyUtils.copy(StringUtils.collectionToDelimitedString(locations, "\n"), new OutputStreamWriter(new FileOutputStream(cacheFile), UTF_8));
        } catch (IOException e) {
            throw new BundleProvisioningException("Unable to write repository cache '" + cacheFile + "'.", e);
        }
    }
}
