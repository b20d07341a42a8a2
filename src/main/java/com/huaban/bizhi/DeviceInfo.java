/*
 * Mutable holder of device properties: screen and desired sizes, density, memory sizes, brand,
 * model, two identifier strings and SDK version. RoseApplication fills one through
 * DeviceHelper.readDeviceInfo and stores it in its context under DeviceInfo.class, where other
 * code can read it back.
 */
package com.huaban.bizhi;

public class DeviceInfo {

	private int _width;
	private int _height;
	/**
	 * Desired sizes are kept apart from _width and _height and set independently; nothing in this
	 * class derives one pair from the other.
	 */
	private int _desiredWidth;
	private int _desiredHeight;
	private int _densityDpi;
	/**
	 * RAM and ROM sizes are plain ints, so whatever unit the filler uses, the value must fit in 32
	 * bits.
	 */
	private int _ramSize;
	private int _romSize;
	private String _brand;
	private String _model;
	private String _meNumber;
	private String _msNumber;	//subscriberId
	private int _sdkVersion;
	
	public int getSdkVersion() {
		return _sdkVersion;
	}
	/**
	 * Each setter returns this, so a filler can chain calls such as
	 * setWidth(w).setHeight(h).setDensityDpi(d) and hand the finished object on in one expression.
	 */
	public DeviceInfo setSdkVersion(int sdkVersion) {
		this._sdkVersion = sdkVersion;
		return this;
	}
	public int getWidth() {
		return _width;
	}
	public DeviceInfo setWidth(int width) {
		this._width = width;
		return this;
	}
	public int getHeight() {
		return _height;
	}
	public DeviceInfo setHeight(int height) {
		this._height = height;
		return this;
	}
	public int getDensityDpi() {
		return _densityDpi;
	}
	public DeviceInfo setDensityDpi(int densityDpi) {
		this._densityDpi = densityDpi;
		return this;
	}
	public String getBrand() {
		return _brand;
	}
	public DeviceInfo setBrand(String brand) {
		this._brand = brand;
		return this;
	}
	public String getModel() {
		return _model;
	}
	public DeviceInfo setModel(String model) {
		this._model = model;
		return this;
	}
	public String getMeNumber() {
		return _meNumber;
	}
	public DeviceInfo setMeNumber(String meNumber) {
		this._meNumber = meNumber;
		return this;
	}
	public String getMsNumber() {
		return _msNumber;
	}
	public DeviceInfo setMsNumber(String msNumber) {
		this._msNumber = msNumber;
		return this;
	}
	public int getRamSize() {
		return _ramSize;
	}
	public DeviceInfo setRamSize(int ramSize) {
		this._ramSize = ramSize;
		return this;
	}
	public int getRomSize() {
		return _romSize;
	}
	public DeviceInfo setRomSize(int romSize) {
		this._romSize = romSize;
		return this;
	}
	public int getDesiredWidth() {
		return _desiredWidth;
	}
	public DeviceInfo setDesiredWidth(int desiredWidth) {
		this._desiredWidth = desiredWidth;
		return this;
	}
	public int getDesiredHeight() {
		return _desiredHeight;
	}
	public DeviceInfo setDesiredHeight(int desiredHeight) {
		this._desiredHeight = desiredHeight;
		return this;
	}
	
}
