/*
 * Shows the progress of a two-phase job run by PadSyncForgroundService: documents are first
 * synced, shown on a circular bar with a count, and then processed, shown on a horizontal bar.
 * onCreate loads the layout and binds the views, then getIntentValue reads the document, facility
 * and date extras, resets the display, registers a local receiver for "sync" broadcasts and starts
 * the service. Each broadcast carries an action string plus file counts, and goForEvent sends it
 * to one handler that switches panels, text and buttons. A failure shows a retry row, and a retry
 * restarts the service with isComingFromPrescription set to true. The receiver stays registered
 * until onDestroy, the screen is kept on, and Back does nothing.
 */
package com.dorlaro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Acts as its own click listener for the two buttons, and receives the retry-or-exit choice from
 * SyncSucessDialog through onFragmentInteraction.
 */
public class SyncActivity extends BaseActivity implements SyncSucessDialog.OnFragmentInteractionListener, View.OnClickListener {


    private Toolbar toolbar;
    private ProgressBar circularProgressbar,progressBarDocProces;
    private TextView txtViewCount, txtViewHeader, txtViewSyncMessage,textViewShowProcessDoc;
    private ImageView imgViewRightCheck;
    private Button buttonGOTOHome, buttonRetry;
    /**
     * syncDate, docId and facilityId are read once from the launching intent and copied into every
     * service start, both the first one and each retry; the two ids default to 0 when absent.
     */
    private String syncDate;
    private SyncSucessDialog syncSucessDialog;
    private long docId;
    private long facilityId;
    private RelativeLayout rlSyncDoc, rlProcessDoc;
    private LinearLayout lnLoader,lnRetry;
    private boolean isRunning;
    private Handler handler;
    private TextView textViewProcessDocInstruction;
    private View viewLine;
    /**
     * Counts retries started from the retry button. It starts at 0 and is only ever increased, in
     * retryProccesDoc.
     */
    private int retryCount;
    private TextView txtViewError;

    /**
     * Receives only in-process broadcasts with action "sync". A missing count extra is read as 0.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Stores the syncFail extra, or false when it is absent, in isSync, which this class
            // does not declare.
            isSync = intent.getBooleanExtra("syncFail", false);

            int totalFiles = intent.getIntExtra("totalFilesCount", 0);
            int fileIndex = intent.getIntExtra("fileIndex", 0);
            String event = intent.getStringExtra("SYNC_ACTION");

            // LocalBroadcastManager delivers on the main thread, so every handler reached from
            // here can change views directly.
            goForEvent(event, totalFiles, fileIndex);
        }
    };

    /**
     * An action string that matches no case is ignored and leaves the screen as it was.
     */
    private void goForEvent(String event, int totalFiles, int fileIndex) {
        switch (event) {
            case "SYNC_START":
                startSyncing(totalFiles, fileIndex);
                break;

            case "SYNC_COMPLETE":
                completeSync(totalFiles);
                break;

            case "SYNC_FAILED":
                syncFailed();
                break;

            case "SYNC_NOTHING":
                syncNothing();
                break;

            case "DOC_PROCESS":
                docProccessStart(totalFiles, fileIndex);
                break;


            case "DOC_PROCESS_COMPLETE":
                docProcessComplete(totalFiles);
                break;

            case "DOC_PROCESS_FAILED":
               docProccessFailed();
                break;
        }
    }

    /**
     * Hides both progress panels and the header, so only the retry row with its error text is left
     * on screen.
     */
    private void docProccessFailed() {
        rlProcessDoc.setVisibility(View.GONE);
        rlSyncDoc.setVisibility(View.GONE);
        txtViewHeader.setVisibility(View.GONE);
        txtViewError.setText("Unable to process Document");
        lnRetry.setVisibility(View.VISIBLE);
    }

    /**
     * Final processing state with a full bar. For example, totalFiles 7 gives max 7, progress 7
     * and "(7/7 done)", and the Go-to-home button appears.
     */
    private void docProcessComplete(int totalFiles) {
        rlSyncDoc.setVisibility(View.GONE);
        rlProcessDoc.setVisibility(View.VISIBLE);
        // setMax runs first, so the progress set next is not clamped to an older, lower max.
        progressBarDocProces.setMax(totalFiles);
        progressBarDocProces.setProgress(totalFiles);
        progressBarDocProces.setSecondaryProgress(totalFiles);
        progressBarDocProces.setVisibility(View.VISIBLE);
        textViewShowProcessDoc.setVisibility(View.VISIBLE);
        txtViewHeader.setVisibility(View.VISIBLE);
        textViewShowProcessDoc.setText("Successfully processed EMRs(" + totalFiles + "/" + totalFiles + " done)");
        buttonGOTOHome.setVisibility(View.VISIBLE);
    }

