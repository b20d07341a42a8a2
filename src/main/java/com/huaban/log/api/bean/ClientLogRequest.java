/*
 * Request bean bound to the path /channel/rose/log/clientLog and marked with POST, carrying one
 * string field on top of the inherited terminal properties.
 */
package com.huaban.log.api.bean;

import com.huaban.bizhi.api.bean.TerminalProperty;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.brasatra.idiom.AnnotationWrapper;

@Path("/channel/rose/log/clientLog")
@AnnotationWrapper(POST.class)
public class ClientLogRequest extends TerminalProperty<ClientLogRequest> {

	private String jsonLogArray;
	public String getJsonLogArray() {
		return jsonLogArray;
	}
	public void setJsonLogArray(String jsonLogArray) {
		this.jsonLogArray = jsonLogArray;
	}
}
