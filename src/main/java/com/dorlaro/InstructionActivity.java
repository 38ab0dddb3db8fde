/*
 * Runs the screen that pairs and connects a writing pad over Bluetooth, guiding the user through a
 * paged instruction view. onCreate loads a stored license token, or fetches a new one through
 * updateLiscence, and then calls connectionToSmartPad. That method checks permissions, Bluetooth
 * and location in turn, then either reuses a saved device or starts a new pairing. In a new
 * pairing, a scan hit opens the device list dialog, and the chosen device comes back through
 * onFragmentInteraction to be saved and connected. Device events and expected button actions then
 * move the pager between pages. The paired flag lives in Cache and is shared with the rest of the
 * app; transferFile ends the flow by opening the next screen and finishing this one.
 */
package com.dorlaro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.dorlaro.activity.SelectionActivity;
import com.renreria.bootstrap.lib.InvalidLicenseException;
import com.renreria.bootstrap.lib.LicenseBootstrap;
import com.renreria.bootstrap.lib.LicenseTokenException;
import com.renreria.cdl.InkDevice;
import com.renreria.cdl.InkDeviceInfo;
import com.renreria.cdl.InkDeviceScanner;
import com.renreria.cdl.callbacks.ConnectionCallback;
import com.renreria.cdl.callbacks.EventCallback;
import com.renreria.cdl.callbacks.GetPropertiesCallback;
import com.renreria.cdl.deviceservices.DeviceServiceType;
import com.renreria.cdl.deviceservices.EventDeviceService;
import com.renreria.cdl.deviceservices.FileTransferDeviceService;
import com.renreria.cdl.enums.InkDeviceEvent;
import com.renreria.cdl.enums.InkDeviceProperty;
import com.renreria.cdl.enums.UserAction;
import com.renreria.cdl.exceptions.DeviceIsBusyException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import retrofit2.Call;
import retrofit2.Response;

