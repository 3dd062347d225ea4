/*
 * Holds one upgrade offer for a package: its version, upgrade type, download address, size,
 * checksum and prompt text. Only the version code has a getter, and toString lists every field.
 */
package com.ralsalia.base.biz.impl;

public class UpgradeInfo {

    private String packageName;
    private int versionCode;
    private String versionName;
    private int upgradeType;
    private String url;
    private double size;
    private String md5;
    private String prompt;

    public int getVersionCode() {

        return versionCode;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes, and a null field prints as the word null, e.g.
        // url='null'.
        return "UpgradeInfo{" +
                "packageName='" + packageName + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", upgradeType=" + upgradeType +
                ", url='" + url + '\'' +
                ", size=" + size +
                ", md5='" + md5 + '\'' +
                ", prompt='" + prompt + '\'' +
                '}';
    }
}
