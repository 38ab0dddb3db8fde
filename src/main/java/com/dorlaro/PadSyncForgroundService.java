/*
 * Runs a service that pulls handwritten documents from an ink pad, stores each one as a pending
 * database row, and then uploads the pending rows one at a time. The start intent picks one of
 * three paths. The prescription path uploads at once. The login path first rewrites the stored
 * token on the user's rows and then uploads. Any other start arms an 8-second idle timer and
 * enables the pad's file transfer. The transfer callback turns each received document into PadDoc
 * JSON for DBAsync to insert, and completion schedules the upload chain. That chain loops through
 * getNewData and synPadData until no row is left. Progress goes out as local broadcasts on the
 * "sync" action, and counters in fields are shared across callbacks.
 */
package com.dorlaro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renreria.cdl.InkDevice;
import com.renreria.cdl.callbacks.FileTransferCallback;
import com.renreria.cdl.callbacks.OnCompleteCallback;
import com.renreria.cdl.deviceservices.DeviceServiceType;
import com.renreria.cdl.deviceservices.FileTransferDeviceService;
import com.renreria.cdl.exceptions.InvalidOperationException;
import com.renreria.cdlcore.InkDocument;
import com.renreria.cdlcore.InkNode;
import com.renreria.cdlcore.InkStroke;
import com.renreria.cdlcore.RawPoint;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class represents the service responsible for syncing service status
 */
public class PadSyncForgroundService extends Service {
    /**
     * Also used as the notification channel name in notification().
     */
    private static final String TAG = PadSyncForgroundService.class.getSimpleName();
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";
    /**
     * The same channel id serves both the compat notification and the foreground notification.
     */
    private static final String CHANNEL_ID = "1250012";
    //sync related variable
    private FileTransferDeviceService fileTransferDeviceService;
    private InkDevice inkDevice;
    /**
     * Copied from the application's note size when file transfer is enabled, and stamped onto
     * every PadDoc that getPadDoc builds.
     */
    private int padWidth, padHeight;

    /**
     * Start-intent flags that choose the path in onStartCommand.
     */
    private boolean isComingFromPrescription, isComingFromLogin;
    /**
     * fileToProcessed counts successful uploads and is sent as the progress index.
     * totalFileToProcess is the pending-row count that startSync reads, sent as the total in
     * DOC_PROCESS events.
     */
    private int fileToProcessed, totalFileToProcess;
    private MainApplication application;
    /**
     * File count the pad announces in onFileTransferStarted. It is reused by later transfer events
     * and by the zero check on completion.
     */
    public int totalFilesCount;
    /**
     * Consecutive non-401 upload failures. A success resets it to 0, and reaching 5 stops the
     * service.
     */
    private int counter;
    /**
     * Taken from the start intent and written into every row that DBAsync inserts.
     */
    private String syncDate;
    private long docId, facilityId;

    /**
     * Posted 1 second after a transfer with files completes, so the upload chain begins through
     * startSync.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            startSync();
        }
    };
    /**
     * Idle timer armed by postDelay. Every file-transfer callback cancels it.
     */
    private Timer timer = null;
    /**
     * Set to false once an upload is attempted. It is read only by sendLocalBroadcast.
     */
    private boolean nothingToSync = true;
    private Handler handler = null;

    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cached for startSync, syncData and getNewData, which read the database through it.
        application = (MainApplication) getApplication();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Missing extras fall back to false, 0, or null for syncDate.
        isComingFromPrescription = intent.getBooleanExtra("isComingFromPrescription", false);
        isComingFromLogin = intent.getBooleanExtra("isComingFromLogin", false);
        syncDate = intent.getStringExtra("syncDate");
        docId = intent.getLongExtra("docId", 0);
        facilityId = intent.getLongExtra("facilityId", 0);
        // The notification is posted before any path runs, so on Android O and later every path
        // runs in the foreground.
        notification();

