/*
 * Package name, version code, version name and channel of the running app, filled by chained
 * setters in RoseApplication.initRoseInfo. The version code is what onCreate saves to preferences
 * and compares at the next start.
 */
package com.huaban.bizhi;

public class RoseInfo {
	private String _versionName;
	private int _versionCode;
	private String _packageName;
	private String _channelName;
	
	public String getVersionName() {
		return _versionName;
	}
	public RoseInfo setVersionName(String versionName) {
		this._versionName = versionName;
		return this;
	}
	public int getVersionCode() {
		return _versionCode;
	}
	/**
	 * Stays 0 when the package lookup fails, the same value getLastVersion reports when nothing
	 * has been saved.
	 */
	public RoseInfo setVersionCode(int versionCode) {
		this._versionCode = versionCode;
		return this;
	}
	public String getPackageName() {
		return _packageName;
	}
	public RoseInfo setPackageName(String packageName) {
		this._packageName = packageName;
		return this;
	}
	public String getChannelName() {
		return _channelName;
	}
	public RoseInfo setChannelName(String channelName) {
		this._channelName = channelName;
		return this;
	}
}
