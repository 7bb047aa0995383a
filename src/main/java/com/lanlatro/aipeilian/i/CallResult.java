/*
 * Holds a result code and an optional script result; the three-argument constructor keeps only the
 * code and discards the message and description.
 */
package com.lanlatro.aipeilian.i;

import com.lanlatro.x5_webview.bean.CallJsResultArgs;

public class CallResult {
	private final int code;
	private CallJsResultArgs jsResult;
	public CallResult(int code) {
		this.code = code;
	}

	public CallResult(int code, String message, String description) {
		this.code = code;
	}

	public CallJsResultArgs getJsResult() {
		return jsResult;
	}

	public int getCode() {
		return code;
	}

	public void setJsResult(CallJsResultArgs jsResult) {
		this.jsResult = jsResult;
	}
}
