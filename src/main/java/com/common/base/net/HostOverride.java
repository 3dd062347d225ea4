package com.common.base.net;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Host replacements for testing against other servers, read from a file on external storage:
 * one "host replacement" pair per line, '#' starting a comment. They apply only while enabled.
 */
public class HostOverride {

    public static final String FILE_NAME = "host_override.txt";

    public static volatile boolean enabled = false;

    private static final Map<String, String> hosts = new HashMap<>();

    /**
     * Loads the pairs from the given file, or from FILE_NAME on external storage when null. A
     * missing or unreadable file loads nothing.
     */
    public static synchronized void load(File file) {
        hosts.clear();
        if (file == null) {
            file = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] pair = line.replaceFirst("#.*", "").trim().split("\\s+");
                if (pair.length == 2) {
                    hosts.put(pair[0], pair[1]);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The URL with its host replaced when enabled and a replacement is loaded; else unchanged.
     */
    public static synchronized String replace(String url) {
        if (!enabled || url == null) {
            return url;
        }
        for (Map.Entry<String, String> entry : hosts.entrySet()) {
            String from = "://" + entry.getKey() + "/";
            if (url.contains(from)) {
                return url.replace(from, "://" + entry.getValue() + "/");
            }
        }
        return url;
    }

    public static synchronized void unload() {
        hosts.clear();
    }
}
