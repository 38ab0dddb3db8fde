/*
 * Shows the front and back sides of a prescription taken from the pad in two tabs, each hosted by
 * a PrescriptionFragment, and uploads the saved side images to the server. Fragments report
 * through OnFragmentInteractionListener. onFragmentInteraction and onMultiDocSet set the side data
 * and file names, which unlock the back tab and the proceed button, and battery levels arrive from
 * fragments, the starting intent or a local BATTERY_LEVEL broadcast. Proceed uploads the front
 * file, then the back file when back data exists, and passes the collected responses as JSON to
 * the JavaScript callback stored on MainApplication. A system Bluetooth receiver warns when
 * Bluetooth turns off and re-pairs when it comes back on.
 */
package com.dorlaro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.renreria.cdl.InkDevice;
import com.renreria.cdl.deviceservices.FileTransferDeviceService;
import com.renreria.cdlcore.InkDocument;
import com.renreria.inkcanvas.control.InkController;
import com.renreria.inkcanvas.views.InkView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrescriptionActivity extends BaseActivity implements PrescriptionFragment.OnFragmentInteractionListener, View.OnClickListener {


    private RelativeLayout container;
    private TabLayout tabs;
    private ArrayAdapter<String> filesAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean isBluetoothDisable;
    private boolean IscurrentPresFrag;
    /**
     * Paths of the saved side images; each stays null until a fragment reports a file, and
     * isValidate refuses an upload while a needed one is null.
     */
    private String frontFileName, backFileName;
    private LinearLayout llSaveProcced;
    private RelativeLayout rlTab;
    private ProgressDialog progressDialog;
    /**
     * Side data from the fragments. A non-null front unlocks the back tab and the proceed button;
     * a non-null back makes proceed upload a second file.
     */
    private PadData frontPadData, backPadData = null;

    /**
     * Upload responses in order, front first then back; rebuilt on every proceed and sent to
     * JavaScript as one JSON list.
     */
    private ArrayList<UploadPrescriptionResponse> uploadPrescriptionResponseArrayList;

    /**
     * variables referencing Ink Device related
     */
    public InkDevicePopertyServ inkDevicePopertyServ;

    private InkDevice inkDevice;
    private InkView inkView;
    private InkController inkController;

    private FileTransferDeviceService fileTransferDeviceService;

    private ArrayList<String> filesTitles = new ArrayList<String>();
    private int filesCount = 0;

    private ArrayList<InkDocument> documents = new ArrayList<>();
    private boolean isFrontFile = true;
    public boolean mServiceBound = false;
    private MainApplication app;
    private TextView batteryStatus;
    /**
     * Last known pad battery percentage, taken from the starting intent, a fragment or the local
     * broadcast.
     */
    private int batteryLevel;

    /**
     * Registered in broadCast and unregistered in onDestroy, so it hears system Bluetooth state
     * changes for the whole life of the activity.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as ERROR, which matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(PrescriptionActivity.this, "Gomedii Pad connection Lost", Toast.LENGTH_SHORT).show();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Toast.makeText(PrescriptionActivity.this, "Bluetooth turning off", Toast.LENGTH_SHORT).show();
                        // Allow asks the system to turn Bluetooth on and re-pairs at once if it
                        // already is; Deny closes the screen.
                        Utility.alertForAction("Allow", "Deny", "Please turn on bluetooth for reconnect to Gomedii Pad", PrescriptionActivity.this, new RetryCallBack() {
                            @Override
                            public void onRetry() {
                                enableBluetooth();
                                // enable() returns before Bluetooth is on, so this check may fail;
                                // re-pairing then happens when STATE_ON reaches this receiver.
                                if (isBluetoothEnable()) {
                                    handleBluetoothDisability();
                                }
                            }

                            @Override
                            public void onCancel() {
                                finish();
                            }
                        });
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Re-pairs only if the adapter really reports enabled when the broadcast
                        // arrives.
                        if (isBluetoothEnable()) {
                            handleBluetoothDisability();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Toast.makeText(PrescriptionActivity.this, "Bluetooth turning on.Please connecting Gomedii Pad", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };
    /**
     * Registered only between onResume and onPause, so levels sent while the screen is paused are
     * missed. A missing extra reads as 0, which counts as low battery.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            batteryLevel = intent.getIntExtra("BATTERY_LEVEL", 0);
            getBatteryStatus(batteryLevel);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_transfer);
        // init reads the intent's battery level, so the check at the end of onCreate sees it.
        init();
        broadCast();
        setListner();
        setToolBar();
        MainApplication application = (MainApplication) getApplication();
        // Subscribes this screen to the application's alerts.
        application.subscribeForAlerts(this);
        // Adding the tabs fires the tab listener and shows the front fragment, so setListner must
        // run before this.
        setupTabIcons();
        // An intent level of 0 or none falls back to the level stored on the application; for
        // example, intent 0 and application 80 shows 80 without the low-battery dialog.
        if (batteryLevel > 0) {
            getBatteryStatus(batteryLevel);
        } else getBatteryStatus(application.batteryLevel);


    }

    private void broadCast() {
        final IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Below 20 percent the cached pairing is cleared, the pad device is disposed, and a
     * non-cancellable dialog offers only Exit; for example, 19 shows the dialog but 20 does not.
     * Either way, the icon and text are updated.
     */
    private void getBatteryStatus(int battery_level) {
        if (battery_level < 20) {
            Cache.getInstance().setAlreadyPaired(false);
            ((MainApplication) getApplication()).getInkDevice().dispose();
            getbatteryInfo(battery_level);
            new AlertDialog.Builder(this)
                    .setTitle("Battery Low")
                    .setCancelable(false)
                    .setMessage("Gomedii Pad battery is low.please charge pad")
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            getbatteryInfo(battery_level);

        }


    }

    /**
     * Ranges share their bounds, so the first match wins: 90 gets the full icon, 75 the
     * seventy-five icon, 50 the half icon and 25 the twenty-five icon. A value outside 0 to 100
     * changes no icon, but its text is still shown.
     */
    private void getbatteryInfo(int battery_level) {
        if (battery_level <= 100 && battery_level >= 90) {
            batteryStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.battery_full, 0);
        } else if (battery_level <= 90 && battery_level >= 75) {
            batteryStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.battery_svnty_five, 0);
        } else if (battery_level <= 75 && battery_level >= 50) {
            batteryStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.battery_half, 0);
        } else if (battery_level <= 50 && battery_level >= 25) {
            batteryStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.battery_twnty_five, 0);
        } else if (battery_level <= 25 && battery_level >= 0) {
            batteryStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.battery_twnty, 0);
        }
        batteryStatus.setText(String.valueOf(battery_level) + "%");
    }

    private void setToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Prescription");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow closes this screen instead of navigating to a parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setListner() {
        // Proceed starts with no click action; onFragmentInteraction attaches one once front data
        // arrives.
        llSaveProcced.setOnClickListener(null);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    tabs.getTabAt(tab.getPosition()).select();
                    // Each selection builds a new fragment from the current side data, so a tab
                    // always shows the data the activity last received.
                    replaceFragment(PrescriptionFragment.newInstance(frontPadData, true), "FRONT_FRAGMENT");
                } else if (tab.getPosition() == 1) {
                    if (frontPadData != null) {
                        tabs.getTabAt(tab.getPosition()).select();
                        replaceFragment(PrescriptionFragment.newInstance(backPadData, false), "BACK_FRAGMENT");
                    } else {
                        // back side is only available once the front side exists
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tabs.getTabAt(0).select();
                            }
                        }, 100);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void replaceFragment(Fragment fragment, String tag) {
        // The old fragment goes first, so its file transfer is disabled before the new one enables.
        Fragment old = getSupportFragmentManager().findFragmentById(R.id.container);
        // The removal is committed now, so the old fragment is gone before the replace is queued.
        // Both commits allow state loss: they don't throw after the state is saved, though a
        // restore won't see them.
        if (old != null) getSupportFragmentManager().beginTransaction().remove(old).commitNowAllowingStateLoss();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    private void init() {
        llSaveProcced = findViewById(R.id.llSaveProcced);
        rlTab = findViewById(R.id.rlTab);
        tabs = findViewById(R.id.tabs);
        container = findViewById(R.id.container);
        batteryStatus = findViewById(R.id.batteryStatus);
        getIntentValue();
    }

    private void getIntentValue() {
        // A missing extra gives 0, which makes onCreate use the application's stored level.
        batteryLevel = getIntent().getIntExtra("BATTERY_LEVEL", 0);
    }

    private void setupTabIcons() {
        try {
            tabs.addTab(tabs.newTab().setText("Patient Prescription (Front)"));
            tabs.addTab(tabs.newTab().setText("Patient Prescription (Back)"));
            tabs.setSelectedTabIndicatorColor(Color.parseColor("#014188"));
            tabs.setTabTextColors(Color.parseColor("#757575"), Color.parseColor("#014188"));
            // Adding the first tab selects it, so the tab listener has already shown the front
            // fragment; a second one here would enable file transfer twice.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onFragmentInteraction(PadData padData, boolean isFrontFile, String fileName, int batteryLevel) {
        if (isFrontFile) {
            frontPadData = padData;
            if (frontPadData != null) {
                llSaveProcced.setBackgroundColor(getResources().getColor(R.color.acentcolor));
                llSaveProcced.setOnClickListener(this);
            }
            frontFileName = fileName;
        } else {
            backPadData = padData;
            backFileName = fileName;
        }

        // When the front arrives while back data exists but no back file is saved, the back tab is
        // selected, and the listener shows the back fragment.
        if (isFrontFile) {
            if (backPadData != null) {
                if (backFileName == null) {
                    if (tabs != null) {
                        tabs.getTabAt(1).select();
                    }
                }
            }
        }
    }

    @Override
    public void onFragmentInteractionBattery(int batterylevel) {

        this.batteryLevel = batterylevel;
        // Goes through the same low-battery check as the other battery sources.
        getBatteryStatus(batteryLevel);
    }

    @Override
    public void onMultiDocSet(List<PadData> docList) {
        // Only a list of exactly two sets the sides, front at index 0 and back at 1; any other
        // size is ignored, and file names are left as they were.
        if (docList != null && docList.size() == 2) {
            frontPadData = docList.get(0);
            backPadData = docList.get(1);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the proceed button is handled; other views fall through.
        switch (v.getId()) {
            case R.id.llSaveProcced:
                proceed();
                break;
        }
    }

    private void proceed() {
        // The list is reset before validation, so earlier responses are dropped even when
        // validation fails.
        uploadPrescriptionResponseArrayList = new ArrayList<>();
        // Invalid state does nothing at all: no dialog, no toast, no request.
        if (isValidate()) {
            progressDialog = getDialog();
            // isValidate makes sure each side to upload has its saved file.
            File file = new File(frontFileName);
            //create RequestBody instance from file
            RequestBody doc_type = RequestBody.create(MediaType.parse("text/plain"), "PRESCRIPTION");
            RequestBody ref_type = RequestBody.create(MediaType.parse("text/plain"), "ENCOUNTER");
            // The content type comes from the file's extension through getMimeType.
            RequestBody requestFile = RequestBody.create(MediaType.parse(getMimeType(file.getPath())), file);
            //MultipartBody.Part is used to send also the actual file name
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
            // Retrofit runs the request off the main thread and on Android delivers these
            // callbacks on the main thread, so the toasts and dialog calls below run on the UI
            // thread.
            Api.getClient("https://clinic.example/").uploadFile(Cache.getInstance().getTokenValue(), body, doc_type, ref_type).enqueue(new Callback<UploadPrescriptionResponse>() {
                @Override
                public void onResponse(Call<UploadPrescriptionResponse> call, Response<UploadPrescriptionResponse> response) {
                    UploadPrescriptionResponse uploadPrescriptionResponse = response.body();
                    // The front response is added even when null, as on an HTTP error, so the list
                    // keeps its front-then-back order.
                    uploadPrescriptionResponseArrayList.add(uploadPrescriptionResponse);
                    // With back data, the dialog stays up and no toast is shown; the second upload
                    // reports for both sides.
                    if (backPadData != null) {
                        uploadSecondFile();
                    } else {
                        if (uploadPrescriptionResponse != null) {
                            Toast.makeText(getApplicationContext(), "Prescription submit successfully", Toast.LENGTH_SHORT).show();
                        }
                        progressDialog.dismiss();
                        callBackValue();
                    }
                }

                @Override
                public void onFailure(Call<UploadPrescriptionResponse> call, Throwable t) {
                    // Failures show the failure's message, and no callback is sent, so JavaScript
                    // hears nothing.
                    Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            });
        }

    }

    public static String getMimeType(String url) {
        // getFileExtensionFromUrl returns an empty string, not null, when there is no extension;
        // a missing or unknown extension has no type, and PNG is taken then.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        // A null type covers both an empty extension and one the type map does not know.
        if (type == null) {
            type = "image/png";
        }
        return type;
    }

    /**
     * Invokes the stored JavaScript callback with the JSON list and closes the screen; with no
     * callback the screen stays open. The callback is cleared either way, so it can never be
     * invoked twice.
     */
    private void callBackValue() {
        MainApplication mainApplication = (MainApplication) getApplication();
        if (mainApplication.getCallback() != null) {
            mainApplication.getCallback().invoke(JsonConverter.convertFromObjectToString(uploadPrescriptionResponseArrayList));
            finish();
        }
        mainApplication.callBackValue(null);
    }

    private void uploadSecondFile() {
        // Reached only from the front upload's response, when the list already holds the front
        // entry.
        File file = new File(backFileName);
        //create RequestBody instance from file
        RequestBody doc_type = RequestBody.create(MediaType.parse("text/plain"), "PRESCRIPTION");
        RequestBody ref_type = RequestBody.create(MediaType.parse("text/plain"), "ENCOUNTER");
        RequestBody requestFile = RequestBody.create(MediaType.parse(getMimeType(file.getPath())), file);
        //MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        Api.getClient("https://clinic.example/").uploadFile(Cache.getInstance().getTokenValue(), body, doc_type, ref_type).enqueue(new Callback<UploadPrescriptionResponse>() {
            @Override
            public void onResponse(Call<UploadPrescriptionResponse> call, Response<UploadPrescriptionResponse> response) {
                // As for the front side, an HTTP error (null body) is still added to the list for
                // JavaScript, but is not toasted as a success.
                UploadPrescriptionResponse prescriptionResponse = response.body();
                if (prescriptionResponse != null) {
                    Toast.makeText(getApplicationContext(), "Prescription submit successfully", Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
                // Added after the front entry, so the JSON holds the front at index 0 and the back
                // at index 1.
                uploadPrescriptionResponseArrayList.add(prescriptionResponse);
                callBackValue();
            }

            @Override
            public void onFailure(Call<UploadPrescriptionResponse> call, Throwable t) {
                Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });

    }


    /**
     * show() can throw BadTokenException when the activity window is gone; the exception is
     * swallowed, and the dialog is still set up and returned.
     */
    private ProgressDialog getDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {

        }
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Set after show, so the dialog's window exists and the custom layout replaces the default
        // progress view.
        dialog.setContentView(R.layout.progress_dialog_layout);
        return dialog;
    }

    private boolean isValidate() {
        // A side whose picture is not saved yet (no file name) can't be uploaded.
        if (frontPadData == null || frontFileName == null || (backPadData != null && backFileName == null)) {
            return false;
        }
        return true;
    }


    private void handleBluetoothDisability() {
        // A cached pairing may come without a device; only a device there is disposed.
        if (Cache.getInstance().isAlreadyPaired() || (getApplication() != null && ((MainApplication) getApplication()).getInkDevice() != null)) {
            if (((MainApplication) getApplication()).getInkDevice() != null) {
                ((MainApplication) getApplication()).getInkDevice().dispose();
            }
            // Re-pairing runs only when a pairing was cached or a device exists.
            checkForPairedDevice();
        }
    }

    /**
     * A device without a Bluetooth adapter counts as disabled.
     */
    private boolean isBluetoothEnable() {
        boolean status = true;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!(bluetoothAdapter != null && bluetoothAdapter.isEnabled())) {
            status = false;
        }
        return status;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in broadCast.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void updateFragment() {
        updatePrescription();
    }

    private void updatePrescription() {
        // Rebuilds whichever side is showing from the current data; when no front fragment is
        // found, it assumes the back side is showing.
        if (getSupportFragmentManager().findFragmentByTag("FRONT_FRAGMENT") != null) {
            replaceFragment(PrescriptionFragment.newInstance(frontPadData, true), "FRONT_FRAGMENT");
        } else {
            replaceFragment(PrescriptionFragment.newInstance(backPadData, false), "BACK_FRAGMENT");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so battery broadcasts are received only while the
        // screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("BATTERY_LEVEL"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shows a message and asks the system to turn Bluetooth on only when an adapter exists and is
     * off. The state changes later and reaches mReceiver as STATE_TURNING_ON, then STATE_ON.
     */
    private void enableBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Utility.alertShowMessage("Turning On Bluetooth....", this);
            mBluetoothAdapter.enable();
        }
    }


}
