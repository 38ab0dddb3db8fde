/*
 * Gives React Native JavaScript native entry points, under the module name returned by getName,
 * for connecting to or syncing with the pad and for joining or leaving a video room. Each pad
 * method parses its JSON argument into PadConfigData and stops when parsing yields null. Otherwise
 * it writes the token and ids through PersistenceManager, mirrors the token in the Cache
 * singleton, and asks the current MainActivity to start the work. The connect method also stores
 * the JavaScript callback on MainApplication; PrescriptionActivity later reads it through
 * getCallback and clears it with null. Video calls go through the RoomManager singleton, and
 * events reach JavaScript through the device event emitter.
 */
package com.dorlaro;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.gm.ocl.twiliofeature.activity.RoomActivity;
import com.gm.ocl.twiliofeature.service.VideoService;
import com.gm.ocl.twiliofeature.utility.RoomManager;
import com.dorlaro.models.PadConfigData;
import com.dorlaro.models.TwilioConfig;
import com.renreria.cdl.InkDeviceInfo;

public class PresReaderCallBack extends ReactContextBaseJavaModule implements ActivityEventListener {

    public InkDeviceInfo inkDeviceInfo;
    public static int state;
    private static final int PICK_IMAGE = 1;

    /**
     * Kept from the constructor so callBackFromJava can reach the JavaScript event emitter without
     * an activity.
     */
    private ReactContext mReactContext;
    // a callback which can be used to inform picking success
    private Callback pickerSuccessCallback;
    // a callback which can be used to inform picker being canceled
    private Callback pickerCancelCallback;
    /**
     * Request code checked in onActivityResult; only this code together with RESULT_OK finishes
     * the current activity.
     */
    private static final int GO_TWILIO = 102;
    private Intent serviceIntent;
    private Enum status;

