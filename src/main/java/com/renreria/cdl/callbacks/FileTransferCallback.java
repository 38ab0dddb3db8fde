package com.renreria.cdl.callbacks;

import com.renreria.cdlcore.InkDocument;

/**
 * Provides callbacks after/during file transfer
 */
public interface FileTransferCallback {

    /**
     * Called after file transfer start
     *
     * @param numberOfFiles A total number of documents that device has stored locally and are waiting to be transfered to the SDK.
     */
     void onFileTransferStarted(int numberOfFiles);

    /**
     * Will be called for each document that is transferred to SDK.
     *
     * @param document                  the newly transferred document
     * @param transferredDocumentCount  the index of the currently transferred document
     * @param transferredDocumentTotal  the total number of documents transferred. This is the same number passed to
     *                                  {@link FileTransferCallback#onFileTransferStarted(int)}
     * @return  True if the client/application has successfully processed the newly transferred document, false otherwise.
     */
    boolean onFileTransferred(InkDocument document, int transferredDocumentCount, int transferredDocumentTotal);


    /**
     * Will be called after all the documents are transferred from device.
     */
    void onFileTransferComplete();

    /**
     * Will be called if the transfer has failed.
     */
    void onFileTransferFailed();
}
