package com.huaban.bizhi.download;

/**
 * A pin's download state: how far it got, and the file it was saved to once done. Saved with
 * the pin in the download record.
 */
public class DownloadItem {
	public float percent;
	public String fileName;
}
