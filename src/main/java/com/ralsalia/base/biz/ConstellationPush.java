/*
 * Carries one push message (id, type, title, text, constellation, link and icon) and can be
 * written to and rebuilt from a Parcel. writeToParcel and the Parcel constructor must handle the
 * seven fields in the same order and with the same types. Adding a field means changing both.
 */
package com.ralsalia.base.biz;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class ConstellationPush implements Parcelable {

    public String id;

    public int type;

    public String title;

    public String message;

    public int constellation;

    public String jumpUrl;

    public String icon;

    public ConstellationPush() {

    }

    /**
     * Reads in exactly the order writeToParcel writes. A mismatch would shift every later value
     * into the wrong field.
     */
    protected ConstellationPush(Parcel in) {
        id = in.readString();
        type = in.readInt();
        title = in.readString();
        message = in.readString();
        constellation = in.readInt();
        jumpUrl = in.readString();
        icon = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeInt(constellation);
        dest.writeString(jumpUrl);
        dest.writeString(icon);
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * The Parcelable mechanism looks up this static CREATOR to rebuild single instances and
     * arrays.
     */
    public static final Parcelable.Creator<ConstellationPush> CREATOR = new
            Parcelable.Creator<ConstellationPush>() {
                @Override
                public ConstellationPush createFromParcel(Parcel in) {
                    return new ConstellationPush(in);
                }

                @Override
                public ConstellationPush[] newArray(int size) {
                    return new ConstellationPush[size];
                }
            };
}
