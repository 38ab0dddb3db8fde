package com.dorlaro;

import com.renreria.cdl.InkDeviceInfo;

import java.util.ArrayList;

// Singleton Class for storing commonly used values
public class Cache {
    /**
     * Lazily created and not synchronized; getInstance is expected to be called from one thread
     * only.
     */
    private static Cache cache=null;
    private String indexFileData;

    private String licence;

    /**
     * Lives in memory only, so it is false again after the process restarts.
     */
    private  boolean isAlreadyPaired;

    public String getIndexFileData() {

        return indexFileData;
    }
    public void setIndexFileData(String indexFileData) {

        this.indexFileData = indexFileData;
    }

    public String getlicence() {
        return licence;
    }

    public void setLiscence(String licence) {
        this.licence = licence;
    }
    public boolean isAlreadyPaired() {
        return isAlreadyPaired;
    }

    public void setAlreadyPaired(boolean alreadyPaired) {
        isAlreadyPaired = alreadyPaired;
    }

    public ArrayList<InkDeviceInfo> getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(ArrayList<InkDeviceInfo> deviceName) {
        this.deviceName = deviceName;
    }

    private ArrayList<InkDeviceInfo> deviceName;

    /**
     * Token value used directly as the Authorization header in the API calls; null until it is
     * set.
     */
    public String getTokenValue() {
        return stringValue;
    }

    public void setTokenValue(String stringValue) {
        this.stringValue = stringValue;
    }

    private String stringValue;
    private Cache(){  }
    public static Cache getInstance(){
        if(cache == null)
            cache = new Cache();
        return cache;
    }
    
}
