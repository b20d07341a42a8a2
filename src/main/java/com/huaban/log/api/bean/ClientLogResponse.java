/*
 * Response bean with one int count, which reads 0 until set.
 */
package com.huaban.log.api.bean;

public class ClientLogResponse {

	private int loggedCount;

	public int getLoggedCount() {
		return loggedCount;
	}

	public void setLoggedCount(int loggedCount) {
		this.loggedCount = loggedCount;
	}
}
