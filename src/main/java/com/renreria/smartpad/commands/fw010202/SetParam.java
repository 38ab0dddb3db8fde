/*
 * Writes one device parameter. getCommandBytes builds an 8-byte frame from the
 * Protocol.COMMAND_SET_PARAM header, the encoded parameter ID and the encoded value. onResponse
 * turns the reply into onParamSet or onError. NACK codes 1, 2 and 3 map to invalid-ID,
 * invalid-state and read-only errors, while other codes and unrecognised replies give
 * ERROR_UNKNOWN. Every outcome in onResponse sets the completion state before the callback runs.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class SetParam extends SmartPadCommand {
	
	/**
	 * Parameter ID position in command - 2 (positions 0, 1 - flags)
	 */
	private static final int PARAM_ID_POSITION = 2;
	
	/**
	 * Parameter Value position in command - length of flags + 2 in (positions 0, 1 - flags)
	 */
	private static final int PARAM_VALUE_POSITION = PARAM_ID_POSITION + 2;
	
	private Callback callback;
	private byte[] paramID;
	private byte[] value;
	
	/**
	 * Constructor with param ID, param value (as an int) and callback
	 * @param paramID
	 * @param value
	 * @param callback
	 */
	public SetParam(SmartPadParameter paramID, int value, Callback callback) {
		super(callback);
		this.callback = callback;
		this.paramID = ByteUtils.shortToLE(paramID.getValue());
		// The ID and the value are both encoded once here, so getCommandBytes only copies stored
		// bytes.
		this.value = ByteUtils.int32ToLE(value); 

	}

	@Override
	public void onResponse(byte[] data) {
		if (ResponseParser.equals(data, Protocol.RESPONSE_ACKNOWLEDGED)) {
			// Log response
			CommandLogger.logResponse(this.getClass().getSimpleName(), data, true, "ACK");

			setState(STATE_COMPLETE_SUCCESS);
			callback.onParamSet();
		} else if (ResponseParser.isNACK(data)) {
			String error = "";
			SmartPadError smartPadError = SmartPadError.ERROR_UNKNOWN;
			switch (ResponseParser.getNACKErrorCode(data)) {
			case 1:
				error += "ERROR_GENERAL – the requested parameter identifier is invalid or not supported";
				smartPadError = SmartPadError.ERROR_INVALID_PARAMETER_ID;
				break;
			case 2:
				error += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
				smartPadError = SmartPadError.ERROR_INVALID_STATE;
				break;
			// Code 3 is specific to writes: it reports that the parameter is read-only, as
			// ERROR_READONLY_PARAMETER.
			case 3:
				error += "ERROR_READONLY_PARAM – the requested parameter’s value can’t be changed, because it’s read-only";
				smartPadError = SmartPadError.ERROR_READONLY_PARAMETER;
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
		// The header is copied at offset 0, the ID bytes at PARAM_ID_POSITION (2) and the value
		// bytes at PARAM_VALUE_POSITION (4). The ID copy runs after the header copy, so it
		// overwrites any header bytes past offset 1.
		byte[] result = new byte[8];
		System.arraycopy(Protocol.COMMAND_SET_PARAM, 0, result, 0, Protocol.COMMAND_SET_PARAM.length);
		System.arraycopy(paramID, 0, result, PARAM_ID_POSITION, paramID.length);
		System.arraycopy(value, 0, result, PARAM_VALUE_POSITION, value.length);
		
		CommandLogger.logCommand(this.getClass().getSimpleName(), result);
		
		return result;
	}

	public interface Callback extends Command.Callback {
		public void onParamSet();
	}
	
	@Override
	protected String getUID() {
		// Every instance returns the same fully qualified class name as its UID.
		return this.getClass().getName();
	}

	@Override
	public void onCommandSendFailed() {
		CommandLogger.logSendFailed(this.getClass().getSimpleName());
		
		// A failed send sets the failed state but calls no callback, so the caller gets no onError
		// from this path.
		setState(STATE_COMPLETE_FAILED);		
	}

	@Override
	public void onCommandSent() {
		CommandLogger.logSent(this.getClass().getSimpleName());
		
		setState(STATE_SENT);
	}
}
