/*
 * Reads the note size from the device as two parameter reads in a row. reset() queues a GetParam
 * for NOTE_WIDTH. Its callback stores the width and queues the NOTE_HEIGHT read, and the height
 * callback then reports both values in one call and finishes the chain. A reply with an unexpected
 * parameter ID, or an error from either read, finishes the chain and reports an error instead.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.core.commands.CommandChain;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

public class GetNoteSizeCommandChain extends CommandChain {
	private GetParam getNoteWidth;
	private GetParam getNoteHeight;
	private Callback callback;
	private int width;
	private int height;
	
	public GetNoteSizeCommandChain(Callback callback) {
		this.callback = callback;
		// The two callback fields are declared below, but field initializers run before this
		// constructor body, so they are already set here.
		getNoteWidth = new GetParam(SmartPadParameter.NOTE_WIDTH, getWidthCallback);
		getNoteHeight = new GetParam(SmartPadParameter.NOTE_HEIGHT, getHeightCallback);
	}
	
	private GetParam.Callback getWidthCallback = new GetParam.Callback() {
		@Override
		public void onParamValueReceived(SmartPadParameter paramID, int paramValue) {
			// The width is stored only if the reply carries NOTE_WIDTH. Any other ID ends the
			// chain with ERROR_UNKNOWN and skips the height read.
			if (paramID == SmartPadParameter.NOTE_WIDTH) {
				width = paramValue;
				setNextCommand(getNoteHeight);
			} else {
				finish();
				callback.onError(SmartPadError.ERROR_UNKNOWN);
			}
		}

		@Override
		public void onError(SmartPadError error) {
			callback.onError(error);
			finish();
		}
	};
	
	private GetParam.Callback getHeightCallback = new GetParam.Callback() {
		@Override
		public void onParamValueReceived(SmartPadParameter paramID, int paramValue) {
			if (paramID == SmartPadParameter.NOTE_HEIGHT) {
				height = paramValue;
				// The width stored by the first callback is reported together with the height just
				// received.
				callback.onNoteSizeReceived(width, height);
				finish();
			} else {
				finish();
				callback.onError(SmartPadError.ERROR_UNKNOWN);
			}
		}

		@Override
		public void onError(SmartPadError error) {
			finish();
			callback.onError(error);
		}
	};
	
	@Override
	protected void reset() {
		setNextCommand(getNoteWidth);
	}

	public interface Callback {
		public void onNoteSizeReceived(int width, int height);
		public void onError(SmartPadError error);
	}
}
