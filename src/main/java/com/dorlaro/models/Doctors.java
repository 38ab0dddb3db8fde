/*
 * Holds a doctor's id, names and a selection flag that the picker toggles. The Parcelable pair
 * writes and reads the same four fields in the same order, so a doctor sent through a parcel keeps
 * its selection.
 */
package com.dorlaro.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A doctor of the clinic, as the clinic server lists them. Parcelable so a picked doctor can be
 * returned in an intent; the parcel also carries the selection flag.
 */
public class Doctors implements Parcelable {

    private long id;

    private String firstName;

    private String lastName;

    private boolean isSelected;

    public long getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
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
        // Write order is id, first name, last name, then the flag as one byte (1 for true, 0 for
        // false). The parcel constructor must read them back in exactly this order and type.
        dest.writeLong(this.id);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeByte((byte) (this.isSelected ? 1 : 0));
    }

    protected Doctors(Parcel in) {
        this.id = in.readLong();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.isSelected = in.readByte() != 0;
    }

    /**
     * Android rebuilds Doctors from a parcel through this field, which must be public, static and
     * named CREATOR.
     */
    public static final Creator<Doctors> CREATOR = new Creator<Doctors>() {
        @Override
        public Doctors createFromParcel(Parcel source) {
            return new Doctors(source);
        }

        @Override
        public Doctors[] newArray(int size) {
            return new Doctors[size];
        }
    };
}
