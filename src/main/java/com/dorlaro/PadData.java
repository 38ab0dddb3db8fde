/*
 * Holds one stored record both as a Room table row and as an Android Parcelable, so the same
 * object can be read from the PadData table and passed between components. Ten fields map to
 * columns. isSelected is excluded from the table but still carried in the parcel, so it survives
 * parcelling but not storage. writeToParcel and the Parcel constructor must handle the fields in
 * exactly the same order, and CREATOR is what Android calls to rebuild instances.
 */
package com.dorlaro;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * Room names the table after the class, PadData; the DAO queries write it as paddata, which SQLite
 * accepts because table names are case-insensitive.
 */
@Entity
public class PadData implements Parcelable {
    /**
     * No-argument constructor used when rows are built from a cursor; every column is then filled
     * through its setter.
     */
    public PadData() {
    }

    /**
     * Key assigned by the database: an entity inserted with uid 0 gets a fresh value, while a
     * non-zero uid is inserted as given. Update and delete find the row by this value alone.
     */
    @PrimaryKey(autoGenerate = true)
    private int uid;

    @ColumnInfo(name = "data")
    private String data;

    @ColumnInfo(name = "guid")
    private String guid;

    @ColumnInfo(name = "isAvailableForSync")
    private boolean isAvailableForSync;

    @ColumnInfo(name = "syncDate")
    private String syncDate;

    @ColumnInfo(name = "facilityId")
    private String facilityId;

    @ColumnInfo(name = "clinicId")
    private String clinicId;

    @ColumnInfo(name = "docId")
    private String docId;

    @ColumnInfo(name = "patientId")
    private String patientId;

    @ColumnInfo(name = "userId")
    private String userId;

    @ColumnInfo(name = "token")
    private String token;


    /**
     * Selection flag kept only in memory and in parcels, never as a column, so objects read from
     * the database start with false.
     */
    @Ignore
    private boolean isSelected;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public boolean isAvailableForSync() {
        return isAvailableForSync;
    }

    public void setAvailableForSync(boolean availableForSync) {
        isAvailableForSync = availableForSync;
    }

    public String getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(String syncDate) {
        this.syncDate = syncDate;
    }

    @Ignore
    public boolean isSelected() {
        return isSelected;
    }

    @Ignore
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(String facilityId) {
        this.facilityId = facilityId;
    }

    public String getClinicId() {
        return clinicId;
    }

    public void setClinicId(String clinicId) {
        this.clinicId = clinicId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getToken() {
        return token;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns 0 because the parcel holds only primitives and strings, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format: isSelected sits between syncDate and facilityId, and
     * token comes before userId. The Parcel constructor must mirror it. Booleans travel as a
     * single byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.uid);
        dest.writeString(this.data);
        dest.writeString(this.guid);
        dest.writeByte((byte) (this.isAvailableForSync ? 1 : 0));
        dest.writeString(this.syncDate);
        dest.writeByte((byte) (this.isSelected ? 1 : 0));
        dest.writeString(this.facilityId);
        dest.writeString(this.clinicId);
        dest.writeString(this.docId);
        dest.writeString(this.patientId);
        dest.writeString(this.token);
        dest.writeString(this.userId);
    }

    /**
     * Reads back in writeToParcel's order, and any non-zero byte becomes true. Reordering one side
     * without the other shifts every later field into the wrong slot.
     */
    protected PadData(Parcel in) {
        this.uid = in.readInt();
        this.data = in.readString();
        this.guid = in.readString();
        this.isAvailableForSync = in.readByte() != 0;
        this.syncDate = in.readString();
        this.isSelected = in.readByte() != 0;
        this.facilityId = in.readString();
        this.clinicId = in.readString();
        this.docId = in.readString();
        this.patientId = in.readString();
        this.token = in.readString();
        this.userId = in.readString();
    }

    /**
     * Android calls this to recreate single PadData objects and arrays of them from a Parcel.
     */
    public static final Creator<PadData> CREATOR = new Creator<PadData>() {
        @Override
        public PadData createFromParcel(Parcel source) {
            return new PadData(source);
        }

        @Override
        public PadData[] newArray(int size) {
            return new PadData[size];
        }
    };
}
