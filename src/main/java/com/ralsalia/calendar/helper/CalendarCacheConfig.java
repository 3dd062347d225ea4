/*
 * Supplies the storage layout for the calendar: getDirConfigs builds one DirConfig for each of the
 * log, image, crash and cache directories. Each DirConfig is named by the StorageDir's string form
 * and indexed by its getIndex value. Only the cache directory is set to auto-clean with a maximum
 * age.
 */
package com.ralsalia.calendar.helper;

import android.content.Context;

import com.sdk.core.storage.DirConfig;
import com.sdk.core.storage.StorageConfig;
import com.ralsalia.base.util.StorageDir;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CalendarCacheConfig extends StorageConfig {

    public CalendarCacheConfig(Context context, String name) {
        super(context, name);
    }

    @Override
    protected Collection<DirConfig> getDirConfigs() {
        List<DirConfig> caches = new ArrayList<DirConfig>();

        caches.add(buildCache(StorageDir.log));
        caches.add(buildCache(StorageDir.image));
        caches.add(buildCache(StorageDir.crash));
        caches.add(buildCache(StorageDir.cache));

        return caches;
    }

    private DirConfig buildCache(StorageDir storageDir) {

        DirConfig config = new DirConfig(storageDir.toString(), null);
        config.setIndex(storageDir.getIndex());
        if (storageDir.equals(StorageDir.cache)) {
            config.setAutoClean(true);
            // 24 * 60 * 60 * 1000 gives 86,400,000 ms. The L suffix keeps the product in long
            // arithmetic.
            config.setMaxAge(24 * 60 * 60 * 1000L); // 1 day
        }

        return config;
    }

}
