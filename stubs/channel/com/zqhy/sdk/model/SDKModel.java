/* Stand-in for the channel SDK (sign-in and billing service), written for this project from its callers; not the channel's code. */
package com.zqhy.sdk.model;

/** Whether the channel SDK is initialised and shows its float window. */
public class SDKModel {
	private static final SDKModel INSTANCE = new SDKModel();
	private boolean init;
	private boolean isShowFloat;

	public static SDKModel getInstance() {
		return INSTANCE;
	}

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public boolean isIsShowFloat() {
		return isShowFloat;
	}

	public void setIsShowFloat(boolean isShowFloat) {
		this.isShowFloat = isShowFloat;
	}
}
