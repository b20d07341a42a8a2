/*
 * Final request class marked with POST that adds nothing to the inherited terminal properties.
 */
package com.huaban.update.api.bean;

import com.huaban.bizhi.api.bean.TerminalProperty;

import javax.ws.rs.POST;

import org.brasatra.idiom.AnnotationWrapper;

@AnnotationWrapper(POST.class)
public final class SelfUpdateRequest extends TerminalProperty<SelfUpdateRequest> {
}
