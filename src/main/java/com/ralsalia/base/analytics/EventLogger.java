/*
 * Reports a named analytics event to FAStats with the Bundle as given and, in logEvent, to
 * Statistics as a String-to-String copy of the Bundle's entries; a null Bundle gives an empty map.
 */
package com.ralsalia.base.analytics;

import android.os.Bundle;

import com.calsario.sdk.Statistics;
import com.ralsadex.faext.FAStats;

import java.util.HashMap;

public class EventLogger {

    public static void logEvent(String eventName, Bundle parameters){
        FAStats.logEvent(eventName,parameters);

        HashMap<String, String> map = new HashMap<String, String>();
        if(parameters != null){
            for(String key:parameters.keySet()){
                // Every bundle value must be a String or null, since any other type fails this
                // cast.
                String v = (String)parameters.get(key);
                map.put(key,v);
            }
        }

        Statistics.reportEvent(eventName,map);
    }

    // Logs to FAStats only; the collected map is not reported anywhere
    public static void  logEventLocal(String eventName, Bundle parameters){
        FAStats.logEvent(eventName,parameters);

        HashMap<String, String> map = new HashMap<String, String>();

        if(parameters != null){
            for(String key:parameters.keySet()){
                String v = (String)parameters.get(key);
                map.put(key,v);
            }
        }
    }
}
