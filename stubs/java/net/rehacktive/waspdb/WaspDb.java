package net.rehacktive.waspdb;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the WaspDb library's database (net.rehacktive.waspdb), which no registry here
 * serves: a folder holding one file per named hash.
 */
public class WaspDb {
    private final File folder;
    private final Map<String, WaspHash> hashes = new HashMap<>();

    public WaspDb(File folder) {
        this.folder = folder;
    }

    /**
     * The hash of that name, with the values its file holds.
     */
    public synchronized WaspHash openOrCreateHash(String name) {
        WaspHash hash = hashes.get(name);
        if (hash == null) {
            hash = new WaspHash(new File(folder, name));
            hashes.put(name, hash);
        }
        return hash;
    }
}
