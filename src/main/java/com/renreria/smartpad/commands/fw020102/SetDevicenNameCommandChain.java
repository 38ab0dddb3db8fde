/*
 * Rejects an empty name or one over 26 UTF-8 bytes, then wraps a single SetDeviceName for it in a
 * command chain. The chain's reset queues that command, and its ACK handler finishes the chain
 * before telling the caller.
 */
package com.renreria.smartpad.commands.fw020102;

import com.renreria.smartpad.core.commands.CommandChain;
import com.renreria.smartpad.enums.SmartPadError;

import java.io.UnsupportedEncodingException;

public class SetDevicenNameCommandChain extends CommandChain {

    private static final int MAX_LENGTH = 26;
    private static final int CHUNK_MAX_SIZE = 18;

    public interface Callback {
        void onDeviceNameSet();

        void onError(SmartPadError error);
    }

    private Callback callback;
    private int length = 0;
    private SetDeviceName setDeviceNameCommand;
    private SetDeviceName setDeviceNameCommand2;

    public SetDevicenNameCommandChain(String name, Callback callback) throws UnsupportedEncodingException {
        this.callback = callback;
        length = name.getBytes("UTF-8").length;
        // Length is counted in UTF-8 bytes, the encoding SetDeviceName uses. So 14 two-byte
        // characters (28 bytes) are rejected even though the string has only 14 characters.
        if (name.isEmpty() || length > MAX_LENGTH) {
            throw new IllegalArgumentException("Name is blank or exceeds " + MAX_LENGTH + " bytes!");
        }
        // SetDeviceName of this level sends the name in packets of CHUNK_MAX_SIZE bytes itself.
        setDeviceNameCommand = new SetDeviceName(name, lastCommandCallback);
    }

    @Override
    protected void reset() {
        // Every reset restarts the chain from the single name command.
        setNextCommand(setDeviceNameCommand);
    }

    private SetDeviceName.Callback firstCommandCallback = new SetDeviceName.Callback() {
        @Override
        public void onDeviceNameSet() {
            setNextCommand(setDeviceNameCommand2);
        }

        @Override
        public void onError(SmartPadError error) {
            callback.onError(error);
        }
    };

    /**
     * Java runs field initializers before the constructor body, so this is already set when the
     * constructor passes it to SetDeviceName.
     */
    private SetDeviceName.Callback lastCommandCallback = new SetDeviceName.Callback() {
        @Override
        public void onDeviceNameSet() {
            finish();
            callback.onDeviceNameSet();
        }

        @Override
        public void onError(SmartPadError error) {
            callback.onError(error);
        }
    };


}
