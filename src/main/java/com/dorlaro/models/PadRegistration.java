package com.dorlaro.models;

/**
 * Body of the pad key registration, sent to and answered by the clinic server.
 */
public class PadRegistration {

    /**
     * The only field of the body. It can be set but is never read here.
     */
    private String padKey;

    public void setPadKey(String padKey) {
        this.padKey = padKey;
    }
}
