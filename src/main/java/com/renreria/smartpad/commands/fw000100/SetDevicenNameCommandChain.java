/*
 * Validates a device name and, in the constructor, splits its UTF-8 bytes into one or two
 * SetDeviceNameCommand chunks. reset() queues the first chunk. When a name has two chunks, the
 * first chunk's success queues the second. The last chunk's success finishes the chain and reports
 * to the caller. Names must be between 1 and 26 UTF-8 bytes.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.core.commands.CommandChain;
import com.renreria.smartpad.enums.SmartPadError;

import java.io.UnsupportedEncodingException;

public class SetDevicenNameCommandChain extends CommandChain {

    /**
     * Both limits are counted in UTF-8 bytes rather than characters, so a short name made of
     * multibyte characters can still exceed 26.
     */
    private static final int MAX_LENGTH = 26;
    /**
     * Example: a 26-byte name is sent as an 18-byte chunk followed by an 8-byte final chunk.
     */
    private static final int CHUNK_MAX_SIZE = 18;

    private SetDeviceNameCommand setDeviceNameCommand;
    /**
     * Stays null when the name fits in one chunk; it is only queued by firstCommandCallback, which
     * is attached only to the first of two chunks.
     */
    private SetDeviceNameCommand setDeviceNameCommand2;

    private int length = 0;

    public interface Callback {

        void onDeviceNameSet();
        void onError(SmartPadError e);

    }

    private Callback callback;

    public SetDevicenNameCommandChain(String deviceName, Callback callback) throws UnsupportedEncodingException {
        super();

        this.callback = callback;
        // A null name gives length 0, so the check below throws IllegalArgumentException for null,
        // empty and over-long names alike.
        this.length = deviceName == null ? 0 : deviceName.getBytes("UTF-8").length;
        if(deviceName == null || deviceName.equals("") || length > MAX_LENGTH) {
            throw new IllegalArgumentException("Name is blank or exceeds "+ MAX_LENGTH +" bytes!");
        }


        // Example: an 18-byte name becomes one terminated command, and a 19-byte name becomes an
        // 18-byte chunk plus a 1-byte terminated chunk.
        if(length <= CHUNK_MAX_SIZE) {
            setDeviceNameCommand = new SetDeviceNameCommand(deviceName.getBytes("UTF-8"), true, lastCommandCallback);
        } else {
            byte[] firstNameChunk = new byte[CHUNK_MAX_SIZE];
            byte[] secondNameChunk = new byte[length-CHUNK_MAX_SIZE];
            System.arraycopy(deviceName.getBytes("UTF-8"), 0, firstNameChunk, 0, CHUNK_MAX_SIZE);
            System.arraycopy(deviceName.getBytes("UTF-8"), CHUNK_MAX_SIZE, secondNameChunk, 0, length-CHUNK_MAX_SIZE);
            setDeviceNameCommand = new SetDeviceNameCommand(firstNameChunk, false, firstCommandCallback);
            setDeviceNameCommand2 = new SetDeviceNameCommand(secondNameChunk, true, lastCommandCallback);
        }
    }

    /**
     * Every reset restarts from the first chunk.
     */
    @Override
    protected void reset() {
        setNextCommand(setDeviceNameCommand);
    }


    /**
     * onError passes the error to the caller without calling finish().
     */
    private SetDeviceNameCommand.Callback firstCommandCallback = new SetDeviceNameCommand.Callback() {
        @Override
        public void onDeviceNameSet() {
            setNextCommand(setDeviceNameCommand2);
        }

        @Override
        public void onError(SmartPadError e) {
            callback.onError(e);
        }
    };

    /**
     * Attached to the single chunk when the name is short, and otherwise to the second chunk.
     */
    private SetDeviceNameCommand.Callback lastCommandCallback = new SetDeviceNameCommand.Callback() {
        @Override
        public void onDeviceNameSet() {
            finish();
            callback.onDeviceNameSet();
        }

        @Override
        public void onError(SmartPadError e) {
            callback.onError(e);
        }
    };

}
