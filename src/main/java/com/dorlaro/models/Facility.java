package com.dorlaro.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A facility of the clinic, as the clinic server lists them. Parcelable so a picked facility can
 * be returned in an intent; the parcel also carries the selection flag.
 */
public class Facility implements Parcelable {

    /**
     * Written to the parcel first and read back first; the constructor must read the fields in the
     * same order as writeToParcel writes them.
     */
    private long id;

    private String name;

    private boolean isSelected;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        // Stored as a single byte, 1 or 0. The parcel constructor turns any non-zero byte back
        // into true.
        dest.writeByte((byte) (this.isSelected ? 1 : 0));
    }

    /**
     * Reads id, name and flag in exactly the order writeToParcel writes them, or the fields come
     * out shifted.
     */
    protected Facility(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.isSelected = in.readByte() != 0;
    }

    public static final Creator<Facility> CREATOR = new Creator<Facility>() {
        @Override
        public Facility createFromParcel(Parcel source) {
            return new Facility(source);
        }

        @Override
        public Facility[] newArray(int size) {
            return new Facility[size];
        }
    };
}