    /**
     * Progress update for the processing phase. For example, fileIndex 3 and totalFiles 7 fill 3
     * of 7, while the full secondary progress draws the track. INVISIBLE, unlike GONE, keeps the
     * home button's space in the layout.
     */
    private void docProccessStart(int totalFiles, int fileIndex) {
        rlSyncDoc.setVisibility(View.GONE);
        rlProcessDoc.setVisibility(View.VISIBLE);
        progressBarDocProces.setMax(totalFiles);
        progressBarDocProces.setProgress(fileIndex);
        progressBarDocProces.setSecondaryProgress(totalFiles);
        progressBarDocProces.setVisibility(View.VISIBLE);
        txtViewHeader.setVisibility(View.VISIBLE);
        textViewShowProcessDoc.setText("Successfully processed EMRs(" + fileIndex + "/" + totalFiles + " done)");
        buttonGOTOHome.setVisibility(View.INVISIBLE);
    }

    /**
     * The transfer from the pad failed: as for a failed upload, only the retry row and its error
     * text stay on screen.
     */
    private void syncFailed() {
        docProccessFailed();
        // This runs after docProccessFailed, so it replaces that method's processing error text
        // with the sync error text.
        txtViewError.setText("Unable to sync Document with GoMedii Pad");
    }

    /**
     * Nothing to sync: the spinner and check mark are hidden, the count view shows the message
     * instead of a fraction, and Go-to-home becomes the way out.
     */
    private void syncNothing() {
        circularProgressbar.setVisibility(View.GONE);
        txtViewCount.setText("No prescription found for sync");
        imgViewRightCheck.setVisibility(View.GONE);
        txtViewSyncMessage.setVisibility(View.GONE);
        buttonGOTOHome.setVisibility(View.VISIBLE);

    }

