/*
 * Carries drawing-pad content: a list of RawPoint arrays plus the pad's height and width. Only the
 * height and width pass through the Parcel, written and read in that order, so both sides must
 * keep matching.
 */
package com.dorlaro;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.cdlcore.RawPoint;

import java.util.List;

public class PadDoc implements Parcelable {

    /**
     * Setter and getter hand over the caller's list object itself, so changes to it show through
     * this object.
     */
    private List<RawPoint[]> lineData;
    private int padHeight;
    private int padWidth;

    /**
     * Reads height then width, mirroring writeToParcel; lineData stays null on an object built by
     * this constructor.
     */
    protected PadDoc(Parcel in) {
        this.padHeight = in.readInt();
        this.padWidth = in.readInt();
    }

    /**
     * Empty constructor, used when the fields will be set afterwards: dimensions start at 0 and
     * lineData at null.
     */
    public PadDoc() {

    }

    public List<RawPoint[]> getLineData() {
        return lineData;
    }

    public void setLineData(List<RawPoint[]> lineData) {
        this.lineData = lineData;
    }

    public int getPadHeight() {
        return padHeight;
    }

    public void setPadHeight(int padHeight) {
        this.padHeight = padHeight;
    }

    public int getPadWidth() {
        return padWidth;
    }

    public void setPadWidth(int padWidth) {
        this.padWidth = padWidth;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.padHeight);
        dest.writeInt(this.padWidth);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls this to rebuild single PadDoc objects and arrays of them from a Parcel.
     */
    public static final Creator<PadDoc> CREATOR = new Creator<PadDoc>() {
        @Override
        public PadDoc createFromParcel(Parcel source) {
            return new PadDoc(source);
        }

        @Override
        public PadDoc[] newArray(int size) {
            return new PadDoc[size];
        }
    };
}
