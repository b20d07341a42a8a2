/*
 * Models a launcher's screens as a list of scrolling pages, indexed by screen number, plus one
 * bottom page; both stay null until their setters run.
 */
package com.huaban.bizhi.util.launcher;

import java.util.List;

public class LauncherScreen {
	private List<LauncherPage> scrollPages;
	private LauncherPage bottomPage;

	public List<LauncherPage> getScrollPages() {
		return scrollPages;
	}

	public void setScrollPages(List<LauncherPage> scrollPages) {
		this.scrollPages = scrollPages;
	}

	public LauncherPage getBottomPage() {
		return bottomPage;
	}

	public void setBottomPage(LauncherPage bottomPage) {
		this.bottomPage = bottomPage;
	}

}
