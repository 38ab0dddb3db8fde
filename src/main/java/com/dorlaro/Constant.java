/*
 * Shared constants: the backend base URL and endpoint templates, intent and preference keys, user
 * role names, sync and document-processing status names, and two integer modes.
 */
package com.dorlaro;

public class Constant {
    /**
     * Retrofit resolves relative paths such as "api/health" against this, which works because it
     * ends in a slash.
     */
    public final static String BASE_URL = "https://clinic-api.example/";
    public final static String BATTERY_LEVEL = "BATTERY_LEVEL";
    public static final String FRONT_PRES = "FRONT_FRAGMENT";
    public static final String BACK_PRES = "BACK_FRAGMENT";
    /**
     * SCANNING and CONNECT_DEVICE are distinct mode values, 0 and 1.
     */
    public static final int SCANNING = 0;
    public static final int CONNECT_DEVICE = 1;
    public static final String IS_DONT_SHOW_AGAIN = "IS_DONT_SHOW_AGAIN";
    public static final String ADDRESS = "DEVICE_ADDRESS";
    public static final String ROLE_DOC = "DOCTOR";
    public static final String ROLE_ADMIN = "ADMIN";
    /**
     * Not final, so these two can be reassigned at runtime. The {0}-style placeholders are left
     * for the caller to fill, and the leading slash here follows BASE_URL's trailing slash, giving
     * a double slash.
     */
    public static String LISCENCE_UPDA = BASE_URL+"/api/configurations/{0}/value";
    /**
     * Placeholders are clinic, facility and doctor in that order; the template ends with a slash,
     * unlike the syncPadDoc path.
     */
    public static String API_PAD_EMR_CREATION=BASE_URL+ "api/clinics/{0}/facilities/{1}/doctors/{2}/padEmrCreation/";
    /**
     * Status names for the sync workflow.
     */
    public static final String SYNC_COMPLETE="SYNC_COMPLETE";
    public static final String SYNC_FAILED="SYNC_FAILED";
    public static final String SYNC_START="SYNC_START";
    public static final String SYNC_NOTHING="SYNC_NOTHING";
    public static final String DOC_PROCESS_COMPLETE="DOC_PROCESS_COMPLETE";
    public static final String DOC_PROCESS_FAILED="DOC_PROCESS_FAILED";
    public static final String DOC_PROCESS_START="DOC_PROCESS";

    /**
     * Name used alongside the sync status values; UI_EVENT below is a separate key.
     */
    public static final String SYNC_ACTION="SYNC_ACTION";

    public static final String UI_EVENT="UI_EVENT";
}
