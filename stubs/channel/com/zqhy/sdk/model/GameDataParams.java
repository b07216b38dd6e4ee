/* Stand-in for the channel SDK (sign-in and billing service), written for this project from its callers; not the channel's code. */
package com.zqhy.sdk.model;

/** A role as the game reports it to the channel; op 1 enters the game, 2 levels up. */
public class GameDataParams {
	private String username;
	private String token;
	private String servername;
	private String role_id;
	private String role_name;
	private int game_level;
	private int op;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setServername(String servername) {
		this.servername = servername;
	}

	public void setRole_id(String role_id) {
		this.role_id = role_id;
	}

	public String getRole_id() {
		return role_id;
	}

	public void setRole_name(String role_name) {
		this.role_name = role_name;
	}

	public void setGame_level(int game_level) {
		this.game_level = game_level;
	}

	public int getGame_level() {
		return game_level;
	}

	public void setOp(int op) {
		this.op = op;
	}

	public int getOp() {
		return op;
	}
}
