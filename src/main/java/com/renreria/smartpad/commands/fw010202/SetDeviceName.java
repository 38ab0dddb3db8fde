/*
 * Sends one chunk of a device name and maps the reply to a callback. getCommandBytes frames the
 * chunk as tag, length and name bytes, and adds a trailing NAME_END byte only when the chunk is
 * flagged as the last one. onResponse reports success on a reply matching the acknowledgement,
 * maps NACK codes 1 and 2 to specific errors, and gives ERROR_UNKNOWN otherwise. Splitting a long
 * name into chunks is left to the caller.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class SetDeviceName extends SmartPadCommand {

	/**
	 *  Position in the command array where the actual data starts
	 */
	private static final int DATA_OFFSET = 2;
	
	/**
	 * Byte that indicates the end of a name
	 */
	private static final byte NAME_END = 0x0A;
	
	private Callback callback;
	private byte[] name;
	/**
	 * True only for the final chunk of a name. It decides whether NAME_END is appended.
	 */
	private boolean isEndOfName;
	
	/**
	 * Constructor with name, indication that this part of the name is the last one and a callback
	 * @param name
	 * @param isEndOfName
	 * @param callback
	 */
	public SetDeviceName(byte[] name, boolean isEndOfName, Callback callback) {
		super(callback);
		this.callback = callback;
		this.isEndOfName = isEndOfName;
		this.name = name;
	}

	@Override
	public void onResponse(byte[] data) {
		if (ResponseParser.equals(data, Protocol.RESPONSE_ACKNOWLEDGED)) {
			
			// Log response
			CommandLogger.logResponse(this.getClass().getSimpleName(), data, true, "ACK");

			setState(STATE_COMPLETE_SUCCESS);
			callback.onDeviceNameSet();
		} else if (ResponseParser.isNACK(data)) {
			String error = "";
			SmartPadError smartPadError = SmartPadError.ERROR_UNKNOWN;
			// Code 1 means the device rejected the name bytes, and code 2 means an incorrect
			// operational mode. Other codes give ERROR_UNKNOWN.
			switch (ResponseParser.getNACKErrorCode(data)) {
			case 1:
				error += "ERROR_GENERAL – the central has sent invalid name data";
				smartPadError = SmartPadError.ERROR_SENT_DATA_IS_NOT_VALID;
				break;
			case 2:
				error += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
				smartPadError = SmartPadError.ERROR_INVALID_STATE;
				break;
			default:
				error = "Unimplemented Error Code";
			}

			// Log response 
			CommandLogger.logResponse(this.getClass().getSimpleName(), data, false, "NACK " + error);
			
			setState(STATE_COMPLETE_FAILED);
			callback.onError(smartPadError);
		} else {
			// Log response
			CommandLogger.logError(this.getClass().getSimpleName(), data, "Error Protocol Failure");
			
			setState(STATE_COMPLETE_FAILED);
			callback.onError(SmartPadError.ERROR_UNKNOWN);
		}
	}

	@Override
	public byte[] getCommandBytes(int packetIndex) {
		// Worked sizes: an 8-byte final chunk gives headerSize 3 and dataSize 11, so result[1] is
		// 11 - 2 = 9 (eight name bytes plus NAME_END) and result[10] holds NAME_END. An 18-byte
		// non-final chunk gives dataSize 20 and a length byte of 18.
		int NAME_END_SIZE = isEndOfName ? 1 : 0;
		int headerSize = DATA_OFFSET + NAME_END_SIZE;
		int nameSize = name.length;
		
		int dataSize = nameSize + headerSize;
		
		byte[] result = new byte[dataSize];
		
		// Command id
		result[0] = Protocol.TAG_SET_DEVICE_NAME;
		// length
		result[1] = (byte) ((dataSize - DATA_OFFSET) & 0xFF);
		// data
		System.arraycopy(name, 0, result, DATA_OFFSET, nameSize);
		//end of name is present
		if (isEndOfName) {
			// When NAME_END_SIZE is 1, dataSize - 1 is the one slot left after the name bytes
			// copied at DATA_OFFSET.
			result[dataSize - 1] = NAME_END;
		}
		
		CommandLogger.logCommand(this.getClass().getSimpleName(), result);
		
		return result;
	}

	public interface Callback extends Command.Callback {
		public void onDeviceNameSet();
	}
	
	@Override
	protected String getUID() {
		return this.getClass().getName();
	}

	@Override
	public void onCommandSendFailed() {
		CommandLogger.logSendFailed(this.getClass().getSimpleName());
		
		setState(STATE_COMPLETE_FAILED);
	}

	@Override
	public void onCommandSent() {
		CommandLogger.logSent(this.getClass().getSimpleName());
		
		setState(STATE_SENT);
	}

}
