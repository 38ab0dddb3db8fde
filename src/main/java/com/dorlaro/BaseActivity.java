/*
 * Base activity that finds a saved ink pad, registers its address with the backend, connects to it
 * over Bluetooth and reads its properties, then passes control to hook methods.
 * checkForPairedDevice is the entry point: it needs Bluetooth on and permissions granted, reads
 * the serialized device, and either calls setInstruction or shows a non-cancelable
 * PairedDeviceDialog while startInkeDevice connects. On connection the dialog is dismissed, note
 * size and battery level are copied into MainApplication, and Cache's alreadyPaired flag chooses
 * between transferFile/updateFragment and scrollThreePage. The hooks have empty bodies here, so
 * their behaviour comes only from subclass overrides.
 */
package com.dorlaro;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.dorlaro.models.PadRegistration;
import com.renreria.bootstrap.lib.InvalidLicenseException;
import com.renreria.cdl.InkDevice;
import com.renreria.cdl.InkDeviceInfo;
import com.renreria.cdl.callbacks.ConnectionCallback;
import com.renreria.cdl.callbacks.EventCallback;
import com.renreria.cdl.callbacks.GetPropertiesCallback;
import com.renreria.cdl.deviceservices.DeviceServiceType;
import com.renreria.cdl.deviceservices.EventDeviceService;
import com.renreria.cdl.enums.InkDeviceEvent;
import com.renreria.cdl.enums.InkDeviceProperty;
import com.renreria.cdl.enums.UserAction;
import com.renreria.cdl.exceptions.DeviceIsBusyException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseActivity extends AppCompatActivity implements PairedDeviceDialog.OnFragmentInteractionListener {
    /**
     * Request code passed with the permission request so the result can be matched to it.
     */
    private static final int PERMISSION_LOCATE_DEFAULT = 4;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Checked and requested together by hasPermissions, whatever list is passed to it.
     */
    private String[] PERMISSIONS = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private InkDevice inkDevice;
    private PairedDeviceDialog pairedDeviceDialog;
    private InkDeviceSerializer serializer;
    public InkDeviceInfo inkDeviceInfo;
    /**
     * Fixed application identifier handed to the device on every connect call.
     */
    private byte[] appId = {0x11, 0x34, 0x56, 0x78, (byte) 0x88, 0x05};

    /**
     * Set from the device's BATTERY_LEVEL property on each property read and mirrored into
     * MainApplication.
     */
    public int batteryLevel;
    public boolean isSync;
    private boolean isHoldPosition;
   


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager mPager = findViewById(R.id.vpPresList);
    }

    /**
     * Does nothing when Bluetooth is off or a permission is missing; in the missing case
     * hasPermissions has already fired a request, and nothing here reruns this method after the
     * grant.
     */
    public void checkForPairedDevice() {
        if (isBluetoothEnable() && hasPermissions(this, PERMISSIONS)) {
            // The serializer works inside the app's private data directory.
            serializer = new InkDeviceSerializer(getApplicationInfo().dataDir);
                inkDeviceInfo = serializer.readInkDevice();
                // Null means no pad was stored yet, so the setInstruction hook takes over instead
                // of connecting.
                if (inkDeviceInfo == null) {
                    setInstruction();
                } else {
                    // Registration is asynchronous and runs alongside the connection attempt
                    // started below; neither waits for the other.
                    registerPadKey(inkDeviceInfo);
                    MainApplication app = (MainApplication) (getApplication());
                    app.inkDeviceInfo = inkDeviceInfo;
                    pairedDeviceDialog = new PairedDeviceDialog();
                    // Non-cancelable so back or an outside tap cannot close it; it is dismissed in
                    // onConnected.
                    pairedDeviceDialog.setCancelable(false);
                    pairedDeviceDialog.show(getFragmentManager(), "showDialog");
                    startInkeDevice(inkDeviceInfo);
                }

        }
    }

    /**
     * Posts the pad's address with the cached token; both callbacks have empty bodies, so neither
     * success nor failure changes anything here.
     */
    public void registerPadKey(InkDeviceInfo inkDeviceInfo) {
        PadRegistration padRegistrationBody = preparePadRegistration(inkDeviceInfo);
        Api.getClient(Constant.BASE_URL).registerPadkey(Cache.getInstance().getTokenValue(), padRegistrationBody).enqueue(new Callback<PadRegistration>() {
            @Override
            public void onResponse(Call<PadRegistration> call, Response<PadRegistration> response) {
               
            }

            @Override
            public void onFailure(Call<PadRegistration> call, Throwable t) {
             
                
            }
        });
    }

    /**
     * Only the pad key is filled, taken from the device's Bluetooth address.
     */
    private PadRegistration preparePadRegistration(InkDeviceInfo inkDeviceInfo) {
        PadRegistration padRegistrationBody = new PadRegistration();
        padRegistrationBody.setPadKey(inkDeviceInfo.getAddress());
        return padRegistrationBody;
    }


    /**
     * Creates the device client, hooks up event handling and connects. If a call in the try block
     * throws InvalidLicenseException, the remaining steps are skipped and updateLiscence runs
     * instead.
     */
    public void startInkeDevice(InkDeviceInfo inkDeviceInfo) {
        MainApplication app = (MainApplication) (getApplication());
        try {
            inkDevice = app.createInkDeviceClient(inkDeviceInfo);
            // Subscribing before connect puts the event callback in place before connection events
            // such as a confirmation timeout can arrive.
            getCallBacktoInteractDevice(inkDevice);


            app.subscribeForAlerts(this);

            inkDevice.connect(inkDeviceInfo, appId, new ConnectionCallback() {
                @Override
                public void onConnected() {
                    // Setting alreadyPaired while the dialog is visible means a connection started
                    // from checkForPairedDevice later takes the alreadyPaired branch, e.g.
                    // transferFile in InstructionActivity, rather than scrollThreePage.
                    if (pairedDeviceDialog != null) {
                        if (pairedDeviceDialog.isVisible()) {
                            Cache.getInstance().setAlreadyPaired(true);
                            pairedDeviceDialog.dismiss();
                        }


                    }
                    // Asks for every property the library defines, although only note width, note
                    // height and battery level are read back.
                    List<InkDeviceProperty> propertiesToGetInList = Arrays.asList(InkDeviceProperty.values());

                    try {
                        inkDevice.getProperties(propertiesToGetInList, new GetPropertiesCallback() {
                            @Override
                            public void onPropertiesRetrieved(TreeMap<InkDeviceProperty, Object> propertiesMap) {

                                // Each value is cast straight to int, so these three properties
                                // must come back as Integer values in the map.
                                app.noteWidth = (int) propertiesMap.get(InkDeviceProperty.NOTE_WIDTH);
                                app.noteHeight = (int) propertiesMap.get(InkDeviceProperty.NOTE_HEIGHT);
                                batteryLevel = (int) propertiesMap.get(InkDeviceProperty.BATTERY_LEVEL);
                                app.batteryLevel = batteryLevel;

                                // A battery level of 0 or below skips every follow-up hook,
                                // leaving the screen as it is.
                                if (batteryLevel > 0) {
                                    if(Cache.getInstance().isAlreadyPaired()){
                                        // The hook chosen depends on the runtime subclass; any
                                        // other subclass gets no follow-up on this path.
                                        if(BaseActivity.this instanceof InstructionActivity ){
                                            transferFile();
                                        }else if(BaseActivity.this instanceof PrescriptionActivity){
                                            updateFragment();

                                        }
                                    }else {
                                        // First pairing: the flag is set before scrollThreePage so
                                        // later connections go down the alreadyPaired branch.
                                        Cache.getInstance().setAlreadyPaired(true);
                                        scrollThreePage();
                                    }

                                }


                            }
                        });

                    } catch (DeviceIsBusyException e) {
                        // A busy device only produces a toast; the property read is not retried.
                        Toast.makeText(BaseActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();

                    }

                }


            });
        } catch (InvalidLicenseException e) {
            updateLiscence();


        }
    }

    public void updateLiscence() {
    }


    /**
     * Without the event service, no device events or user-action prompts are handled at all.
     */
    private void getCallBacktoInteractDevice(InkDevice inkDevice) {
        ArrayList<DeviceServiceType> deviceServices = inkDevice.getAvailableDeviceServices();
        boolean supportsEvents = deviceServices.contains(DeviceServiceType.EVENT_DEVICE_SERVICE);
        if (supportsEvents) {

            ((EventDeviceService) inkDevice.getDeviceService(DeviceServiceType.EVENT_DEVICE_SERVICE)).subscribe(new EventCallback() {
                @Override  // Called whenever event is happening
                public void onEvent(InkDeviceEvent event, Object eventInfo) {
                    String message = "";
                    switch (event) {
                        // A confirmation timeout is shown as a toast; the braces end before the
                        // break, which still closes this case.
                        case CONNECTION_CONFIRMATION_TIMEOUT: {
                            Toast.makeText(BaseActivity.this, "Connection Confirmation of Ink Pad TimeOut ", Toast.LENGTH_SHORT).show();

                        }
                        break;
                        case BATTERY_LEVEL_EVENT:
                            message = "Event: " + event; // To represent event name
                            message += " = " + eventInfo;
                            break;
                        case IS_CHARGING_EVENT:
                            message = "Event: " + event; // To represent event name
                            message += " = " + eventInfo;
                            break;
                        case BARCODE_SCAN_RECORD:
                            break;
                        case STATUS_CHANGED:
                            break;
                    }

                }

                @Override
// Called whenever the device wants user to perform given action, e.g. tap a button or complete signature
                public void onUserActionExpected(UserAction action) {
                    switch (action){
                        // Only the restore-connection action prompts the user; other expected
                        // actions are ignored.
                        case TAP_BUTTON_TO_RESTORE_CONNECTION:{
                            String message = "Please tap the button to restore the connection.";
                            Utility.alertShowMessage(message, BaseActivity.this);
                            break;

                        }
                    }

                }

                @Override
// Called when user action is completed, ether successfully or unsuccessfully.
                public void onUserActionCompleted(UserAction action, boolean completeSuccessfully) {

                }

            });
        }
    }

    /**
     * Below Android M no runtime check happens and true is returned. On M and later the loop stops
     * at the first denied permission, e.g. location granted but storage denied gives false plus a
     * request for the whole PERMISSIONS array.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        boolean hasAllPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                    break;
                }
            }
        }
        // The request is asynchronous, so false is returned now even if the user grants everything
        // moments later.
        if (!hasAllPermissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMISSIONS, PERMISSION_LOCATE_DEFAULT);
        }

        return hasAllPermissions;

    }


    /**
     * False both when the device has no Bluetooth adapter and when the adapter is switched off.
     */
    private boolean isBluetoothEnable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void showLowBatteryDialog() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed; its body is empty here, so it only matters if a subclass
        // overrides it.
        dismissAndFinish(pairedDeviceDialog);
    }

    public void setInstruction() {

    }
    public void scrollThreePage() {

    }

    public void transferFile() {

    }

    public void updateFragment() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Acts only when an adapter exists and is off. enable() returns before the adapter is on, so
     * the follow-up runs after a 2000 ms delay instead of immediately.
     */
    private void enableBluetooth() {
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (this.mBluetoothAdapter != null) {
            if (!this.mBluetoothAdapter.isEnabled()) {
                this.mBluetoothAdapter.enable();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothAdapter != null) {
                            goActivity();
                        }
                        newPaired();
                    }
                }, 2000);

            }
        }
    }

    public void newPaired() {
    }

    /**
     * finish() removes this activity so back from MainActivity does not return here.
     */
    private void goActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Dialog listener callback; closes this activity.
     */
    @Override
    public void onFragmentInteraction() {
        finish();

    }

    public void dismissAndFinish(PairedDeviceDialog pairedDeviceDialog) {
    }
}
