package com.sdk.core.storage;

import java.io.File;

/**
 * Makes the folders of a storage config and empties the auto-clean ones of files older than
 * their max age.
 */
public class DirectoryManager {

    private final StorageConfig config;

    public DirectoryManager(StorageConfig config) {
        this.config = config;
    }

    /**
     * Returns whether every folder exists afterwards.
     */
    public boolean prepare() {
        boolean ready = true;
        for (DirConfig dir : config.getDirConfigs()) {
            File folder = new File(config.getRoot(), dir.getPath());
            if (!folder.isDirectory() && !folder.mkdirs()) {
                ready = false;
            } else if (dir.isAutoClean()) {
                clean(folder, System.currentTimeMillis() - dir.getMaxAge());
            }
        }
        return ready;
    }

    private static void clean(File folder, long before) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clean(file, before);
                } else if (file.lastModified() < before) {
                    file.delete();
                }
            }
        }
    }
}
