/*
 * Sends a date and time, given in milliseconds, to the device and maps the reply to a callback.
 * getCommandBytes builds an 8-byte frame: the set-date tag, a length byte, and six bytes that
 * ByteUtils.getDate derives from the stored value. onResponse reports success only when the reply
 * matches the acknowledgement. It maps NACK codes 1 and 2 to specific errors, and gives
 * ERROR_UNKNOWN for anything else.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class SetDateTime extends SmartPadCommand {

	private Callback callback;
	private long dateInMilis;

	/**
	 * Constructor with long value of date and a callback
	 * @param dateInMilis
	 * @param callback
	 */
	public SetDateTime(long dateInMilis, Callback callback) {
		super(callback);
		this.callback = callback;
		// Kept as raw milliseconds. The conversion to frame bytes happens each time
		// getCommandBytes runs.
		this.dateInMilis = dateInMilis;
	}

	@Override
	public void onResponse(byte[] data) {
		if (ResponseParser.equals(data, Protocol.RESPONSE_ACKNOWLEDGED)) {
			
			CommandLogger.logResponse(this.getClass().getSimpleName(), data, true, "ACK");
			
			setState(STATE_COMPLETE_SUCCESS);
			callback.onDateTimeSet();
		} else if (ResponseParser.isNACK(data)) {
			String error = "";
			SmartPadError smartPadError = SmartPadError.ERROR_UNKNOWN;
			// Code 1 means the device rejected the date and gives ERROR_SENT_DATA_IS_NOT_VALID,
			// while code 2 means an incorrect operational mode. Any other code stays
			// ERROR_UNKNOWN.
			switch (ResponseParser.getNACKErrorCode(data)) {
			case 1:
				error += "ERROR_GENERAL – the central has sent invalid date";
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
		// Only the first six entries of the returned array are used, and date[5] is read, so the
		// array must hold at least six bytes.
		byte[] date = ByteUtils.getDate(dateInMilis);
		
		byte[] result = new byte[8];
		result[0] = Protocol.TAG_SET_DATE_TIME;
		// The length byte counts the six date bytes that follow, giving a frame of 2 + 6 = 8
		// bytes.
		result[1] = (byte) 0x06;
		result[2] = date[0];
		result[3] = date[1];
		result[4] = date[2];
		result[5] = date[3];
		result[6] = date[4];
		result[7] = date[5];

		// Log command
		CommandLogger.logCommand(this.getClass().getSimpleName(), result, "Set date to: " + dateInMilis);
		
		return result;
	}

	public interface Callback extends Command.Callback {
		public void onDateTimeSet();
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
