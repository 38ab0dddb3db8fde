/*
 * In-memory singleton for values shared between screens: the access token, licence text, index
 * file data, discovered devices and the paired flag. getInstance creates the single instance on
 * first call, and every field starts as null or false until a setter runs.
 */
package com.dorlaro;

import com.renreria.cdl.InkDeviceInfo;

import java.util.ArrayList;

// Singleton Class for storing commonly used values
public class Cache {
    private static Cache cache=null;
    private String indexFileData;

    private String licence;

    /**
     * Set true on first successful pad connection; BaseActivity reads it to choose the follow-up
     * step.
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

    public ArrayList<InkDeviceInfo> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<InkDeviceInfo> devices) {
        this.devices = devices;
    }

    private ArrayList<InkDeviceInfo> devices;

    /**
     * Passed unchanged as the Authorization header value in API calls.
     */
    public String getTokenValue() {
        return tokenValue;
    }

    public void setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    private String tokenValue;
    /**
     * Private so every caller goes through getInstance.
     */
    private Cache(){  }
    public static Cache getInstance(){
        if(cache == null)
            cache = new Cache();
        return cache;
    }
    
}
