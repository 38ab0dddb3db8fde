/*
 * Hosts a WebView that draws prescription ink received from a pen pad, and reports each finished
 * render to the hosting activity. Once the view exists, it enables continuous file transfer on the
 * application's ink device and renders any PadData it was given after the first layout pass. A
 * single transferred document is rendered at once. Several documents are stored as unsynced rows,
 * read back, and offered in a selection dialog, whose choice is rendered and then synced by a
 * foreground service. A local "Loader" broadcast and the transfer callbacks share one progress
 * dialog, and a battery query runs alongside.
 */
package com.dorlaro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renreria.cdl.InkDevice;
import com.renreria.cdl.callbacks.FileTransferCallback;
import com.renreria.cdl.callbacks.GetPropertiesCallback;
import com.renreria.cdl.callbacks.OnCompleteCallback;
import com.renreria.cdl.deviceservices.DeviceServiceType;
import com.renreria.cdl.deviceservices.FileTransferDeviceService;
import com.renreria.cdl.enums.InkDeviceProperty;
import com.renreria.cdl.exceptions.DeviceIsBusyException;
import com.renreria.cdl.exceptions.InvalidOperationException;
import com.renreria.cdlcore.InkDocument;
import com.renreria.cdlcore.InkNode;
import com.renreria.cdlcore.InkStroke;
import com.renreria.inkcanvas.control.InkController;
import com.renreria.inkcanvas.views.InkView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The fragment is also the listener of the selection dialog, which calls back with the chosen
 * list.
 */
