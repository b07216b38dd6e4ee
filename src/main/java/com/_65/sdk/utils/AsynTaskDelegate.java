/*
 * ReqTask calls it once per request, with the body or "".
 */
package com._65.sdk.utils;

/** Takes the back end's answer on the main thread. */
public interface AsynTaskDelegate {
	void execute(String result);
}
