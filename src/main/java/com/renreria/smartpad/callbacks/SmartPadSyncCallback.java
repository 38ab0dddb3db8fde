package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;
import com.renreria.smartpad.enums.SmartPadError;

/**
 * Sync events reported to client code. Unlike the firmware-level callback, onFileTransferred and
 * onCRCFailed return a boolean result to the caller.
 */
public interface SmartPadSyncCallback extends SmartPadCallback {

    /**
     * On new path descriptor has found
     *
     * @param pathPointer Path pointer
     * @param penType     Pen type
     * @param data        Descriptor data
     * @param flag        Descriptor flag
     */
    void onPathDescriptor(long pathPointer, PenType penType, byte[] data, boolean flag);

    /**
     * Reports one decoded point of the path identified by pathPointer; phase tells where the point
     * falls within its stroke.
     */
    void onPathPoint(int x, int y, int pressure, PathPointPhase phase, long pathPointer);

    /**
     * SmartPad start synchronize
     *
     * @param totalFileCount Total number of files to transfer
     */
    void onSyncStarted(int totalFileCount);

    /**
     * SmartPad synchronization interrupted
     *
     * @param smartPadError Error code
     */
    void onSyncInterrupted(SmartPadError smartPadError);

    /**
     * SmartPad complete sync operation
     */
    void onSyncComplete();

    /**
     * File was received from SmartPad
     *
     * @param fileIndex           File index
     * @param filesRemaining      Files remaining
     * @param fileSize            File size
     */
    boolean onFileTransferred(int fileIndex, int filesRemaining, int fileSize, long smartPadTime);

    /**
     * CRC Failed
     */
    boolean onCRCFailed();

    /**
     * Invalid file was received
     *
     * @param fileIndex  File index
     * @param filesCount Files count
     */
    void onInvalidFileReceived(int fileIndex, int filesCount);

    /**
     * On File has been deleted
     */
    void onFileDeleted();
}
