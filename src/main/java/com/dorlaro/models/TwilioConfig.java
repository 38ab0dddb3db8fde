/*
 * Read-only holder: there are no setters or constructors, so each getter returns null until
 * something fills the private fields, and nothing here checks, trims or defaults the values before
 * they are handed on.
 */
package com.dorlaro.models;

/**
 * Video call settings sent by the JavaScript side as JSON.
 */
public class TwilioConfig {

    private String id;

    private String baseUrl;

    private String meetingCode;

    private String clientId;

    private String token;

    private String participantCode;

    private String patientName;

    public String getId() {
        return id;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getMeetingCode() {
        return meetingCode;
    }

    public String getClientId() {
        return clientId;
    }

    public String getToken() {
        return token;
    }

    public String getParticipantCode() {
        return participantCode;
    }

    public String getPatientName() {
        return patientName;
    }
}
