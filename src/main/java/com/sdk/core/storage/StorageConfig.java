package com.sdk.core.storage;

import android.content.Context;

import java.io.File;
import java.util.Collection;

/**
 * A named storage root under the app's files and the folders it holds.
 */
public abstract class StorageConfig {

    private final File root;

    public StorageConfig(Context context, String name) {
        root = new File(context.getFilesDir(), name);
    }

    public File getRoot() {
        return root;
    }

    protected abstract Collection<DirConfig> getDirConfigs();
}
