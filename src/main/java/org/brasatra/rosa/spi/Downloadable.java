/*
 * Declares the contract for a download target that exposes its URI, ETag and partial-download
 * flag, receives Netty HTTP responses, and accumulates Blob content whose size can be read or
 * reset.
 */
package org.brasatra.rosa.spi;

import io.netty.handler.codec.http.HttpResponse;

import java.net.URI;

import org.brasatra.idiom.block.Blob;

public interface Downloadable {

	public abstract void updateResponse(final HttpResponse response);

	public abstract URI getUri();
	
	public abstract boolean isPartialDownload();
	
	public abstract String getEtag();
	
	public abstract void resetDownloadedContent();
	
	public abstract int getDownloadedSize();
	
	public abstract int appendDownloadedContent(final Blob blob) throws Exception;

}