public class PrescriptionFragment extends Fragment implements PrescriptionListDialogFragment.OnFragmentInteractionListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private WebView mWebView;
    private int screenwidth;
    private int screenheight;
    /**
     * Passed to enable() on the file transfer service so the device keeps sending files, not just
     * one batch.
     */
    private boolean continuousTransfer = true;
    private int padWidth, padHeight;
    private MainApplication app;
    private InkController inkController;
    private boolean isTransfer;
    private RelativeLayout layout;
    private int batteryLevel;
    private PadData padData;
    private FileTransferDeviceService fileTransferDeviceService;
    /**
     * Guards the global layout listener, so the PadData from newInstance is rendered once even
     * though layout passes repeat.
     */
    private boolean isRendered;
    private Context mContext;
    private String templateHtml;
    private boolean isSelectedPrescription;
    private List<PadData> padDataList;
    private boolean isCloseLoader;
    private ProgressDialog progressDialog;
    private InkDocument previousInkDocument;
    private boolean isFrontPrescriptions = true;
    /**
     * Set true by onResume and by showDialogPrescription, and false by onPause. It lets the
     * selection dialog open only while the fragment is resumed.
     */
    private boolean canShowDialog;
    private RelativeLayout rlView;
    private PrescriptionListDialogFragment listDialogFragment;
    private InkView inkView;
    private InkDevice inkDevice, inkDeviceBluetooth;
    private View mView;

    public PrescriptionFragment() {
    }

    /**
     * Sets the document and side before attachment, so the first layout pass in
     * setInkDocumentValue can render it. Nothing is put in the arguments bundle.
     */
    public static PrescriptionFragment newInstance(PadData padData,boolean isFrontPrescriptions) {
        PrescriptionFragment fragment = new PrescriptionFragment();
        fragment.setInkDocument(padData,isFrontPrescriptions);
        return fragment;
    }

    private void setInkDocument(PadData padData,boolean isFrontPrescriptions) {
        this.padData = padData;
        this.isFrontPrescriptions = isFrontPrescriptions;
    }

    /**
     * Registered in onAttach(Context) for the "Loader" action and removed in onDetach. A missing
     * extra counts as false, so that path opens a new dialog.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            isCloseLoader = intent.getBooleanExtra("closeLoader", false);
            if (isCloseLoader) {
                dismissDialog(progressDialog);
            } else {
                // Replaces the progressDialog reference without dismissing the earlier one. The
                // earlier dialog is then left to its own 30-second timer in getDialog.
                progressDialog = getDialog();
                getBatterystatus();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        try {
            templateHtml= Cache.getInstance().getIndexFileData();
            // The asset is read only when no cached copy exists and a context is attached. The
            // result is stored in Cache, so later instances skip the asset read.
            if (mContext!=null&& templateHtml==null) {
                InputStream is = mContext.getAssets().open("index.html");
                // Sizes the buffer from available() and reads once, so the whole asset is expected
                // to arrive in that single read.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                templateHtml = new String(buffer);
                Cache.getInstance().setIndexFileData(templateHtml);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_front_prescription, container, false);
    }

    @Override
    public void onViewCreated(View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
        setInkDocumentValue();
    }

    /**
     * Must run after init, because the layout listener below needs the layout field. It also needs
     * an attached activity for getApplication.
     */
    private void setInkDocumentValue() {
        app = (MainApplication)(getActivity().getApplication());
        app.subscribeForEvents(mContext);
        app.isTransfer = isTransfer;
        inkDevice = app.getInkDevice();
        // These pad extents replace %padWidth% and %padHeight% in the template and are stored in
        // every PadDoc built by getPadDoc.
        padWidth = 29700;
        padHeight = 21600;
        // The callback passed to enable() is what makes fileTransferCallback receive documents.
        // onDestroy disables the same service.
        fileTransferDeviceService = (FileTransferDeviceService) inkDevice.getDeviceService(DeviceServiceType.FILE_TRANSFER_DEVICE_SERVICE);
        try {
            fileTransferDeviceService.enable(continuousTransfer, fileTransferCallback, null);
        } catch (InvalidOperationException e) {
            e.printStackTrace();
        }
        // Layout gives the container its real size, and renderData divides that size into the
        // template dimensions. Rendering earlier would substitute zero sizes.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (padData != null && !isRendered) {
                    isRendered = true;
                    renderData(padData, true);
                }
            }
        });
    }

    /**
     * Clears app.isBatteryConnection first, so it becomes true only after the device answers. The
     * listener hears only positive levels, so a level of 0 is stored but not reported.
     */
    private void getBatterystatus() {
        app.isBatteryConnection = false;
        // Asks for every InkDeviceProperty, although only BATTERY_LEVEL is read from the result.
        List<InkDeviceProperty> properties = Arrays.asList(InkDeviceProperty.values());
        try {
            app.getInkDevice().getProperties(properties, new GetPropertiesCallback() {
                @Override
                public void onPropertiesRetrieved(TreeMap<InkDeviceProperty, Object> values) {
                    app.isBatteryConnection = true;
                    batteryLevel = (int) values.get(InkDeviceProperty.BATTERY_LEVEL);
                    app.batteryLevel = batteryLevel;
                    if(batteryLevel>0 && mListener!=null){
                        mListener.onFragmentInteractionBattery(batteryLevel);
                    }
                }
            });
        } catch (DeviceIsBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog dismisses itself after 30000 ms, even if no broadcast or page load closes it
     * first.
     */
    private ProgressDialog getDialog() {
        final ProgressDialog dialog = new ProgressDialog(mContext);
        try{
            // If the window token is gone, show() throws BadTokenException. It is swallowed here,
            // and the dialog is still configured and returned unshown.
            dialog.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    dismissDialog(dialog);
                }
            }, 30000);
        }
        catch(WindowManager.BadTokenException ex){
        }
        // These calls run after show(), so the progress layout and transparent background replace
        // the default dialog content.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.progress_dialog_layout);
        return dialog;
    }

    private void dismissDialog(ProgressDialog dialog) {
        if(dialog!=null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Finds the WebView, the container measured for rendering (rlMain), and the view captured to a
     * bitmap (rlView).
     */
    private void init(View view) {
        mWebView = view.findViewById(R.id.mWebView);
        layout = view.findViewById(R.id.rlMain);
        rlView=view.findViewById(R.id.rlView);
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Fills screenwidth and screenheight from the default display metrics of the attached
     * activity.
     */
    private void getScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenheight = displayMetrics.heightPixels;
        screenwidth = displayMetrics.widthPixels;
    }


    private void showDialogPrescription(List<PadData> padDataList) {
        this.padDataList=padDataList;
        // While paused (or before the first resume) the list is only recorded and the flag armed;
        // the dialog is then shown in onResume, so it never opens after the state was saved.
        if(canShowDialog && isResumed()) {
            showDialog();
        }
        canShowDialog=true;
    }

    /**
     * Any dialog still held is dismissed first, so two selection dialogs never stack. The new one
     * works on the latest padDataList.
     */
    private void showDialog() {
        if(listDialogFragment!=null && listDialogFragment.getShowsDialog())
            listDialogFragment.dismiss();

        listDialogFragment = PrescriptionListDialogFragment.newInstance(padDataList,isFrontPrescriptions);
        listDialogFragment.setListener(this);
        // It uses the fragment's own FragmentManager, so the fragment must be attached when this
        // runs.
        listDialogFragment.show(getFragmentManager(), "PrescriptionListDialogFragment");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Density defaults to 3.0 when no context is attached. isFirstTime decides whether
     * onPageFinished reports the render to the listener.
     */
    private void renderData(final PadData padData,final boolean isFirstTime) {
        final String data = padData.getData();
        float scale=3.0F;
        if(mContext!=null){
            scale=mContext.getResources().getDisplayMetrics().density;
        }
        String html = null;
        try {
            if (templateHtml != null) {
                // Each placeholder in the cached template is replaced as text. The view size is
                // divided by density to get CSS pixels. For example, 1080 px at density 3.0 gives
                // 360.0. If templateHtml is null, html stays null and an empty page is loaded.
                html= templateHtml.replace("%linedata%", data)
                        .replace("%mWidth%", String.valueOf(layout.getWidth()/scale))
                        .replace("%mHeight%", String.valueOf(layout.getHeight()/scale))
                        .replace("%padWidth%", String.valueOf(padWidth))
                        .replace("%padHeight%", String.valueOf(padHeight));
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setUseWideViewPort(true);
        // A new client is set on each render, so onPageFinished reports through the padData and
        // isFirstTime of the latest call.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, String url) {
                // The 2-second delay gives the page's script time to draw before the snapshot.
                // Afterward the loader is closed and the activity receives the PadData, the side,
                // the saved image path and the last battery level.
                if (mListener != null && padData!=null && isFirstTime) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(progressDialog);
                            if(mListener!=null){
                                mListener.onFragmentInteraction(padData,isFrontPrescriptions,getFileName(isFrontPrescriptions),batteryLevel);
                            }
                        }
                    }, 2000);
                }
            }
            // Returning true keeps the WebView from navigating away from the generated page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.onPageFinished(view, url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Toast.makeText(mContext, ""+error.getDescription(), Toast.LENGTH_SHORT).show();
                // Any load error closes the whole activity, not just this fragment, while attached.
                if (getActivity() != null) {
                    getActivity().finish();
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });
        // A null base URL loads the page from the substituted string.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * Draws rlView into an ARGB_8888 bitmap the size of the view. The background drawable goes
     * first, or white when there is none, then the view itself. The bitmap is saved under a
     * "frontPrescription" or "backPrescription" name. Any failure, such as a zero-sized view
     * making createBitmap throw, returns null.
     */
    public String getFileName(boolean isFrontPrescriptions) {
        String fileName=null;
        try {
            Bitmap returnedBitmap = Bitmap.createBitmap(rlView.getWidth(), rlView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            Drawable bgDrawable = rlView.getBackground();
            if (bgDrawable != null)
                bgDrawable.draw(canvas);
            else
                canvas.drawColor(Color.WHITE);
            rlView.draw(canvas);
            if(isFrontPrescriptions)
                fileName = Utility.getFilePath(returnedBitmap, getContext(), "frontPrescription");
            else
                fileName = Utility.getFilePath(returnedBitmap, getContext(), "backPrescription");
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return fileName;
    }

    /**
     * Throws unless the host implements OnFragmentInteractionListener, so mListener is non-null
     * until onDestroy.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext=context;
        // Copied into app.isTransfer in setInkDocumentValue.
        isTransfer = true;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Must stay paired with the unregister in onDetach, which uses the same mContext.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
                new IntentFilter("Loader"));
    }

    /**
     * An older overload that sets the same context and listener, but does not register the
     * receiver.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext=activity;
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Called by the selection dialog. The activity is told first, then the first entry of the list
     * is rendered, and then the database update runs in the background.
     */
    @Override
    public void onFragmentInteraction(List<PadData> deletedPadDataList) {
        if(mListener!=null){
            mListener.onMultiDocSet(deletedPadDataList);
        }
        if(deletedPadDataList!=null && !deletedPadDataList.isEmpty()) {
            padData=deletedPadDataList.get(0);
            if(padData!=null) {
                renderData(padData, true);
            }
        }
        // Marks the rows in padDataList for sync, deletes the rows of the returned list, and
        // afterward starts the sync service.
        new DBGetPrescriptionData(padDataList,deletedPadDataList,true).execute();
    }

    /**
     * Clears the listener so that delayed callbacks, such as the one posted in onPageFinished,
     * stop reporting. It then turns off file transfer on the device.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
        try {
            fileTransferDeviceService.disable(new OnCompleteCallback() {
                @Override
                public void onComplete() {
                }
            });
        } catch (InvalidOperationException e) {
            e.printStackTrace();
        }
    }



    /**
     * The host activity implements this to receive rendered prescriptions, battery levels and the
     * dialog's result.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(PadData padData,boolean isFrontPrescriptions,String fileName,int batteryLevel);
        void onFragmentInteractionBattery(int batteryLevel);
        void onMultiDocSet(List<PadData> deletedPadDataList);
    }

    /**
     * Has two modes. Update mode marks rows for sync, deletes a list, and then starts the sync
     * service. Load mode reads unsynced rows and then opens the selection dialog.
     */
    private class DBGetPrescriptionData extends AsyncTask<Void, Void, Void> {
        List<PadData> padDataList;
        List<PadData> deletedPadDataList;
        boolean isForUpdate;
        DBGetPrescriptionData(List<PadData> padDataList,List<PadData> deletedPadData,boolean isForUpdate){
            this.padDataList=padDataList;
            this.deletedPadDataList=deletedPadData;
            this.isForUpdate=isForUpdate;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // mContext must be an Activity here, because the cast reaches the application through
            // it.
            MainApplication app = (MainApplication)((Activity)mContext).getApplication();
            if(isForUpdate){
                for(PadData row:padDataList){
                    row.setAvailableForSync(true);
                    app.getDatabaseInstance().padDataRepo().update(row);
                }
                if(deletedPadDataList!=null && !deletedPadDataList.isEmpty()) {
                    app.getDatabaseInstance().padDataRepo().deleteAll(deletedPadDataList);
                }
            }
            else{
                // findPadData(false) returns rows still not marked for sync, such as those that
                // DBAsync inserts.
                padDataList= app.getDatabaseInstance().padDataRepo().findPadData(false);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after the database work, and closes the loader left open by
            // the transfer.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(isForUpdate){
                startForgroundService();
            }
            else {
                // The dialog opens only when at least one stored row came back.
                if (padDataList != null && !padDataList.isEmpty()) {
                    showDialogPrescription(padDataList);
                }
            }
        }
    }

    /**
     * Holds the batch size reported at transfer start. A value above 1 sends documents to the
     * database instead of the screen.
     */
    private int fileCounts = 1;
    /**
     * The device calls these methods in order: started, once per file transferred, then complete
     * or failed.
     */
    private FileTransferCallback fileTransferCallback = new FileTransferCallback() {
        @Override
        public void onFileTransferStarted(int fileCount) {
            // For example, a start with fileCount 3 makes each of the three documents a stored
            // row. A start with fileCount 1 renders the document directly.
            fileCounts = fileCount;
            // This reuses an existing hidden dialog, keeps one already showing, and creates one
            // when there is none.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            } else if (progressDialog == null)
                progressDialog = getDialog();
        }

        @Override
        public void onFileTransferComplete() {
            System.out.print("Complete");
            // Only a batch larger than 1 loads the stored rows for the selection dialog.
            if (fileCounts > 1) {
                new DBGetPrescriptionData(null,null,false).execute();
            }
            // Resets the batch size after each batch, so documents that arrive without a new start
            // are rendered directly.
            fileCounts = 0;
        }

        @Override
        public void onFileTransferFailed() {
            System.out.print("Failed");
        }

        @Override
        public boolean onFileTransferred(InkDocument inkDocument, int processedFiles, int totalFiles) {
            // Each document is reduced to its stroke points plus the pad size and serialized to
            // JSON. The same JSON goes into %linedata% when rendered, or into the stored row.
            String padDocJson = JsonConverter.convertFromObjectToString(getPadDoc(inkDocument));
            if (fileCounts > 1) {
                new DBAsync(padDocJson).execute();
            } else {
                PadData data = new PadData();
                data.setData(padDocJson);
                renderData(data, true);
            }
            // Returns true for every document.
            return true;
        }
    };

    /**
     * Walks the document's nodes and keeps only InkStroke nodes, adding the raw points of each as
     * one entry in the line data. A document with no strokes gives an empty list.
     */
    private PadDoc getPadDoc(InkDocument inkDocument) {
        Iterator iter = inkDocument.iterator();
        List arrayStrokes = new ArrayList<>();
        while (iter.hasNext()) {
            InkNode inkNode = (InkNode) iter.next();
            if (inkNode instanceof InkStroke) {
                InkStroke inkStroke = (InkStroke) inkNode;
                arrayStrokes.add(inkStroke.getRawPoints());
            }
        }
        PadDoc padDoc = new PadDoc();
        padDoc.setLineData(arrayStrokes);
        padDoc.setPadHeight(padHeight);
        padDoc.setPadWidth(padWidth);
        return padDoc;
    }

    /**
     * A random UUID string, so stored rows do not collide on GUID.
     */
    private String getGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * From API 26 (Android O) it uses startForegroundService, and on older releases plain
     * startService. The extra tells the service the request came from this fragment.
     */
    private void startForgroundService() {
        Intent intentService = new Intent(mContext, PadSyncForgroundService.class);
        intentService.setAction("ACTION_START_FOREGROUND_SERVICE");
        intentService.putExtra("isComingFromPrescription",true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(intentService);
        } else {
            mContext.startService(intentService);
        }
    }

    /**
     * Inserts one transferred document as a single database row in the background. Its
     * onPostExecute does nothing more.
     */
    private class DBAsync extends AsyncTask<Void, Void, Void> {
        private String data;

        public DBAsync(String padDocJson) {
            data = padDocJson;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            MainApplication app = (MainApplication)((Activity)mContext).getApplication();
            // User and clinic come from the stored JWT. A fresh random GUID keys each transferred
            // document, so every file of a batch becomes its own row, not yet marked for sync: the
            // selection dialog reads these rows back with findPadData(false).
            UserData user = Utility.getDecodeJWT(PersistenceManager.getJwtToken(mContext));
            PadData padData = new PadData();
            padData.setGuid(getGUID());
            padData.setUserId(user.getUser_name());
            padData.setClinicId(user.getClinic());
            padData.setDocId(PersistenceManager.getDocID(mContext));
            padData.setFacilityId(PersistenceManager.getFacility(mContext));
            padData.setToken(PersistenceManager.getJwtToken(mContext));
            padData.setData(data);
            padData.setAvailableForSync(false);
            List<PadData> padDataList = new ArrayList<>();
            padDataList.add(padData);
            app.getDatabaseInstance().padDataRepo().insertAll(padDataList);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Opens the selection dialog here when a list arrived while the fragment was not resumed, and
     * re-arms the flag for later lists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(canShowDialog) {
            showDialog();
        }
        canShowDialog=true;
    }

    /**
     * Clearing the flag sends lists that arrive during the pause to the onResume path.
     */
    @Override
    public void onPause() {
        super.onPause();
        canShowDialog=false;
    }
}
