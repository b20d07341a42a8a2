/*
 * Pairs a Netty HttpResponse with its body blob; the retain in the constructor makes the part the
 * owner of one reference of its own.
 */
package org.brasatra.rosa.api;

import io.netty.handler.codec.http.HttpResponse;

import org.brasatra.idiom.block.Blob;

/**
 * An HTTP response head with its body. It takes its own reference of the blob; whoever gets a
 * part from a repo releases part.blob() when done.
 */
public class HttpBodyPart {

	public HttpBodyPart(final HttpResponse response, final Blob blob) {
		this._response = response;
		this._blob = blob;
		// A null blob is accepted; blob() then returns null.
		if (null != blob) {
			blob.retain();
		}
	}

	public HttpResponse httpResponse() {
		return this._response;
	}

	public Blob blob() {
		return this._blob;
	}

	private final HttpResponse _response;
	private final Blob _blob;
}
