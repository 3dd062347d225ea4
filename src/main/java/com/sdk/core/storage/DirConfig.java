package com.sdk.core.storage;

/**
 * One folder of a storage root: its name, the sub-path it lives at (its name when null), its
 * index, and whether files older than the max age are cleaned away.
 */
public class DirConfig {

    private final String name;
    private final String path;
    private int index;
    private boolean autoClean;
    private long maxAge;

    public DirConfig(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getPath() {
        return path == null ? name : path;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isAutoClean() {
        return autoClean;
    }

    public void setAutoClean(boolean autoClean) {
        this.autoClean = autoClean;
    }

    public long getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }
}
