package com.renreria.smartpad.commons;

import com.renreria.smartpad.core.commands.Command;

/**
 * Implementation of the command<br>.
 * Use this class to use Command commands within the SDK
 */
public abstract class SmartPadCommand extends Command {

	/**
	 * SmartPadCommand class constructor.
	 *
	 * @param callback the command's callback
	 */
	public SmartPadCommand(Callback callback) {
		// Every SmartPad command writes to the command characteristic and listens for replies on
		// the notify characteristic of the same service.
		super(Protocol.SERVICE_COMMAND, Protocol.CHARACTERISTIC_COMMAND_WRITE, Protocol.CHARACTERISTIC_COMMAND_NOTIFY, callback);
	}

	@Override
	protected abstract String getUID();

	/**
	 * Builds a frame with a two-byte header, the command byte and then the payload length,
	 * followed by length bytes that start zeroed. For length 3 it returns a 5-byte array. Lengths
	 * above 127 wrap to negative byte values.
	 */
	protected static byte[] createDataArray(byte command, int length) {
		byte[] data = new byte[2 + length];

		data[0] = command;
		data[1] = (byte) length;

		return data;
	}

	@Override
	public byte[] getCommandBytes(int packetIndex) {
		// The default is an empty frame; subclasses that send anything override this.
		return new byte[0];
	}

	@Override
	public int getCommandPacketsCount() {
		return 1;
	}


	@Override
	public abstract void onResponse(byte[] responseBytes);

	@Override
	public abstract void onCommandSendFailed();

	@Override
	public abstract void onCommandSent();
}
