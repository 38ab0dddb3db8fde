/*
 * Receives the file-sync events forwarded from the sync command chain: the start with a total
 * count, each transferred file with its data, CRC and invalid-file reports, deletions, and
 * completion or interruption.
 */
package com.renreria.smartpad.FwImpl.callbacks;

import com.renreria.smartpad.enums.SmartPadError;

public interface SyncFilesCommandCallback extends CommandCallback {
    void onSyncStarted(final int totalFileCount);

    void onSyncInterrupted(SmartPadError error);

    void onSyncComplete();

    /**
     * The first argument receives the transferred file's data bytes.
     */
    void onFileTransferred(byte[] fileData, int fileIndex, int filesCount, int fileSize, long fileTimeStamp);

    void onCRCFailed();

    void onInvalidFileReceived(int fileIndex, int filesCount);

    void onFileDeleted();

}
