/*
 * Sends the fixed reset-to-defaults command and maps the device's reply to a callback. A reply
 * matching the acknowledgement reports success, while a NACK or any other reply reports an error.
 * Every outcome in onResponse sets the completion state before the callback is called.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class ResetToDefaults extends SmartPadCommand {

	private Callback callback;
	
	public ResetToDefaults(Callback callback) {
		super(callback);
		this.callback = callback;
	}

	@Override
	public byte[] getCommandBytes(int packetIndex) {
		// packetIndex is ignored, and every call returns the same
		// Protocol.COMMAND_RESET_TO_DEFAULTS array.
		CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.COMMAND_RESET_TO_DEFAULTS);
		
		return Protocol.COMMAND_RESET_TO_DEFAULTS;
	}

	@Override
	public void onResponse(byte[] data) {
		if (ResponseParser.equals(data, Protocol.RESPONSE_ACKNOWLEDGED)) {
			CommandLogger.logResponse(this.getClass().getSimpleName(), data, true, "ACK");
			
			setState(STATE_COMPLETE_SUCCESS);
			callback.onResetSuccessful();
		} else if (ResponseParser.isNACK(data)) {
			String error = "";
			SmartPadError smartPadError = SmartPadError.ERROR_UNKNOWN;
			// Only NACK code 2 maps to its own error. Any other code, including 1, leaves
			// ERROR_UNKNOWN and logs "Unimplemented Error Code".
			switch (ResponseParser.getNACKErrorCode(data)) {
			case 2:
				error += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
				smartPadError = SmartPadError.ERROR_INVALID_STATE;
				break;
			default:
				error = "Unimplemented Error Code";
			}
			
			CommandLogger.logResponse(this.getClass().getSimpleName(), data, false, "NACK " + error);
			
			// STATE_COMPLETE_FAILED is set before the error callback so the command is already failed when the
			// caller reacts.
			setState(STATE_COMPLETE_FAILED);
			callback.onError(smartPadError);
		} else {			
			// A reply that neither matches the acknowledgement nor is a NACK is treated as a
			// protocol failure.
			CommandLogger.logError(this.getClass().getSimpleName(), data, "Error Protocol Failure");
			
			setState(STATE_COMPLETE_FAILED);
			callback.onError(SmartPadError.ERROR_UNKNOWN);
		}
	}

	public interface Callback extends Command.Callback {
		public void onResetSuccessful();
	}
	
	@Override
	protected String getUID() {
		// Every instance returns the same fully qualified class name as its UID.
		return this.getClass().getName();
	}

	@Override
	public void onCommandSendFailed() {
		CommandLogger.logSendFailed(this.getClass().getSimpleName());
		
		// A failed send ends the command in STATE_COMPLETE_FAILED without calling the callback.
		setState(STATE_COMPLETE_FAILED);
	}

	@Override
	public void onCommandSent() {
		CommandLogger.logSent(this.getClass().getSimpleName());
		
		setState(STATE_SENT);
	}
}
