/*
 * Copies the caller's map at construction, so later changes to that map don't reach the SDK.
 * getString returns null for a missing key, the same as for a key stored with a null value.
 */
package com._65.sdk;

import java.util.HashMap;
import java.util.Map;

/** The game's key/value settings for the SDK. */
public class SDKParams {
	private final Map<String, String> values;

	public SDKParams(Map<String, String> values) {
		this.values = new HashMap<String, String>(values);
	}

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	public String getString(String key) {
		return values.get(key);
	}
}
