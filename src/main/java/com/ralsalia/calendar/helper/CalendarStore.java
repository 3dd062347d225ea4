/*
 * Creates the application-wide store singleton and prepares its storage directories. init assigns
 * a new store to the inherited static instance, then runs initCache. initCache prepares a
 * DirectoryManager configured as "Calendar" and registers it under the "dir" extra.
 */
package com.ralsalia.calendar.helper;

import android.content.Context;

import com.sdk.core.storage.DirectoryManager;
import com.ralsalia.base.util.BaseApplication;

public class CalendarStore extends BaseApplication {

    private DirectoryManager cache = null;
    public static boolean initialized = false;

    /**
     * Rebuilds when an earlier attempt failed or instance was cleared; otherwise returns true
     * without work.
     */
    public static boolean init(Context context) {
        if (!initialized || instance == null) {
            CalendarStore store = new CalendarStore(context);
            instance = store;

            initialized = store.initCache();
            return initialized;
        } else {
            return true;
        }
    }

    private CalendarStore(Context context) {
        super(context);
    }

    private boolean initCache() {
        Context context = getAppContext();
        CalendarCacheConfig cfg = new CalendarCacheConfig(context, "Calendar");
        DirectoryManager dir = new DirectoryManager(cfg);

        // On failure neither the extra nor the field is set, so init returns false and a later
        // call retries.
        if (!dir.prepare()) {
            return false;
        }

        putExtra("dir", dir);
        cache = dir;
        return true;
    }

}
