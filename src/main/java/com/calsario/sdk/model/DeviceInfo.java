/*
 * Gson model of the device and app description that UploadPayload sends as its header.
 * SerializedName maps each readable field to a short JSON key. @Expose marks all eighteen fields,
 * so a Gson built to require that annotation still writes every one of them. The constructor only
 * copies its arguments.
 */
package com.calsario.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

    /**
     * The JSON is keyed by the SerializedName values, not the Java names. Renaming a field leaves
     * the output unchanged, but editing a key string changes what is sent.
     */
    @Expose
    @SerializedName("ve")
    public String version;

    @Expose
    @SerializedName("pk")
    public String packageName;

    @Expose
    @SerializedName("vn")
    public String versionName;

    @Expose
    @SerializedName("l")
    public String language;

    @Expose
    @SerializedName("o")
    public String osVersion;

    @Expose
    @SerializedName("m")
    public String model;

    @Expose
    @SerializedName("b")
    public String brand;

    @Expose
    @SerializedName("sv")
    public String sdkVersion;

    /**
     * The resolution is written under "hw"; DeviceInfoUtil.getResolution produces it in
     * width*height form.
     */
    @Expose
    @SerializedName("hw")
    public String resolution;

    @Expose
    @SerializedName("ad")
    public String androidId;

    @Expose
    @SerializedName("ei")
    public String deviceId;

    @Expose
    @SerializedName("chn")
    public String channel;

    @Expose
    @SerializedName("c")
    public String country;

    @Expose
    @SerializedName("nw")
    public String network;

    @Expose
    @SerializedName("cu")
    public String romVersion;

    @Expose
    @SerializedName("dn")
    public String deviceName;

    @Expose
    @SerializedName("tz")
    public String timeZone;

    @Expose
    @SerializedName("ui")
    public String uuid;

    /**
     * All eighteen parameters are Strings, so arguments passed in the wrong order still compile
     * and end up under the wrong JSON keys. Keep call sites in exactly this order.
     */
    public DeviceInfo(String version, String packageName, String versionName,
                      String language, String osVersion, String model, String brand,
                      String sdkVersion, String resolution,
                      String androidId, String deviceId, String channel,
                      String country, String network,
                      String romVersion, String deviceName, String timeZone, String uuid) {

        this.version = version;
        this.packageName = packageName;
        this.versionName = versionName;
        this.language = language;
        this.osVersion = osVersion;
        this.model = model;
        this.brand = brand;
        this.sdkVersion = sdkVersion;
        this.resolution = resolution;
        this.androidId = androidId;
        this.deviceId = deviceId;
        this.channel = channel;
        this.country = country;
        this.network = network;
        this.romVersion = romVersion;
        this.deviceName = deviceName;
        this.timeZone = timeZone;
        this.uuid = uuid;
    }
}
