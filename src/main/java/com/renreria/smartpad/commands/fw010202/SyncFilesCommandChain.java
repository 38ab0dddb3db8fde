/*
 * Pulls files off the pad in a loop: count the stored files, read the oldest file's size and
 * timestamp, download it, then delete it and count again. Each sub-command's callback either picks
 * the next command with setNextCommand or ends the run with finish, so the chain moves only when a
 * response arrives. After each download it waits for the app's answer through the
 * UserResponseCallback. Any sub-command error ends the run with onSyncInterrupted. The counters
 * shared by all callbacks are set up again by reset().
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.callbacks.UserResponseCallback;
import com.renreria.smartpad.core.commands.CommandChain;
import com.renreria.smartpad.enums.SmartPadError;

public class SyncFilesCommandChain extends CommandChain {
    public interface Callback {
        void onFilesCount(int count);

        void onSyncStarted(int filesCount);

        void onFileTransferring(int fileIndex, int bytesReceived, int totalBytes);

        void onFileTransferred(byte[] fileData, int currentFileIndex, int filesCount, int fileSize, long timestamp);

        void onFileDeleted();

        void onSyncComplete();

        void onCRCFailed();

        void onSyncInterrupted(SmartPadError reason);
    }

    /**
     * Read by the delete callback to decide whether to loop. It is copied from
     * nextSyncAllFilesFlag in reset(), so calling setSyncAllFilesFlag during a run changes only
     * the next run.
     */
    private boolean syncAllFilesFlag;
    private boolean nextSyncAllFilesFlag;
    private int expectedTotalBytesCount;
    private long currentFileDate;
    /**
     * Holds the count from the latest GetFilesCount, so it is the number of files still on the
     * pad, not the run's first total. With 3 files and looping on, the second file is reported
     * with filesCount 2.
     */
    private int totalFilesCount;
    /**
     * Starts at -1 and is raised before each onFileTransferred, so the first finished file reports
     * index 0.
     */
    private int currentFileIndex;
    private boolean isFirstFile;
    private boolean isFirstFilesCountCheck;
    private GetFilesCount getFilesCount;
    private GetFileInfo getFileInfo;
    private DownloadOldestFile downloadOldestFile;
    private DeleteOldestFile deleteOldestFile;
    private Callback syncFilesCallback;
    private UserResponseCallback userResponseCallback;

    public SyncFilesCommandChain(Callback syncFilesCallback) {
        this.syncFilesCallback = syncFilesCallback;

        nextSyncAllFilesFlag = true;
        // The callback fields below are set by their initializers before this constructor body
        // runs, so they are not null here.
        getFilesCount = new GetFilesCount(getFilesCountCallback);
        getFileInfo = new GetFileInfo(getFileInfoCallback);
        downloadOldestFile = new DownloadOldestFile(downloadOldestFileCallback);
        deleteOldestFile = new DeleteOldestFile(deleteOldestFileCallback);

        // Only this callback moves the chain on after a download or a CRC failure; until the app
        // calls it, no next command is set. A file the app does not consume ends the run without
        // being deleted.
        userResponseCallback = new UserResponseCallback() {
            @Override
            public void onFileConsumed(boolean consumed) {
                if (consumed){
                    setNextCommand(deleteOldestFile);
                }else{
                    finish();
                    syncFilesCallback.onSyncInterrupted(SmartPadError.ERROR_SYNC_INTERRUPTED_BY_USER);
                }
            }

            @Override
            public void onCRCFailResponse(boolean retry) {
                if (retry) {
                    setNextCommand(downloadOldestFile);
                } else {
                    setNextCommand(deleteOldestFile);
                }
            }
        };
    }

    /**
     * Raw data from the transport goes straight to the download command, which builds the file
     * from it.
     */
    public void onFileDataReceived(byte[] data) {
        if (downloadOldestFile != null) {
            downloadOldestFile.onFileDataReceived(data);
        }
    }

    public void setSyncAllFilesFlag(boolean syncAllFilesFlag) {
        nextSyncAllFilesFlag = syncAllFilesFlag;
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

    private GetFilesCount.Callback getFilesCountCallback = new GetFilesCount.Callback() {
        @Override
        public void onFilesCountReceived(int count) {
            totalFilesCount = count;

            // Check first call for callback
            if (isFirstFilesCountCheck) {
                isFirstFilesCountCheck = false;
                syncFilesCallback.onFilesCount(count);
            }

            // A count of zero ends the run as complete, both when the pad starts empty and after
            // the last file has been deleted.
            if (count > 0) {
                // Notify the start of the sync on the first file
                if (isFirstFile) {
                    isFirstFile = false;
                    syncFilesCallback.onSyncStarted(count);
                }

                // Other files are left
                setNextCommand(getFileInfo);
            } else {
                // No other files left
                finish();
                syncFilesCallback.onSyncComplete();
            }
        }

        @Override
        public void onError(SmartPadError reason) {
            finish();
            syncFilesCallback.onSyncInterrupted(reason);
        }
    };

    private GetFileInfo.Callback getFileInfoCallback = new GetFileInfo.Callback() {
        @Override
        public void onFileInfoReceived(int totalSize, long timestamp) {
            expectedTotalBytesCount = totalSize;
            currentFileDate = timestamp;
            // Starts downloading file
            setNextCommand(downloadOldestFile);
        }

        @Override
        public void onError(SmartPadError reason) {
            finish();
            syncFilesCallback.onSyncInterrupted(reason);
        }
    };

    private DownloadOldestFile.Callback downloadOldestFileCallback = new DownloadOldestFile.Callback() {
        @Override
        public void onError(SmartPadError reason) {
            finish();
            syncFilesCallback.onSyncInterrupted(reason);
        }

        @Override
        public void onCRCFailed() {
            syncFilesCallback.onCRCFailed();
        }

        @Override
        public void onFileTransferring(int bytesReceived) {
            syncFilesCallback.onFileTransferring(currentFileIndex, bytesReceived, expectedTotalBytesCount);
        }

        @Override
        public void onFileTransferred(byte[] fileData) {
            currentFileIndex++;
            syncFilesCallback.onFileTransferred(fileData, currentFileIndex, totalFilesCount, expectedTotalBytesCount, currentFileDate);
        }
    };

    private DeleteOldestFile.Callback deleteOldestFileCallback = new DeleteOldestFile.Callback() {
        @Override
        public void onOldestFileDeleted() {
            syncFilesCallback.onFileDeleted();

            // With the flag off, only one file is synced per run.
            if (syncAllFilesFlag) {
                setNextCommand(getFilesCount);
            } else {
                finish();
                syncFilesCallback.onSyncComplete();
            }
        }

        @Override
        public void onError(SmartPadError reason) {
            finish();
            syncFilesCallback.onSyncInterrupted(reason);
        }
    };

    /**
     * This is the instance made in the constructor; after each download the chain waits until one
     * of its methods is called.
     */
    public UserResponseCallback getUserResponseCallback() {
        return userResponseCallback;
    }
}
