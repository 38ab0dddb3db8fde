package com.dorlaro.models;

import java.util.ArrayList;

/**
 * Pad configuration sent by the JavaScript side as JSON: token, facility, doctor and pad ids.
 */
public class PadConfigData {

    private String token;

    private String facilityId;

    private String docId;

    /**
     * Holds several pad ids despite the singular name. The getter returns this list itself.
     */
    private ArrayList<String> padId;

    public String getToken() {
        return token;
    }

    public String getFacilityId() {
        return facilityId;
    }

    public String getDocId() {
        return docId;
    }

    public ArrayList<String> getPadId() {
        return padId;
    }
}
