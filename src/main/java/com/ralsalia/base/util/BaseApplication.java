/*
 * Holds the application Context and a map of extras; getInstance returns the static instance
 * field, which stays null until a subclass assigns it.
 */
package com.ralsalia.base.util;

import android.content.Context;

import java.util.HashMap;

public abstract class BaseApplication {


    private final Context appContext;
    protected static BaseApplication instance = null;

    protected BaseApplication(Context appContext){
        this.appContext = appContext.getApplicationContext();
    }

    public static BaseApplication getInstance(){
        return instance;
    }

    public Context getAppContext(){
        return appContext;
    }



    private HashMap<String, Object> extras = new HashMap<>();

    /**
     * A null value removes the key; either way the previous value, or null, is returned.
     */
    public Object putExtra(String key, Object value) {
        if (value == null) {
            return extras.remove(key);
        }
        return extras.put(key, value);
    }

}
