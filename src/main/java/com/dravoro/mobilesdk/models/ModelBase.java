/*
 * Base for JSON models: deserialize fills from a JSONObject; serialize renders text.
 */
package com.dravoro.mobilesdk.models;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class ModelBase implements Serializable {
	
	public abstract String serialize();
	
	public abstract void deserialize(JSONObject json);
	
}
