/*
 * Stamps the shared device and app fields onto any request before it is sent: screen size and
 * density, desired image size, SDK level, brand, model, hardware numbers and memory sizes from
 * DeviceInfo, plus channel and version code from RoseInfo. It returns the same object, so
 * LogoLoader and SearchLoader build and fill a request in one expression.
 */
package com.huaban.bizhi.loader;

import com.huaban.bizhi.DeviceInfo;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.RoseInfo;
import com.huaban.bizhi.api.bean.TerminalProperty;

public class RequestBuilder
{
    public static <REQ extends TerminalProperty<REQ>> REQ buildBase(RoseApplication context, REQ req)
    {
        final DeviceInfo di = context.getObj(DeviceInfo.class);
        final RoseInfo ri = context.getObj(RoseInfo.class);
        req.setScreenWidth(di.getWidth());
        req.setScreenHeight(di.getHeight());
        req.setDensityDpi(di.getDensityDpi());
        req.setChannel(ri.getChannelName());
        req.setVersionCode(ri.getVersionCode());
        req.setSdkVerCode(di.getSdkVersion());
        req.setBrand(di.getBrand());
        req.setModel(di.getModel());
        req.setMeNumber(di.getMeNumber());
        req.setMsNumber(di.getMsNumber());
        req.setRamSize(di.getRamSize());
        req.setRomSize(di.getRomSize());
        req.setDesiredHeight(di.getDesiredHeight());
        req.setDesiredWidth(di.getDesiredWidth());
        return req;
    }
}