    /**
     * For example, totalFiles 3 gives the prefix "3 document(s)" of 13 characters. The span
     * colours only those 13 characters with color_primary, and the rest of the sentence is
     * appended after them.
     */
    private void completeSync(int totalFiles) {
        circularProgressbar.setVisibility(View.VISIBLE);
        circularProgressbar.setMax(totalFiles);
        circularProgressbar.setProgress(totalFiles);
        circularProgressbar.setSecondaryProgress(totalFiles);
        circularProgressbar.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progressbar));
        txtViewCount.setVisibility(View.GONE);
        imgViewRightCheck.setVisibility(View.VISIBLE);
        txtViewSyncMessage.setVisibility(View.VISIBLE);
        txtViewHeader.setVisibility(View.VISIBLE);
        String text = totalFiles + " document(s)";
        Spannable wordtoSpan = new SpannableString(text + "successfully synced with GoMedii Pad");
        wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_primary)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtViewSyncMessage.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
        // The home button is shown only by docProcessComplete, syncNothing or an exhausted retry,
        // so it stays hidden after the sync phase.
        buttonGOTOHome.setVisibility(View.GONE);

    }

    /**
     * Progress is zeroed before setMax and set to fileIndex only after it, so a new index is never
     * clamped to the previous max. The call startSyncing(0, 0) at creation shows "0/0".
     */
    private void startSyncing(int totalFiles, int fileIndex) {
        circularProgressbar.setProgress(0);
        circularProgressbar.setSecondaryProgress(totalFiles);
        circularProgressbar.setMax(totalFiles);
        circularProgressbar.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progressbar));
        txtViewCount.setVisibility(View.VISIBLE);
        txtViewCount.setText(fileIndex + "/" + totalFiles);
        imgViewRightCheck.setVisibility(View.GONE);
        txtViewHeader.setVisibility(View.VISIBLE);
        txtViewSyncMessage.setVisibility(View.VISIBLE);
        txtViewSyncMessage.setText("Syncing document with GoMedii Pad");
        circularProgressbar.setProgress(fileIndex);
    }

    /**
     * The dialog cannot be cancelled, so it closes only through a choice that reaches
     * onFragmentInteraction.
     */
    private void showDialog() {
        lnLoader.setVisibility(View.INVISIBLE);
        syncSucessDialog = SyncSucessDialog.newInstance();
        syncSucessDialog.setCancelable(false);
        syncSucessDialog.show(getFragmentManager(), "successDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        // The flag lasts as long as this window, so the display stays awake for the whole sync.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViews();

    }

    private void findViews() {
        txtViewHeader = findViewById(R.id.txtViewHeader);
        circularProgressbar = findViewById(R.id.circularProgressbar);
        txtViewCount = findViewById(R.id.txtViewCount);
        imgViewRightCheck = findViewById(R.id.imgViewRightCheck);
        toolbar = findViewById(R.id.toolbar);
        buttonGOTOHome = findViewById(R.id.buttonGOTOHome);
        rlSyncDoc = findViewById(R.id.rlSyncDoc);
        txtViewSyncMessage = findViewById(R.id.txtViewSyncMessage);
        rlProcessDoc = findViewById(R.id.rlProcessDoc);
        progressBarDocProces = findViewById(R.id.progressBarDocProces);
        textViewShowProcessDoc = findViewById(R.id.textViewShowProcessDoc);
        viewLine = findViewById(R.id.viewLine);
        textViewProcessDocInstruction = findViewById(R.id.textViewProcessDocInstruction);
        // The instruction string resource holds HTML markup, which fromHtml turns into styled
        // text.
        textViewProcessDocInstruction.setText(Html.fromHtml(getResources().getString(R.string.process_doc_instruction)));
        txtViewError = findViewById(R.id.txtViewError);
        lnRetry = findViewById(R.id.lnRetry);
        buttonRetry = findViewById(R.id.buttonRetry);

        // Both buttons go to the same onClick, which tells them apart by view id.
        buttonGOTOHome.setOnClickListener(this::onClick);
        buttonRetry.setOnClickListener(this::onClick);

        // Called last because startSyncing in getIntentValue updates views that must already be
        // bound.
        getIntentValue();

    }

    private void getIntentValue() {
        docId = getIntent().getLongExtra("docId", 0);
        facilityId = getIntent().getLongExtra("facilityId", 0);
        syncDate = getIntent().getStringExtra("syncDate");
        startSyncing(0, 0);
        ((MainApplication) getApplication()).subscribeForEvents(this);
        // The receiver is registered before the service is started, so broadcasts sent as soon as
        // the service starts are not missed.
        registerLocalBroadcast();
        startForgroundService(false);
    }

    /**
     * The flag is false for the first start from getIntentValue and true for every restart from a
     * retry.
     */
    private void startForgroundService(boolean isComingFromPrescription) {

        Intent intent = new Intent(SyncActivity.this, PadSyncForgroundService.class);
        intent.setAction("ACTION_START_FOREGROUND_SERVICE");
        intent.putExtra("isComingFromPrescription", isComingFromPrescription);
        intent.putExtra("syncDate", syncDate);
        intent.putExtra("docId", docId);
        intent.putExtra("facilityId", facilityId);

        // From API 26 (Android O), startForegroundService is required to launch a service that
        // will promote itself to the foreground; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void registerLocalBroadcast() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("sync"));
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled while syncing
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This undoes the registration made in getIntentValue. Nothing unregisters in onPause, so
        // updates keep arriving while the activity is in the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onFragmentInteraction(boolean isRetry) {
        // true dismisses the dialog, if one was shown, and restarts the service as a retry; false
        // closes the screen.
        if (isRetry) {

            if (syncSucessDialog != null) {
                syncSucessDialog.dismiss();
            }
            lnLoader.setVisibility(View.VISIBLE);
            startForgroundService(true);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonGOTOHome:
                finish();
                break;
            case R.id.buttonRetry:
                retryProccesDoc();
                break;

        }
    }

    /**
     * Each allowed retry clears the screen and restarts the service with the retry flag, and the
     * next broadcast then decides which panel appears.
     */
    private void retryProccesDoc() {
        // With retryCount starting at 0, this allows five retries (counts 0 to 4). After that, the
        // button only shows Go-to-home, the way off this screen.
        if (retryCount <= 4) {
            lnRetry.setVisibility(View.GONE);
            rlSyncDoc.setVisibility(View.GONE);
            rlProcessDoc.setVisibility(View.GONE);
            buttonGOTOHome.setVisibility(View.GONE);
            txtViewHeader.setVisibility(View.GONE);
            startForgroundService(true);
            retryCount++;
        } else {
            buttonGOTOHome.setVisibility(View.VISIBLE);
        }

    }


}
