/*
 * Builds the form that ReqTask posts for login verification. It reads gid and ctype from the
 * params stored by _65SDK.init, so init must run first.
 */
package com._65.sdk.utils;

import com._65.sdk.SDKParams;
import com._65.sdk._65SDK;

import java.util.HashMap;
import java.util.Map;

public class ParamsUtil {
	/** The login verification's form: the channel's login JSON with the game's gid and ctype. */
	public static Map<String, String> loginMap(String data) {
		SDKParams params = _65SDK.getInstance().getSDKParams();
		Map<String, String> map = new HashMap<String, String>();
		// The channel's login JSON goes in unchanged; a missing gid or ctype goes in as null,
		// which ReqTask sends as an empty value.
		map.put("data", data);
		map.put("gid", params.getString("gid"));
		map.put("ctype", params.getString("ctype"));
		return map;
	}
}
