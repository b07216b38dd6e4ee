/* Stand-in for the channel SDK (sign-in and billing service), written for this project from its callers; not the channel's code. */
package com.zqhy.sdk.model;

/** The order that the channel bills. */
public class PayParams {
	private String username;
	private String token;
	private int amount;
	private String out_trade_no;
	private String product_name;
	private String extendsinfo;
	private String role_id;
	private String role_name;
	private String servername;
	private String sign;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}

	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public void setExtendsinfo(String extendsinfo) {
		this.extendsinfo = extendsinfo;
	}

	public void setRole_id(String role_id) {
		this.role_id = role_id;
	}

	public void setRole_name(String role_name) {
		this.role_name = role_name;
	}

	public void setServername(String servername) {
		this.servername = servername;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getSign() {
		return sign;
	}
}
