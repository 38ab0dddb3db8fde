/*
 * Sends a device name of 1 to 26 UTF-8 bytes as one or two SetDeviceName commands. The constructor
 * rejects a null, empty or too-long name. It then either sends the whole name as a single final
 * chunk, or splits it at 18 bytes into a non-final first chunk and a final second chunk. reset()
 * starts with the first command, and that chunk's success queues the second. The final chunk's
 * success finishes the chain and reports success. Errors from either chunk go to the caller's
 * callback.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.core.commands.CommandChain;
import com.renreria.smartpad.enums.SmartPadError;

import java.io.UnsupportedEncodingException;

/**
 * Sends a new device name to the SmartPad. If the name exceeds 18 bytes, it is sent in two commands
 */
public class SetDevicenNameCommandChain extends CommandChain {

	/**
	 * Device Name consists of 2 commands - 18 bytes and the rest of the bytes. 
	 */
	private static final int CHUNK_MAX_SIZE = 18;
	
	/**
	 * The maximum allowed length for the name
	 */
	private static final int MAX_LENGTH = 26;
	
	private SetDeviceName setDeviceNameCommand;
	private SetDeviceName setDeviceNameCommand2;
	private Callback callback;
	private int length = 0;

	public SetDevicenNameCommandChain(String deviceName, final Callback callback) throws UnsupportedEncodingException {
		this.callback = callback;
		
		// Length counts UTF-8 bytes, not characters. For example, 13 two-byte characters give 26
		// bytes, exactly the limit.
		length = deviceName == null ? 0 : deviceName.getBytes("UTF-8").length;
		
		if (deviceName == null || deviceName.equals("") || length > MAX_LENGTH) {
			throw new IllegalArgumentException("Name is blank or exceeds " + MAX_LENGTH + " bytes!");
		}
		
		// For example, a 20-byte name is split into bytes 0-17, sent without NAME_END, and bytes
		// 18-19, sent with it. A name of exactly 18 bytes goes as one command, and
		// setDeviceNameCommand2 stays null.
		if (length <= CHUNK_MAX_SIZE) {
			// lastCommandCallback is declared below, but it is already set here because field
			// initializers run before the constructor body.
			setDeviceNameCommand = new SetDeviceName(deviceName.getBytes("UTF-8"), true, lastCommandCallback);
		} else {
			byte[] deviceNamePart1 = new byte[CHUNK_MAX_SIZE];
			byte[] deviceNamePart2 = new byte[length - CHUNK_MAX_SIZE];
			System.arraycopy(deviceName.getBytes("UTF-8"), 0, deviceNamePart1, 0, CHUNK_MAX_SIZE);
			System.arraycopy(deviceName.getBytes("UTF-8"), CHUNK_MAX_SIZE, deviceNamePart2, 0, length-CHUNK_MAX_SIZE);

			setDeviceNameCommand = new SetDeviceName(deviceNamePart1, false, firstCommandCallback);
			setDeviceNameCommand2 = new SetDeviceName(deviceNamePart2, true, lastCommandCallback);
		}
	}
	
	/**
	 * This callback is attached only in the two-chunk case, where setDeviceNameCommand2 is set.
	 */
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
	
	private SetDeviceName.Callback lastCommandCallback = new SetDeviceName.Callback() {
		@Override
		public void onDeviceNameSet() {
			// finish() runs before the caller is told of success, so the chain is already complete
			// when onDeviceNameSet is called.
			finish();
			callback.onDeviceNameSet();
		}

		@Override
		public void onError(SmartPadError error) {
			callback.onError(error);
		}
	}; 

	@Override
	protected void reset() {
		setNextCommand(setDeviceNameCommand);
	}

	public interface Callback {
		public void onDeviceNameSet();
		public void onError(SmartPadError error);
	}
}
