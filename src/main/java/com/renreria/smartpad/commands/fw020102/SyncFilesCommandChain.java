/*
 * Drives a file sync as a loop of device commands. Reset queues GetFilesCount, and a non-zero
 * count leads to GetFileInfo and then DownloadOldestFile, whose raw data arrives through
 * onFileDataReceived. After a transfer or a CRC failure the chain waits for the app to answer
 * through the UserResponseCallback, which picks re-download, delete or stop. After a delete it
 * either counts files again or completes, depending on syncAllFilesFlag, and any command error
 * finishes the chain with onSyncInterrupted.
 */
package com.renreria.smartpad.commands.fw020102;

import com.renreria.smartpad.callbacks.UserResponseCallback;
import com.renreria.smartpad.commands.fw010202.DownloadOldestFile;
import com.renreria.smartpad.core.commands.CommandChain;
import com.renreria.smartpad.enums.SmartPadError;

public class SyncFilesCommandChain extends CommandChain {

    public interface Callback {
        void onSyncStarted(int totalFilesToSync);

        void onFilesCount(int totalFilesToSync);

        void onFileTransferring(int currentFileIndex, int transferredBytesCount, int totalBytesCount);

        void onFileTransferred(byte[] fileData, int currentFileIndex, int totalFilesCount, int totalBytesFileCount, long millis);

        void onCRCFailed();

        void onFileDeleted();

        void onSyncComplete();

        void onSyncInterrupted(SmartPadError error);
    }

    private boolean syncAllFilesFlag;
    private boolean isFirstFile;
    private boolean isFirstFilesCountCheck;
    /**
     * Set by setSyncAllFilesFlag and copied into syncAllFilesFlag only at reset, so a change made
     * mid-run applies to the next run. It defaults to true.
     */
    private boolean nextSyncAllFilesFlag;
    private int totalFilesCount;
    /**
     * Starts at -1 and rises only when a file completes, so the first finished file is reported as
     * index 0. Progress reports carry the index of the last finished file.
     */
    private int currentFileIndex;
    private int expectedTotalBytesCount;
    private long currentFileDate;

    private UserResponseCallback userResponseCallback;
    private Callback syncFilesCallback;
    private GetFilesCount getFilesCount;
    private GetFileInfo getFileInfo;
    private DownloadOldestFile downloadOldestFile;
    private DeleteOldestFile deleteOldestFile;

    private GetFilesCount.Callback getFilesCountCallback = new GetFilesCount.Callback() {
        @Override
        public void onFilesCountReceived(int count) {
            // Overwritten on every count, so it holds the number of files still on the device.
            // With 3 files the first check gives 3, and after one delete the next check gives 2
            // while the second file is reported as index 1.
            totalFilesCount = count;
            // onFilesCount fires once per run, even for 0, while onSyncStarted fires only the
            // first time the count is positive. An empty device gets onFilesCount(0) and then
            // onSyncComplete.
            if (isFirstFilesCountCheck) {
                isFirstFilesCountCheck = false;
                syncFilesCallback.onFilesCount(count);
            }
            if (count > 0) {
                if (isFirstFile) {
                    isFirstFile = false;
                    syncFilesCallback.onSyncStarted(count);
                }
                setNextCommand(getFileInfo);
            } else {
                finish();
                syncFilesCallback.onSyncComplete();
            }
        }

        @Override
        public void onError(SmartPadError error) {
            finish();
            syncFilesCallback.onSyncInterrupted(error);
        }
    };

    private GetFileInfo.Callback getFileInfoCallback = new GetFileInfo.Callback() {
        @Override
        public void onFileInfoReceived(int size, long fileCreationDate) {
            expectedTotalBytesCount = size;
            currentFileDate = fileCreationDate;
            setNextCommand(downloadOldestFile);
        }

        @Override
        public void onError(SmartPadError error) {
            finish();
            syncFilesCallback.onSyncInterrupted(error);
        }
    };

    private DownloadOldestFile.Callback downloadOldestFileCallback = new DownloadOldestFile.Callback() {
        @Override
        public void onFileTransferring(int progress) {
            syncFilesCallback.onFileTransferring(currentFileIndex, progress, expectedTotalBytesCount);
        }

        @Override
        public void onFileTransferred(byte[] fileBytes) {
            currentFileIndex++;
            // No next command is queued here; the chain stays idle until the app calls
            // onFileConsumed on the UserResponseCallback.
            syncFilesCallback.onFileTransferred(
                    fileBytes,
                    currentFileIndex,
                    totalFilesCount,
                    expectedTotalBytesCount,
                    currentFileDate);
        }

        @Override
        public void onCRCFailed() {
            // Likewise, the chain waits for onCRCFailResponse to choose between another download
            // and deleting the file.
            syncFilesCallback.onCRCFailed();
        }

        @Override
        public void onError(SmartPadError error) {
            finish();
            syncFilesCallback.onSyncInterrupted(error);
        }
    };

    private DeleteOldestFile.Callback deleteOldestFileCallback = new DeleteOldestFile.Callback() {
        @Override
        public void onOldestFileDeleted() {
            syncFilesCallback.onFileDeleted();
            // With syncAllFilesFlag set, the chain loops back to a fresh count; otherwise only one
            // file is synced per run.
            if (syncAllFilesFlag) {
                setNextCommand(getFilesCount);
            } else {
                finish();
                syncFilesCallback.onSyncComplete();
            }
        }

        @Override
        public void onError(SmartPadError error) {
            finish();
            syncFilesCallback.onSyncInterrupted(error);
        }
    };

    public SyncFilesCommandChain(Callback syncFilesCallback) {
        this.syncFilesCallback = syncFilesCallback;
        nextSyncAllFilesFlag = true;
        this.getFilesCount = new GetFilesCount(getFilesCountCallback);
        this.getFileInfo = new GetFileInfo(getFileInfoCallback);
        this.downloadOldestFile = new DownloadOldestFile(downloadOldestFileCallback);
        this.deleteOldestFile = new DeleteOldestFile(deleteOldestFileCallback);
        this.userResponseCallback = new UserResponseCallback() {
            @Override
            public void onFileConsumed(boolean fileConsumedCorrectly) {
                if (fileConsumedCorrectly) {
                    setNextCommand(deleteOldestFile);
                } else {
                    // A file the app could not consume stays on the device, because
                    // DeleteOldestFile is not sent.
                    finish();
                    syncFilesCallback.onSyncInterrupted(SmartPadError.ERROR_SYNC_INTERRUPTED_BY_USER);
                }
            }

            @Override
            public void onCRCFailResponse(boolean toReTransfer) {
                if (toReTransfer) {
                    setNextCommand(downloadOldestFile);
                } else {
                    // Declining a retransfer deletes the failed file, and the delete callback then
                    // carries on as it does for a consumed file.
                    setNextCommand(deleteOldestFile);
                }

            }
        };
    }

    public void onFileDataReceived(byte[] data) {
        if (downloadOldestFile != null) {
            downloadOldestFile.onFileDataReceived(data);
        }
    }

    public void setSyncAllFilesFlag(boolean flag) {
        nextSyncAllFilesFlag = flag;
    }

    @Override
    protected void reset() {
        syncAllFilesFlag = nextSyncAllFilesFlag;
        isFirstFilesCountCheck = true;
        isFirstFile = true;
        totalFilesCount = 0;
        currentFileIndex = -1;
        setNextCommand(getFilesCount);
    }

    public UserResponseCallback getUserResponseCallback() {
        return userResponseCallback;
    }

}
