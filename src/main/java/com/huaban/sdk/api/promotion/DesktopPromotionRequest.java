/*
 * Request marked with POST that adds no fields; it carries only what TerminalProperty provides.
 */
package com.huaban.sdk.api.promotion;

import com.huaban.bizhi.api.bean.TerminalProperty;

import javax.ws.rs.POST;

import org.brasatra.idiom.AnnotationWrapper;

@AnnotationWrapper(POST.class)
public class DesktopPromotionRequest extends TerminalProperty<DesktopPromotionRequest> {

}