public class InstructionActivity extends BaseActivity implements OnCustomItemClicListener,
        DeviceListFragment.OnFragmentInteractionListener, SyncSucessDialog.OnFragmentInteractionListener, RetryCallBack, PairedDeviceDialog.OnFragmentInteractionListener {
    /**
     * Request code passed to requestPermissions in hasPermissions; onRequestPermissionsResult
     * handles every result without comparing it against this value.
     */
    private static final int PERMISSION_LOCATE_DEFAULT = 4;
    private ArrayAdapter<String> devicesAdapter;

    private CustomViewPager viewPager;

    private String device_address;

    // Application identifier sent to the device when connecting
    private byte[] appId = {0x11, 0x34, 0x56, 0x78, (byte) 0x88, 0x05};

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Checked, and requested as a whole list, before any scan or connection;
     * onRequestPermissionsResult reads the first two entries when deciding whether to show a
     * rationale.
     */
    private String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Devices found by the current scan; cleared at the start of each scan and handed both to
     * Cache and to the device list dialog.
     */
    private ArrayList<InkDeviceInfo> devicesData = new ArrayList<>();
    private ArrayList<String> devicesNames = new ArrayList<>();
    private boolean forgetDialogueDisplayed = false;
    private InstructionPageAdapter istructionPage;
    private PairedDeviceDialog pairedDeviceDialog;
    private boolean isBluetoothDisable;
    private boolean IscurrentPresFrag;
    private InkDeviceScanner inkDeviceScanner;
    private DeviceListFragment deviceListFragment;
    // Saves and reads the paired device info
    private InkDeviceSerializer serializer;
    private ArrayList<String> deviceProperties = new ArrayList<>();
    private InkDevice inkDevice;
    private InkDeviceInfo inkDeviceInfo;
    private FileTransferDeviceService fileTransferDeviceService;
    private boolean continuousTransfer = true;
    private boolean isPaired = false;
    private SyncSucessDialog prescriptionDialog;
    private static int STATE;
    private static final int STATE_SCANNING = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private int state;
    private Callback callback;
    private boolean isNeverAsk;
    private boolean isFristTime = true;
    /**
     * Set true after a connection confirmation timeout; from then on, a scan action on page 0
     * lands on page 1, and back goes to page 0 instead of closing the screen.
     */
    private boolean isHoldPosition;
    /**
     * Listens for the local "Rescan" broadcast: it clears the paired flag and rebuilds the pager,
     * so the user starts pairing again from the first page.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Cache.getInstance().setAlreadyPaired(false);
            setInstruction();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        // init runs before initLicence so viewPager is set before any connection callback scrolls
        // it.
        init();
        initLicence();

    }

    /**
     * Turns the stored token into bytes and hands them to LicenseBootstrap, then continues to
     * connectionToSmartPad. A missing token or a LicenseTokenException goes to updateLiscence,
     * which calls back here once a new token is stored. An IOException is only printed, and no
     * connection is attempted.
     */
    private void initLicence() {
        try {
            if (Utility.getLiscence(this) != null) {
                ByteArrayInputStream is = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    byte[] buffer = Utility.getLiscence(this).getBytes(StandardCharsets.UTF_8);
                    is = new ByteArrayInputStream(buffer);
                }
                LicenseBootstrap.initLicense(getApplicationContext(), LicenseBootstrap.readFully(is));
                connectionToSmartPad();
            } else {
                updateLiscence();
            }
        } catch (LicenseTokenException e) {
            updateLiscence();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void connectionToSmartPad() {
        // hasPermissions also requests any missing permissions; when the user answers,
        // onRequestPermissionsResult calls this method again.
        if (hasPermissions(this, PERMISSIONS)) {
            if (isBluetoothEnable() == false) {
                alertForBluethooth();
            } else if (checkLocation() == true) {
                showDialog();
            } else {
                // Already paired: the saved device is read from the app data directory only to
                // check that one exists, and pairing is then skipped entirely.
                if (Cache.getInstance().isAlreadyPaired() && isBluetoothEnable() == true) {
                    serializer = new InkDeviceSerializer(this.getApplicationInfo().dataDir);
                    InkDeviceInfo inkDeviceInfo = serializer.readInkDevice();
                    if (inkDeviceInfo != null) {
                        transferFile();

                    } else {
                        Utility.alertForAction("Ok", "Pad licence is invalid.Please contact Northwind", this, new RetryCallBack() {
                            @Override
                            public void onCancel() {
                                finish();
                            }

                            @Override
                            public void onRetry() {

                            }
                        });
                    }
                } else {
                    // Not paired: any device client still held by the application is disposed
                    // before checkForPairedDevice starts from scratch.
                    if (Cache.getInstance().isAlreadyPaired() || getApplication() != null && ((MainApplication) getApplication()).getInkDevice() != null) {
                        ((MainApplication) getApplication()).getInkDevice().dispose();
                    }
                    checkForPairedDevice();
                }
            }
        }
    }

    /**
     * Both buttons close the screen; the positive button opens the system location settings first.
     */
    private void showDialog() {
        new AlertDialog.Builder(this).setMessage("Please enable location").setCancelable(false)
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton("open location settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        finish();
                    }
                })
                .show();
    }

    /**
     * Returns true only when both the GPS and network providers are off. A provider that throws
     * is treated as disabled.
     */
    private boolean checkLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        boolean locationOff = true;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // For example, GPS off and network on gives false, so connectionToSmartPad goes on to
        // pairing.
        if (!gps_enabled && !network_enabled) {
            locationOff = true;
        } else {
            locationOff = false;
        }

        return locationOff;
    }

    private boolean isBluetoothEnable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the phone has no Bluetooth, which counts as disabled here.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public void setInstruction() {
        super.setInstruction();
        init();
        istructionPage = new InstructionPageAdapter(this, this);
        viewPager.setAdapter(istructionPage);
    }

    private void init() {
        // isSync later picks the target screen in transferFile.
        isSync = getIntent().getBooleanExtra("sync", false);
        viewPager = findViewById(R.id.viewPager);
    }

    /**
     * SCANNING starts a scan. After a confirmation timeout (isHoldPosition), page 0 is
     * bumped to page 1. CONNECT_DEVICE moves on only if the last reported battery level is above
     * zero.
     */
    @Override
    public void onItemClickListener(int position, int action) {
        if (action == Constant.SCANNING) {
            // For example, with isHoldPosition set, position 0 becomes page 1; any other position
            // is used as is.
            scrollViewPager(isHoldPosition && position == 0 ? position + 1 : position);
            scanDevice();
        } else if (action == Constant.CONNECT_DEVICE) {
            // batteryLevel is set in onPropertiesRetrieved; while it is still 0, the click does
            // nothing.
            if (batteryLevel > 0) {
                transferFile();
            }
        }
    }

    private void scrollViewPager(int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    public void scrollThreePage() {
        super.scrollThreePage();
        // Page index 3 is the same page reached after a first successful pairing.
        scrollViewPager(3);
    }

    /**
     * Disposes the current device client, clears the found list, stops any earlier scanner and
     * starts a new one. The scan stops at the first device found, so the list dialog opens with
     * that device.
     */
    public void scanDevice() {
        // Start with a clean list of scanned devices.
        STATE = STATE_SCANNING;
        if (inkDevice != null) {
            inkDevice.dispose();
        }

        // This is used to set a clean start to the app user.
        devicesData.clear();

        // A scan still running from an earlier call is stopped before a new one starts.
        if (inkDeviceScanner != null) {
            inkDeviceScanner.stop();
        }
        inkDeviceScanner = new InkDeviceScanner(InstructionActivity.this);

        // Scan for devices.
        inkDeviceScanner.scan(new InkDeviceScanner.Callback() {
            @Override
            public void onDeviceFound(InkDeviceInfo inkDeviceInfo) {
                devicesData.add(inkDeviceInfo);
                devicesNames.add(inkDeviceInfo.toString());
                Cache.getInstance().setDevices(devicesData);
                // Stopping on the first hit means any further devices nearby are not added to this
                // scan.
                inkDeviceScanner.stop();
                if (devicesData.size() > 0) {
                    InstructionActivity.this.showDiviceListDialog();
                }

            }
        });
    }

    private void showDiviceListDialog() {
        // The user's choice comes back through onFragmentInteraction(InkDeviceInfo).
        deviceListFragment = DeviceListFragment.newInstance(devicesData);
        deviceListFragment.show(getFragmentManager(), "showDialog");
    }

    @Override
    public void onFragmentInteraction(InkDeviceInfo inkDeviceInfo) {
        if (inkDeviceInfo != null) {
            registerPadKey(inkDeviceInfo);
            connectDevice(inkDeviceInfo);
        } else {
            Utility.alertForAction("Ok", "Pad licence is invalid.Please contact Northwind", this, new RetryCallBack() {
                @Override
                public void onCancel() {
                    finish();
                }

                @Override
                public void onRetry() {

                }
            });
        }
    }

    private void connectDevice(InkDeviceInfo inkDeviceInfo) {
        if (hasPermissions(this, PERMISSIONS)) {
            // The device is saved before connecting, so a later visit with the paired flag set
            // finds it in connectionToSmartPad. Without permissions nothing happens here, because
            // hasPermissions has already requested them.
            serializer = new InkDeviceSerializer(this.getApplicationInfo().dataDir);
            serializer.saveInkDevice(inkDeviceInfo);
            startInkDevice(inkDeviceInfo);
        }

    }

    /**
     * Creates the client through the application, subscribes to device events, registers for
     * alerts, and only then connects. An InvalidLicenseException from client creation leads to
     * fetching a new license.
     */
    public void startInkDevice(InkDeviceInfo inkDeviceInfo) {
        final MainApplication app = (MainApplication) getApplication();

        try {
            inkDevice = app.createInkDeviceClient(inkDeviceInfo);
            getCallBacktoInteractDevice(inkDevice);
            app.subscribeForAlerts(this);

            // Start the connection to the device
            inkDevice.connect(inkDeviceInfo, appId, new ConnectionCallback() {
                @Override
                public void onConnected() {
                    // A visible paired-device dialog means this is a reconnect from that dialog,
                    // so the paired flag is set and the dialog is closed.
                    if (pairedDeviceDialog != null && pairedDeviceDialog.isVisible()) {
                        Cache.getInstance().setAlreadyPaired(true);
                        pairedDeviceDialog.dismiss();
                    }
                    STATE = STATE_CONNECTED;
                    // Every property is requested, but only note width, note height and battery
                    // level are read.
                    List<InkDeviceProperty> listProperties = Arrays.asList(InkDeviceProperty.values());

                    try {
                        inkDevice.getProperties(listProperties, new GetPropertiesCallback() {
                            @Override
                            public void onPropertiesRetrieved(TreeMap<InkDeviceProperty, Object> propertiesMap) {

                                // The casts unbox the map values, so these properties must come
                                // back as Integer values.
                                app.noteWidth = (int) propertiesMap.get(InkDeviceProperty.NOTE_WIDTH);
                                app.noteHeight = (int) propertiesMap.get(InkDeviceProperty.NOTE_HEIGHT);
                                app.batteryLevel = (int) propertiesMap.get(InkDeviceProperty.BATTERY_LEVEL);
                                batteryLevel = app.batteryLevel;
                                // On a first pairing (flag false), the flag is set and the pager
                                // moves to page 3; a reconnect of a paired device goes straight to
                                // transferFile. A level of 0 leaves the screen unchanged.
                                if (batteryLevel > 0) {
                                    if (Cache.getInstance().isAlreadyPaired()) {
                                        transferFile();
                                    } else {
                                        Cache.getInstance().setAlreadyPaired(true);
                                        scrollViewPager(3);
                                    }
                                }

                            }
                        });
                    } catch (DeviceIsBusyException e) {
                        // When the device is busy, only a toast is shown; properties are not read,
                        // so batteryLevel keeps its earlier value.
                        Toast.makeText(InstructionActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

            });


        } catch (InvalidLicenseException e) {
            updateLiscence();
        }
    }

    @Override
    public void updateLiscence() {
        ProgressDialog progressDialog = getDialog();
        Api.getClient("https://backend.example/")
                .updateLiscence(Cache.getInstance().getTokenValue(),
                        "GM_PAD_LICENSE_KEY",
                        "GM_PAD")
                .enqueue(new retrofit2.Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // The response can arrive after the dialog is gone, so it is dismissed
                        // only while it is still showing.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        String token = response.body();
                        if (token != null && !token.isEmpty()) {
                            Utility.setLiscence(InstructionActivity.this, token);
                            initLicence();
                        } else {
                            updateLiscence();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        updateLiscence();
                    }
                });
    }

    /**
     * A BadTokenException from show() is swallowed when the activity window is unusable, and the
     * dialog is still configured and returned. The transparent background leaves only the custom
     * layout visible.
     */
    private ProgressDialog getDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {

        }
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.progress_dialog_layout);
        return dialog;
    }

    private void getCallBacktoInteractDevice(final InkDevice inkDevice) {
        // Only devices that offer the event service get these callbacks; other devices never move
        // the pager on their own.
        final ArrayList<DeviceServiceType> availableDeviceServices = inkDevice.getAvailableDeviceServices();
        if (availableDeviceServices.contains(DeviceServiceType.EVENT_DEVICE_SERVICE)) {
            EventDeviceService eventDeviceService = (EventDeviceService) inkDevice.getDeviceService(DeviceServiceType.EVENT_DEVICE_SERVICE);

            eventDeviceService.subscribe(new EventCallback() {
                @Override
                public void onEvent(InkDeviceEvent inkDeviceEvent, Object object) {
                    String output = "Event: " + inkDeviceEvent;

                    // STATUS_CHANGED returns at once, and barcode records are ignored; the battery
                    // and charging cases only build the output text.
                    switch (inkDeviceEvent) {
                        case BATTERY_LEVEL_EVENT:
                            output += " = " + object;

                            break;
                        case IS_CHARGING_EVENT:
                            output += " = " + object;
                            break;
                        case STATUS_CHANGED:

                            return;
                        case BARCODE_SCAN_RECORD:
                            break;
                        // On a confirmation timeout, the saved device is forgotten, the hold flag
                        // is set, the client is disposed and a new scan starts at once; 2000 ms
                        // later the pager moves to page 1. The serializer was set by connectDevice
                        // on this path.
                        case CONNECTION_CONFIRMATION_TIMEOUT:
                            Toast.makeText(InstructionActivity.this, "Connection Confirmation of Northwind Pad TimeOut ", Toast.LENGTH_SHORT).show();
                            serializer.forgetInkDevice();
                            isHoldPosition = true;
                            inkDevice.dispose();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scrollViewPager(1);
                                }
                            }, 2000);

                            scanDevice();
                            break;
                    }

                }

                @Override
                public void onUserActionCompleted(UserAction userAction, boolean success) {
                    if (batteryLevel > 0) {
                        scrollViewPager(3);
                    }
                }

                @Override
                public void onUserActionExpected(UserAction userAction) {
                    if (forgetDialogueDisplayed) {
                        return;
                    }
                    switch (userAction) {
                        case HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE:
                            scrollViewPager(1);
                            break;
                        case TAP_BUTTON_TO_CONFIRM_CONNECTION:
                            scrollViewPager(2);
                            break;
                        case TAP_BUTTON_TO_RESTORE_CONNECTION:
                            Utility.alertShowMessage("Please tap the button to restore the connection.", InstructionActivity.this);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void transferFile() {
        Intent intent;
        if (isSync) {
            intent = new Intent(this, SelectionActivity.class);
        } else {
            intent = new Intent(this, PrescriptionActivity.class);
            intent.putExtra("isBluetoothDisable", isBluetoothDisable);
            intent.putExtra("FRONT_FRAGMENT", IscurrentPresFrag);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onFragmentInteraction(boolean isRepeat) {

    }

    /**
     * Below Android M this always returns true. On M and later, it stops at the first permission
     * not granted, requests the whole list and returns false, and the caller continues later from
     * onRequestPermissionsResult. For example, location granted and storage denied clears
     * isFristTime, returns false and triggers the request.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        boolean statusAllow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    statusAllow = false;
                    break;
                } else {
                    isFristTime = false;
                }
            }
        }
        if (!statusAllow && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMISSIONS, PERMISSION_LOCATE_DEFAULT);
        }

        return statusAllow;
    }

    private void alertForBluethooth() {
        // The activity passes itself as the RetryCallBack, so the answer arrives in onRetry or
        // onCancel.
        Utility.alertForAction("Allow", "Deny",
                "NorthwindApp wants to turn on Bluetooth",
                this, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        if (isPermissionGranted(grantResults)) {
            connectionToSmartPad();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission[1])) {
                Utility.alertForAction("Allow", "Deny",
                        "Please grant required permission",
                        this, this);
            } else {
                Intent intent = new Intent();
                intent.setAction(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                finish();
            }
        }
    }

    private boolean isPermissionGranted(int[] grantResults) {
        // An empty result array counts as granted here; connectionToSmartPad then rechecks the
        // permissions itself.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * enable() returns before the adapter is actually on; the 2000 ms delay in onRetry gives it
     * time to come up.
     */
    private void enableBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Turn Bluetooth on if the phone has it and it is off.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Utility.alertShowMessage("Turning On Bluetooth....", this);
            mBluetoothAdapter.enable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistered first, so the receiver stays registered once however often the screen
        // resumes; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("Rescan"));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * isNeverAsk becomes true if any permission can still show a rationale. With all permissions
     * granted, Bluetooth is turned on and, after 2000 ms, any existing client is disposed and the
     * paired-device check runs. A null mBluetoothAdapter (no Bluetooth hardware) skips the
     * dispose.
     */
    @Override
    public void onRetry() {
        isNeverAsk = false;
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                isNeverAsk = true;
                break;
            }
        }
        if (hasPermissions(this, PERMISSIONS)) {
            enableBluetooth();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothAdapter != null && (Cache.getInstance().isAlreadyPaired() || getApplication() != null && ((MainApplication) getApplication()).getInkDevice() != null)) {
                        ((MainApplication) getApplication()).getInkDevice().dispose();
                    }
                    checkForPairedDevice();
                }
            }, 2000);


        }
    }

    @Override
    public void onCancel() {
        Toast.makeText(this, "Please allow Permission", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onBackPressed() {
        // After a confirmation timeout, back returns to the first page instead of leaving.
        if (isHoldPosition) {
            scrollViewPager(0);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void showLowBatteryDialog() {
        super.showLowBatteryDialog();
        new AlertDialog.Builder(this)
                .setTitle("Battery Low")
                .setMessage("Northwind Pad battery is low.please charge pad")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InstructionActivity.this.finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }
}
