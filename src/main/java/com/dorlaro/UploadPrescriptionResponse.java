package com.dorlaro;

/**
 * Answer of the clinic server to an uploaded prescription page; the list of these answers is
 * handed back to JavaScript as JSON.
 */
public class UploadPrescriptionResponse {

    /**
     * Filled by Gson from the server's JSON by field name. There are no setters.
     */
    private String id;

    private String fileName;

    private String documentType;

    private String entityType;
}
