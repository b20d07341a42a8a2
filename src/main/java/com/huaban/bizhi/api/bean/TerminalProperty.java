/*
 * Holds the screen, build and hardware fields shared by request beans, with JSON names taken from
 * the annotations on the private fields. The self-referencing type parameter lets each inherited
 * setter return the concrete subclass, so a chain such as new
 * SectionRequest().setScreenWidth(w).setTag(t) compiles without casts; self() performs the single
 * unchecked cast that makes this work.
 */
package com.huaban.bizhi.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Device and build fields sent with every request that extends it. RequestBuilder.buildBase fills
 * them in. Each setter returns the request itself, typed as T, so calls can be chained.
 */
public class TerminalProperty<T extends TerminalProperty<T>> {

    /**
     * Primitive ints default to 0, so any int field left unset is sent as 0, not omitted.
     */
    @JSONField(name="screenWidth")
    private int _screenWidth;

    @JSONField(name="screenHeight")
    private int _screenHeight;

    @JSONField(name="densityDpi")
    private int _densityDpi;

    @JSONField(name="channel")
    private String _channel;

    @JSONField(name="versionCode")
    private int _versionCode;

    @JSONField(name="sdkVerCode")
    private int _sdkVerCode;

    @JSONField(name="brand")
    private String _brand;

    @JSONField(name="model")
    private String _model;

    /**
     * meNumber and msNumber are plain strings, sent as null when unset.
     */
    @JSONField(name="meNumber")
    private String _meNumber;

    @JSONField(name="msNumber")
    private String _msNumber;

    /**
     * The sizes are ints sent exactly as set; nothing here converts or checks them.
     */
    @JSONField(name="ramSize")
    private int _ramSize;

    @JSONField(name="romSize")
    private int _romSize;

    @JSONField(name="desiredHeight")
    private int _desiredHeight;

    @JSONField(name="desiredWidth")
    private int _desiredWidth;

    /**
     * Getters return the raw stored values; nothing is computed or defaulted beyond Java's 0 and
     * null.
     */
    public int getScreenWidth() {
        return this._screenWidth;
    }

    /**
     * Each setter stores its argument unchecked, so zero or negative sizes pass through as given.
     */
    public T setScreenWidth( final int screenWidth ) {
        this._screenWidth = screenWidth;
        return self();
    }

    public int getScreenHeight() {
        return this._screenHeight;
    }

    public T setScreenHeight( final int screenHeight ) {
        this._screenHeight = screenHeight;
        return self();
    }

    public int getDensityDpi() {
        return this._densityDpi;
    }

    public T setDensityDpi( final int densityDpi ) {
        this._densityDpi = densityDpi;
        return self();
    }

    public String getChannel() {
        return this._channel;
    }

    public T setChannel( final String channel ) {
        this._channel = channel;
        return self();
    }

    public int getVersionCode() {
        return this._versionCode;
    }

    public T setVersionCode( final int versionCode ) {
        this._versionCode = versionCode;
        return self();
    }

    public int getSdkVerCode() {
        return this._sdkVerCode;
    }

    public T setSdkVerCode( final int sdkVerCode ) {
        this._sdkVerCode = sdkVerCode;
        return self();
    }

    public String getBrand() {
        return this._brand;
    }

    public T setBrand( final String brand ) {
        this._brand = brand;
        return self();
    }

    public String getModel() {
        return this._model;
    }

    public T setModel( final String model ) {
        this._model = model;
        return self();
    }

    public String getMeNumber() {
        return this._meNumber;
    }

    public T setMeNumber( final String meNumber ) {
        this._meNumber = meNumber;
        return self();
    }

    public String getMsNumber() {
        return this._msNumber;
    }

    public T setMsNumber( final String msNumber ) {
        this._msNumber = msNumber;
        return self();
    }

    public int getRamSize() {
        return this._ramSize;
    }

    public T setRamSize( final int ramSize ) {
        this._ramSize = ramSize;
        return self();
    }

    public int getRomSize() {
        return this._romSize;
    }

    public T setRomSize( final int romSize ) {
        this._romSize = romSize;
        return self();
    }

    public int getDesiredHeight() {
        return this._desiredHeight;
    }

    public T setDesiredHeight( final int desiredHeight ) {
        this._desiredHeight = desiredHeight;
        return self();
    }

    public int getDesiredWidth() {
        return this._desiredWidth;
    }

    public T setDesiredWidth( final int desiredWidth ) {
        this._desiredWidth = desiredWidth;
        return self();
    }

    /**
     * The cast holds only when a subclass names itself as T, as HotwordRequest, LogoImageRequest,
     * SearchRequest, SectionRequest and SessionRequest do; a class declared as Foo extends
     * TerminalProperty<Bar> would hand back a this that is not a Bar, failing with
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

}