        // If both flags are set, the prescription path wins and the login token rewrite is
        // skipped.
        if (isComingFromPrescription) {
            startSync();
        } else if (isComingFromLogin) {
            loginSync();
        } else {
            // The timer is armed before file transfer is enabled, so a pad that never starts a
            // transfer stops the service after 8 seconds.
            postDelay();
            startForegroundService();
        }
        // Not sticky: a service the system killed is not restarted with a null intent, whose extras
        // the reads above could not take.
        return START_NOT_STICKY;
    }

    /**
     * Runs on a background thread: it decodes the user name from the current JWT and writes that
     * token into every PadData row of the user. The upload chain then starts on the main thread.
     * synPadData sends each row's own token, so without this rewrite, rows inserted under an older
     * token would upload with it.
     */
    private void loginSync() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                String token = PersistenceManager.getJwtToken(PadSyncForgroundService.this);
                UserData userData = Utility.getDecodeJWT(token);
                MainApplication application = (MainApplication) getApplication();
                List<PadData> padDataList = application.getDatabaseInstance().padDataRepo().findPadDataByUserId(userData.getUser_name());
                for (PadData padData : padDataList) {
                    padData.setToken(token);
                    application.getDatabaseInstance().padDataRepo().update(padData);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                syncData();
            }
        }.execute();

    }

    /**
     * Only enables file transfer. The foreground state itself is entered in notification().
     */
    private void startForegroundService() {
        setInkDocumentValue();
    }

    /**
     * Notification id 1 matches the id used in notification(). stopSelf leads to onDestroy, which
     * disables file transfer and the timer.
     */
    private void stopForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Stop foreground service.");
        stopForeground(true);
        cancelNotification(this, 1);
        stopSelf();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Without an InkDevice nothing is enabled, so only postDelay's timer ends the service. An
     * enable failure is printed and ends the same way.
     */
    private void setInkDocumentValue() {
        MainApplication application = (MainApplication) getApplication();
        inkDevice = application.getInkDevice();
        if (inkDevice != null) {
            padWidth = application.noteWidth;
            padHeight = application.noteHeight;
            fileTransferDeviceService = (FileTransferDeviceService) inkDevice.getDeviceService(DeviceServiceType.FILE_TRANSFER_DEVICE_SERVICE);
            try {
                fileTransferDeviceService.enable(true, fileTransferCallback, null);
            } catch (InvalidOperationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every progress event shares the "sync" action. For example, onFileTransferred for the 2nd of
     * 5 files sends SYNC_START with fileIndex 2 and totalFilesCount 5.
     */
    private void sendEvent(String action, int index, int totalFiles) {
        Intent intent = new Intent("sync");
        intent.putExtra("SYNC_ACTION", action);
        intent.putExtra("fileIndex", index);
        intent.putExtra("totalFilesCount", totalFiles);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Counts rows with getDocCount(true) off the main thread, then reports 0 of that count and
     * starts the chain. With 3 pending rows the events run DOC_PROCESS 0/3, 1/3, 2/3, 3/3 and then
     * DOC_PROCESS_COMPLETE 3/3.
     */
    private void startSync() {

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return application.getDatabaseInstance().padDataRepo().getDocCount(true);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                totalFileToProcess = integer;
                sendEvent("DOC_PROCESS", 0, totalFileToProcess);
                syncData();
            }
        }.execute();

    }

    /**
     * This method stops the service when no file transfer starts within the delay
     */
    private void postDelay() {
        // Any earlier timer is cancelled first, so only one stop is ever pending. The task runs on
        // the Timer's own thread after 8000 ms and reports SYNC_NOTHING with totalFilesCount as
        // both index and total. Scheduling errors are ignored.
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendEvent("SYNC_NOTHING", totalFilesCount, totalFilesCount);
                    stopForegroundService();
                }
            }, 8000);
        } catch (Exception ex) {

        }
    }

    /**
     * This method cancel running timer
     */
    private void cancelTimer() {
        // Clearing the field lets onDestroy skip a timer that is already cancelled.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * This method converted InkDocument to pad document
     *
     * @param doc InkDocument
     * @return PadDoc
     */
    private PadDoc getPadDoc(InkDocument doc) {
        // Only InkStroke nodes contribute. Each stroke's raw points become one lineData entry in
        // iteration order, and other node types are dropped.
        Iterator<InkNode> nodeIterator = doc.iterator();
        List<RawPoint[]> lineData = new ArrayList<>();
        while (nodeIterator.hasNext()) {
            InkNode inkNode = nodeIterator.next();
            if (inkNode instanceof InkStroke) {
                RawPoint[] points = ((InkStroke) inkNode).getRawPoints();
                lineData.add(points);
            }
        }
        PadDoc padDoc = new PadDoc();
        padDoc.setLineData(lineData);
        padDoc.setPadHeight(padHeight);
        padDoc.setPadWidth(padWidth);
        return padDoc;
    }


    /**
     * Callback for file transfer action
     */
    private FileTransferCallback fileTransferCallback = new FileTransferCallback() {
        @Override
        public void onFileTransferStarted(int fileCount) {
            // Cancelling the idle timer here keeps the 8-second stop from cutting off a transfer
            // that has begun.
            totalFilesCount = fileCount;
            sendEvent("SYNC_START", 0, totalFilesCount);
            cancelTimer();
        }

        @Override
        public void onFileTransferComplete() {
            cancelTimer();
            // When at least one file arrived, the upload chain starts 1 second later, giving the
            // DBAsync inserts a chance to finish first; with zero files nothing is uploaded and
            // the service stops.
            if (totalFilesCount > 0) {
                sendEvent("SYNC_COMPLETE", 0, totalFilesCount);
                Handler handler = new Handler();
                handler.postDelayed(runnable, 1000);
            } else {
                sendEvent("SYNC_NOTHING", 0, totalFilesCount);
                stopForegroundService();
            }
        }

        @Override
        public void onFileTransferFailed() {
            // Rows inserted before the failure stay in the database marked available, so a later
            // upload run can still send them.
            cancelTimer();
            sendEvent("SYNC_FAILED", 0, totalFilesCount);
            stopForegroundService();

        }

        @Override
        public boolean onFileTransferred(InkDocument inkDocument, int processedFiles, int totalFiles) {
            // The event index is the library's processedFiles, while the total is the count from
            // onFileTransferStarted, not the totalFiles argument. The database insert runs in the
            // background through DBAsync.
            cancelTimer();
            sendEvent("SYNC_START", processedFiles, totalFilesCount);
            String padDocJson = JsonConverter.convertFromObjectToString(getPadDoc(inkDocument));
            new DBAsync(padDocJson).execute();
            return true;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Disabling uses an empty completion callback. The field stays null when no InkDevice
            // was found.
            if (fileTransferDeviceService != null) {
                fileTransferDeviceService.disable(new OnCompleteCallback() {
                    @Override
                    public void onComplete() {

                    }
                });
            }
            // Cancelling here stops a pending idle task from broadcasting and stopping a service
            // that is already destroyed.
            if (timer != null) {
                timer.cancel();
            }

        } catch (InvalidOperationException e) {
            e.printStackTrace();
        }
        System.out.print("Destroy");
    }

    /**
     * Builds one pending row from the current JWT (user name and clinic), the doc id and facility
     * stored in PersistenceManager, a random GUID, syncDate and the stored token. It then inserts
     * the row as a one-element list.
     */
    private class DBAsync extends AsyncTask<Void, Void, Void> {
        private String data;

        public DBAsync(String data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            MainApplication application = (MainApplication) getApplication();
            String token = PersistenceManager.getJwtToken(PadSyncForgroundService.this);
            UserData userData = Utility.getDecodeJWT(token);
            PadData padData = new PadData();
            padData.setGuid(getGUID());
            padData.setUserId(userData.getUser_name());
            padData.setClinicId(userData.getClinic());
            padData.setDocId(PersistenceManager.getDocID(PadSyncForgroundService.this));
            padData.setFacilityId(PersistenceManager.getFacility(PadSyncForgroundService.this));
            padData.setToken(PersistenceManager.getJwtToken(PadSyncForgroundService.this));
            padData.setData(data);
            padData.setSyncDate(syncDate);
            padData.setAvailableForSync(true);
            List<PadData> padDataList = new ArrayList<>();
            padDataList.add(padData);

            application.getDatabaseInstance().padDataRepo().insertAll(padDataList);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * This method get new available data for sync
     */
    private void syncData() {
        // With no application there is no database, so nothing is uploaded and the service keeps
        // running.
        if (application != null) {
            getNewData(null);
        }
    }

    /**
     * This method sync pad doc data
     *
     * @param data pad data to upload
     */
    private void synPadData(final PadData data) {
        // Uploads one row. On success it counts the row, resets counter, reports progress and
        // passes the row to getNewData to be deleted. A 401 stops the service at once. Other
        // failures retry through getNewData(null), which leaves the failed row in place. With
        // counter at 0, four failures each retry and the fifth reaches 5 and stops. A network
        // failure shows a toast and stops without retrying.
        nothingToSync = false;

        ApiInterface api = Api.getClient("https://api.example/");
        // The token, clinic, facility and doc id all come from the row itself, so each row carries
        // the session values it was stored or rewritten with.
        Call call = api.syncPadDoc(data.getToken(), data, data.getClinicId(), data.getFacilityId(), data.getDocId());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response != null && response.isSuccessful()) {
                    fileToProcessed = fileToProcessed + 1;
                    counter = 0;
                    sendEvent("DOC_PROCESS", fileToProcessed, totalFileToProcess);
                    getNewData(data);
                } else {
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        cancelService();
                    } else {
                        counter = counter + 1;
                        if (counter < 5) {
                            getNewData(null);
                        } else {
                            cancelService();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
                sendEvent("DOC_PROCESS_FAILED", fileToProcessed, totalFileToProcess);
                stopForegroundService();

            }
        });
    }

    /**
     * Reports failure with the progress reached so far, then stops the service.
     */
    private void cancelService() {
        sendEvent("DOC_PROCESS_FAILED", fileToProcessed, totalFileToProcess);
        stopForegroundService();
    }

    /**
     * This method deletes the synced entry and gets new available data for sync
     */
    private void getNewData(final PadData padData) {
        // Deletes the row just uploaded before looking up the next one, so that row is not picked
        // again. The argument is null on the first call and on retries. When no pending row
        // remains, it reports completion with the total as the index and stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            new AsyncTask<PadData, Void, Void>() {
                @Override
                protected Void doInBackground(PadData... data) {
                    PadData syncedData = data[0];
                    if (syncedData != null) {
                        application.getDatabaseInstance().padDataRepo().delete(syncedData);
                    }

                    String token = PersistenceManager.getJwtToken(PadSyncForgroundService.this);
                    UserData userData = Utility.getDecodeJWT(token);
                    PadData nextData = application.getDatabaseInstance().padDataRepo().findSinglePadData(userData.getUser_name(), userData.getUser_name(), true);
                    if (nextData != null) {
                        //call api for sync data
                        synPadData(nextData);

                    } else {
                        sendEvent("DOC_PROCESS_COMPLETE", totalFileToProcess, totalFileToProcess);
                        stopForegroundService();
                    }
                    return null;
                }
            }.execute(padData);
        }
    }

    /**
     * Uses the same "sync" action as sendEvent but carries syncFail and nothingToSync extras
     * instead of SYNC_ACTION.
     */
    private void sendLocalBroadcast(boolean syncFail) {
        Intent intent = new Intent("sync");
        intent.putExtra("syncFail", syncFail);
        intent.putExtra("nothingToSync", nothingToSync);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Posts an ongoing notification with id 1. On Android O and later it also registers the
     * channel at high importance and calls startForeground with a framework-built notification
     * under the same id. Below O the service is never promoted to the foreground.
     */
    private void notification() {
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, TAG, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        notificationBuilder = setNotification(notificationBuilder);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notificationBuilder.build());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, TAG, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder foregroundNotificationBuilder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
            foregroundNotificationBuilder = setNotification(foregroundNotificationBuilder);
            Notification notification = foregroundNotificationBuilder.build();
            startForeground(1, notification);
        }
    }

    /**
     * The compat builder uses the launcher icon as both large and small icon.
     */
    private NotificationCompat.Builder setNotification(NotificationCompat.Builder builder) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        builder.setContentText("Pad data Syncing").setContentTitle("Sync")
                .setAutoCancel(false).setLargeIcon(icon).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true);

        return builder;
    }

    /**
     * The framework builder uses notification_icon as the small icon, plus the accent color on
     * Lollipop and later.
     */
    private Notification.Builder setNotification(Notification.Builder builder) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        builder.setContentText("Pad data Syncing").setContentTitle("Sync")
                .setAutoCancel(false).setLargeIcon(icon).setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setColor(getResources().getColor(R.color.acentcolor));
        } else {
            builder.setSmallIcon(R.drawable.notification_icon);
        }
        return builder;
    }

    /**
     * notifyId must match the id passed to notify for the notification to be removed.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
    }

    /**
     * Each stored row gets a fresh random UUID string as its guid.
     */
    private String getGUID() {
        return UUID.randomUUID().toString();
    }

}
