/*
 * Checked exception that carries a numeric API response code along with its message, built
 * directly or from an error envelope.
 */
package com.dravoro.mobilesdk;

import org.json.JSONObject;

public class DravoRoException extends Exception {

	private final int code;

	public DravoRoException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Builds the exception from an API error envelope {"responseCode":N,"responseMessage":"..."}.
	 */
	public static DravoRoException make(JSONObject json) {
		// Missing fields give code 0 and a null message.
		return new DravoRoException(json.optInt("responseCode", 0),
				json.optString("responseMessage", null));
	}
}
