/*
 * Runs a device file sync as a chain of commands. Each run asks for the file count, then for each
 * file fetches its size and date, uploads its bytes, and waits for the app to answer through the
 * user response callback. That answer queues a completion command that keeps or deletes the file
 * on the device. Command callbacks choose the next step with setNextCommand or end the run with
 * finish, and report to the Callback. The counters and flags are shared by all callbacks and are
 * reinitialised in reset.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.callbacks.UserResponseCallback;
import com.renreria.smartpad.core.commands.CommandChain;
import com.renreria.smartpad.enums.SmartPadError;

public class SyncFilesCommandChain extends CommandChain {

    private UserResponseCallback userResponseCallback;
    private Callback syncFilesCallback;

    /**
     * syncAllFilesFlag governs the current run. nextSyncAllFilesFlag is the pending value that
     * reset copies in, so calling setSyncAllFilesFlag mid-run only affects the next run.
     */
    private boolean syncAllFilesFlag;
    private boolean nextSyncAllFilesFlag;

    private boolean isFirstFilesCountCheck;
    private boolean isFirstFile;

    private int totalFilesCount;
    /**
     * Set to -1 in reset and incremented when an upload finishes, so the first uploaded file is
     * reported as index 0.
     */
    private int currentFileIndex;
    private int expectedTotalBytesCount;
    private long currentFileDate;

    private GetOldestFileInfoCommand getOldestFileCommand;
    private GetFilesCountCommand getFilesCountCommand;
    private FileUploadCommand fileUploadCommand;
    private CompleteFileUploadCommand completeFileTransferCommand;

    /**
     * Set when the user asks to retry after a CRC failure, so that the completion step loops back
     * to the count instead of interrupting.
     */
    private boolean retryDownload = false;

    private GetOldestFileInfoCommand.Callback getOldestFileCommandCallback = new GetOldestFileInfoCommand.Callback() {
        @Override
        public void onError(SmartPadError error) {

            // When the oldest file's info cannot be read, the completion command is queued with
            // delete set, so that file is removed rather than uploaded.
            completeFileTransferCommand.setDeleteFile(true);  // delete the file in the Device
            setNextCommand(completeFileTransferCommand);
            syncFilesCallback.onInvalidFileReceived(currentFileIndex, totalFilesCount);
        }

        @Override
        public void onOldestFileInfo(int totalBytesCount, long date) {

            expectedTotalBytesCount = totalBytesCount;
            currentFileDate = date;
            setNextCommand(fileUploadCommand);
        }
    };
    private GetFilesCountCommand.Callback getFilesCountCommandCallback = new GetFilesCountCommand.Callback() {
        @Override
        public void onError(SmartPadError error) {

            finish();
            syncFilesCallback.onSyncInterrupted(error);
        }

        @Override
        public void onFilesCountReceived(int totalFilesCount) {

            SyncFilesCommandChain.this.totalFilesCount = totalFilesCount;

            // onFilesCount fires once per run, on the first count reply, even when it is zero.
            // Counts taken between files only update totalFilesCount.
            if (isFirstFilesCountCheck) {
                isFirstFilesCountCheck = false;

                syncFilesCallback.onFilesCount(totalFilesCount);
            }

            // A count of zero ends the run as complete. With syncAllFilesFlag set, this is how the
            // count, fetch, upload and delete loop ends once the device is empty.
            if (totalFilesCount > 0) {
                if (isFirstFile) {
                    isFirstFile = false;

                    syncFilesCallback.onSyncStarted(totalFilesCount);
                }
                setNextCommand(getOldestFileCommand);
            }
            else {
                finish();
                syncFilesCallback.onSyncComplete();
            }
        }
    };
    private FileUploadCommand.Callback fileUploadCommandCallback = new FileUploadCommand.Callback() {
        @Override
        public void onError(SmartPadError error) {
            finish();
            syncFilesCallback.onSyncInterrupted(error);
        }

        @Override
        public void onFileTransferring(int progress) {
            // Uses currentFileIndex before onFileTransferred increments it, so while the first
            // file streams the reported index is -1.
            syncFilesCallback.onFileTransferring(currentFileIndex, progress, expectedTotalBytesCount);
        }

        @Override
        public void onFileTransferred(byte[] data) {

            currentFileIndex++;

            syncFilesCallback.onFileTransferred(data, currentFileIndex, totalFilesCount, expectedTotalBytesCount, currentFileDate);
        }

        @Override
        public void onFileTransferNotAcknowledged() {
            finish();
            syncFilesCallback.onSyncInterrupted(SmartPadError.ERROR_INVALID_STATE);
        }

        // Queues no next command; the completion step is queued later by onCRCFailResponse.
        @Override
        public void onCRCFailed() {
            syncFilesCallback.onCRCFailed();
        }
    };
    private CompleteFileUploadCommand.Callback completeFileTransferCommandCallback = new CompleteFileUploadCommand.Callback() {
        @Override
        public void onCompleteFileUploadSent(boolean fileDeleted) {
            // After a delete, the chain loops back to the count when syncing all files; otherwise
            // one file ends the run. A kept file is re-fetched only when a CRC retry was
            // requested, and any other kept file interrupts the sync with ERROR_UNKNOWN.
            if (fileDeleted) {
                syncFilesCallback.onFileDeleted();

                if (syncAllFilesFlag) {
                    setNextCommand(getFilesCountCommand);
                }
                else {
                    finish();
                    syncFilesCallback.onSyncComplete();
                }
            }
            else if(retryDownload){
                // Cleared before looping, so a later kept file with no new retry request
                // interrupts the sync.
                retryDownload = false;
                setNextCommand(getFilesCountCommand);
            }
            else {
               finish();
               syncFilesCallback.onSyncInterrupted(SmartPadError.ERROR_UNKNOWN);
            }
        }

        @Override
        public void onError(SmartPadError error) {

            finish();
            syncFilesCallback.onSyncInterrupted(error);
        }
    };

    /**
     * The four commands are built once and reused for every file and every run. The user response
     * callback is how the app, after receiving a file, tells the chain what to do with it.
     */
    public SyncFilesCommandChain(Callback syncFilesCallback) {
        this.syncFilesCallback = syncFilesCallback;

        nextSyncAllFilesFlag = true;

        getOldestFileCommand = new GetOldestFileInfoCommand(getOldestFileCommandCallback);
        getFilesCountCommand = new GetFilesCountCommand(getFilesCountCommandCallback);
        fileUploadCommand = new FileUploadCommand(fileUploadCommandCallback);
        completeFileTransferCommand = new CompleteFileUploadCommand(completeFileTransferCommandCallback);

        userResponseCallback = new UserResponseCallback() {
            @Override
            public void onFileConsumed(boolean consumed) {

                // Consumed files are deleted on the device. Unconsumed ones are kept, which the
                // completion callback treats as an interruption unless a retry is pending.
                if (consumed) {
                    completeFileTransferCommand.setDeleteFile(true);
                }
                else {
                    completeFileTransferCommand.setDeleteFile(false);
                }

                setNextCommand(completeFileTransferCommand);
            }

            @Override
            public void onCRCFailResponse(boolean retry) {
                // Retry keeps the file on the device and flags the retry, so the completion step
                // returns to the count; declining deletes the file.
                if(retry) {
                    retryDownload = true;
                    completeFileTransferCommand.setDeleteFile(false);
                }else{
                    completeFileTransferCommand.setDeleteFile(true);
                }

                setNextCommand(completeFileTransferCommand);
            }
        };
    }

    public void setSyncAllFilesFlag(boolean nextSyncAllFilesFlag) {
        this.nextSyncAllFilesFlag = nextSyncAllFilesFlag;
    }

    public void onFileDataReceived(byte[] fileData) {
        // Incoming file bytes are handed to the reused upload command.
        if (fileUploadCommand != null) {
            fileUploadCommand.onFileDataReceived(fileData);
        }
    }

    public UserResponseCallback getUserResponseCallback() {
        return userResponseCallback;
    }

    @Override
    protected void reset() {

        // Applies the pending flag and clears the per-run state before queuing the count command
        // as each run's first step.
        syncAllFilesFlag = nextSyncAllFilesFlag;

        isFirstFilesCountCheck = true;
        isFirstFile = true;
        totalFilesCount = 0;
        currentFileIndex = -1;
        retryDownload = false;

        setNextCommand(getFilesCountCommand);
    }

    public interface Callback {

        void onError();

        void onFilesCount(int filesCount);
        void onSyncStarted(int totalFilesCount);
        void onSyncComplete();
        void onSyncInterrupted(SmartPadError error);

        void onInvalidFileReceived(int currentFileIndex, int totalFilesCount);

        void onFileTransferring(int fileIndex, int progress, int fileSize);
        void onFileTransferred(byte[] data, int currentFileIndex, int totalFilesCount, int expectedTotalBytesCount, long date);

        void onFileDeleted();

        void onCRCFailed();
    }
}
