package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

/**
 * Asks the device for one parameter value, identified by a 16-bit ID, and reports it as a 32-bit
 * value.
 */
public class GetParam extends SmartPadCommand {
	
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
	private long dateInMilis;

	/**
	 * Constructor with parameter ID associated with the requested parameter and a callback
	 * @param paramID
	 * @param callback
	 */
	public GetParam(SmartPadParameter paramID, Callback callback) {
		super(callback);
		this.callback = callback;
		// The ID is stored little-endian, ready to be copied straight into the command bytes.
		this.paramID = ByteUtils.shortToLE(paramID.getValue());
	}

	/**
	 * Datatoreceive -> 8 bits flag,
	 *                  16 bits parameter ID (-+),
	 *                                        ||
	 *                  32 bits param value <--||
	 */
	@Override
	public void onResponse(byte[] data) {
		// Only a reply tagged 0xEB with a data length of 6 (2-byte ID plus 4-byte value) is
		// accepted as a value.
		if ( ResponseParser.getResponseTag(data) == -21 && // 0xEB
				 ResponseParser.getResponseLength(data) == 6) {
						
			byte[] paramIDData = ResponseParser.getResponseData(data, PARAM_ID_POSITION, 2);
			byte[] paramValueData = ResponseParser.getResponseData(data, PARAM_VALUE_POSITION, 4);
			
			// The ID is read back from the reply, so callers can check it matches the one they
			// asked for.
			SmartPadParameter paramID = SmartPadParameter.getValue(ByteUtils.bytesToUShortLE(paramIDData, 0));
			// The value is read as unsigned 32-bit but held in an int, so values above
			// Integer.MAX_VALUE arrive negative.
			int paramValue = ByteUtils.bytesToUINT32LE(paramValueData, 0);
					
			// Log response
			CommandLogger.logResponse(this.getClass().getSimpleName(), data, true, "Param ID = " + paramID + " | Param Value = " + paramValue);	
			
			// STATE_COMPLETE_SUCCESS is set before the callback, so the command counts as done when a chain moves
			// on inside it.
			setState(STATE_COMPLETE_SUCCESS);
			callback.onParamValueReceived(paramID, paramValue);
			
			return;
			
		} else if (ResponseParser.isNACK(data)) {
			String error = "";
			SmartPadError smartPadError = SmartPadError.ERROR_UNKNOWN;
			// Codes 1 and 2 map to specific errors; any other code stays ERROR_UNKNOWN.
			switch (ResponseParser.getNACKErrorCode(data)) {
			case 1:
				error += "ERROR_GENERAL – the requested parameter identifier is invalid or not supported";
				smartPadError = SmartPadError.ERROR_INVALID_PARAMETER_ID;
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
			
			return;
		}
		
		// Any reply that is neither a valid value nor a NACK is treated as a protocol failure.
		CommandLogger.logError(this.getClass().getSimpleName(), data, "Error Protocol Failure");
		
		setState(STATE_COMPLETE_FAILED);
		callback.onError(SmartPadError.ERROR_UNKNOWN);
	}
	
	@Override
	public byte[] getCommandBytes(int packetIndex) {
		// Four bytes: the command prefix in bytes 0 and 1, then the 2-byte ID at
		// PARAM_ID_POSITION.
		byte[] result = new byte[4];
		System.arraycopy(Protocol.COMMAND_GET_PARAM, 0, result, 0, Protocol.COMMAND_GET_PARAM.length);
		System.arraycopy(paramID, 0, result, PARAM_ID_POSITION, paramID.length);
		
		CommandLogger.logCommand(this.getClass().getSimpleName(), result);
		
		return result;
	}

	public interface Callback extends Command.Callback {
		public void onParamValueReceived(SmartPadParameter paramID, int paramValue);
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
		
		// STATE_SENT marks the command as sent and waiting for its reply.
		setState(STATE_SENT);
	}
}