    public PresReaderCallBack(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    /**
     * Stores the pad configuration and starts connecting to the pad.
     *
     * @param jsonData pad configuration as JSON
     * @param callback kept on the application for the prescription upload result
     */
    @ReactMethod
    public void connectionToGomediiPad(String jsonData, Callback callback) {
        // When parsing yields null, nothing is stored, no connection starts, and the callback is
        // neither kept nor invoked.
        PadConfigData padConfigData = Utility.parseJsonData(jsonData);
        if (padConfigData != null) {
            // The current activity is cast to MainActivity, so this call requires MainActivity in
            // front: another activity raises ClassCastException, and no activity makes the next
            // line throw NullPointerException.
            MainActivity mainActivity = (MainActivity) getCurrentActivity();
            MainApplication mainApplication = (MainApplication) mainActivity.getApplication();
            PersistenceManager.setJwtToken(mainActivity, padConfigData.getToken());
            PersistenceManager.setFacility(mainActivity, padConfigData.getFacilityId());
            PersistenceManager.setDocID(mainActivity, padConfigData.getDocId());
            PersistenceManager.setPadId(mainActivity, padConfigData.getPadId());
            // Keeps the JavaScript callback on the application until an upload finishes; a React
            // Native callback can be invoked only once, so PrescriptionActivity clears it after
            // use.
            mainApplication.callBackValue(callback);
            // The token is also held in the Cache singleton, whose value PrescriptionActivity
            // passes as the first argument of every upload call.
            Cache.getInstance().setTokenValue(padConfigData.getToken());
            // Runs last, so the connection starts only after the token and all ids are stored.
            mainActivity.startConnectionDevice();
        }
    }

    @ReactMethod
    public void syncGomediiPad(String jsonData) {
        // Same steps as connectionToGomediiPad but without the pad id or the callback, ending in a
        // sync start instead of a connection.
        PadConfigData padConfigData = Utility.parseJsonData(jsonData);
        if (padConfigData != null) {
            MainActivity mainActivity = (MainActivity) getCurrentActivity();
            MainApplication mainApplication = (MainApplication) mainActivity.getApplication();
            PersistenceManager.setJwtToken(mainActivity, padConfigData.getToken());
            PersistenceManager.setFacility(mainActivity, padConfigData.getFacilityId());
            PersistenceManager.setDocID(mainActivity, padConfigData.getDocId());
            Cache.getInstance().setTokenValue(padConfigData.getToken());
            mainActivity.startConnectionDeviceforSync();
        }
    }

    @ReactMethod
    public void loginNotification(String jsonData) {
        // Only the token is refreshed, in preferences and in the Cache, before the sync starts.
        PadConfigData padConfigData = Utility.parseJsonData(jsonData);
        if (padConfigData != null) {
            MainActivity mainActivity = (MainActivity) getCurrentActivity();
            MainApplication mainApplication = (MainApplication) mainActivity.getApplication();
            PersistenceManager.setJwtToken(mainActivity, padConfigData.getToken());
            Cache.getInstance().setTokenValue(padConfigData.getToken());
            mainActivity.startSync();
        }
    }

    @ReactMethod
    public void joinVideoCallUsingTwilio(String jsonData) {
        TwilioConfig config = Utility.parseJsonData(jsonData, TwilioConfig.class);
        MainApplication mainApplication = (MainApplication) ((MainActivity) getCurrentActivity()).getApplication();
        // A room counts as active only when RoomManager has an instance, that instance has a room,
        // and the room state's name is the string CONNECTED.
        if (RoomManager.Companion.getInstance(mainApplication) != null && RoomManager.Companion.getInstance(mainApplication).getRoom() != null && RoomManager.Companion.getInstance(mainApplication).getRoom().getState().name().equals("CONNECTED")) {
            // Joining the meeting code of the connected room reopens the room screen; a different
            // code while connected only shows a toast and joins nothing.
            if (RoomManager.Companion.getInstance(mainApplication).getRoom().getName().equals(config.getMeetingCode()))
                joinTwilioCall(jsonData);
            else {
                Toast.makeText(mainApplication, mainApplication.getResources().getString(R.string.unable_to_join_call_already_connected), Toast.LENGTH_LONG).show();
            }
        } else {
            joinTwilioCall(jsonData);
        }

    }

    /**
     * Parses the JSON again instead of taking the caller's config, then packs the values into the
     * extras RoomActivity reads.
     */
    private void joinTwilioCall(String jsonData) {
        MainActivity mainActivity = (MainActivity) getCurrentActivity();
        TwilioConfig config = Utility.parseJsonData(jsonData, TwilioConfig.class);
        Intent intent = new Intent(mainActivity, RoomActivity.class);
        // The fixed API path is appended to the configured base URL to form the service endpoint.
        intent.putExtra("base_url", config.getBaseUrl() + "/twilio/api/");
        intent.putExtra("meetingCode", config.getMeetingCode());
        intent.putExtra("clientId", config.getClientId());
        intent.putExtra("token", config.getToken());
        intent.putExtra("virtualappointmentid", config.getId());
        intent.putExtra("participantCode", config.getParticipantCode());
        // A missing patient name falls back to "Patient"; the value is sent under the doctorName
        // key.
        String patientName = config.getPatientName() != null ? config.getPatientName() : "Patient";
        intent.putExtra("doctorName", patientName);
        // CLEAR_TOP with SINGLE_TOP reuses a RoomActivity already in the task, clearing activities
        // above it, instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainActivity.startActivity(intent);
    }

    @ReactMethod
    public void disconnectBackgroundCall() {
        MainApplication mainApplication = (MainApplication) ((MainActivity) getCurrentActivity()).getApplication();
        // Acts only when a room exists: it disconnects the room if still connected, then stops the
        // video service and drops both the room and the singleton, so the next join sees no active
        // room.
        if (RoomManager.Companion.getInstance(mainApplication) != null && RoomManager.Companion.getInstance(mainApplication).getRoom() != null) {
            if (RoomManager.Companion.getInstance(mainApplication).getRoom().getState().name().equals("CONNECTED"))
                RoomManager.Companion.getInstance(mainApplication).getRoom().disconnect();
            VideoService.Companion.stopService(mainApplication);
            RoomManager.Companion.getInstance(mainApplication).setRoom(null);
            RoomManager.Companion.setInstance(null);
        }
    }

    @ReactMethod
    public void callBackFromJava() {
        // JavaScript must listen for EventReminder on the device event emitter; the eventProperty
        // value tells it which native callback fired.
        WritableMap params = Arguments.createMap();
        params.putString("eventProperty", "androidTwillioCallback");
        sendEvent(mReactContext, "EventReminder", params);
    }

    private void sendEvent(ReactContext context, String eventName, WritableMap data) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name, not under the class name.
        return "PrescriptionReader";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == GO_TWILIO && resultCode == Activity.RESULT_OK) {
            getCurrentActivity().finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
