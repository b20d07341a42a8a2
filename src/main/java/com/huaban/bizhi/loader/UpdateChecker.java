/*
 * Checks the server for a newer app version and drives the self-update. An already downloaded
 * package gets an install dialog; otherwise the package is downloaded automatically on Wi-Fi, or
 * after the user agrees. A null cache key sends every check to the server. A failed check falls
 * back to earlier downloads, found through the response saved with each one. signalTask and
 * contentTask mark work in flight, and destroy detaches both and sets isDestroying so that late
 * callbacks do nothing.
 */
package com.huaban.bizhi.loader;

import android.content.Context;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.RoseInfo;
import com.huaban.bizhi.helper.UpdateReminder;
import com.huaban.bizhi.stat.ActionRecord;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.NetState;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.update.api.bean.SelfUpdateRequest;
import com.huaban.update.api.bean.SelfUpdateResponse;
import com.huaban.wallpaper.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.brasatra.idiom.Detachable;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.RemoteContentAgent;
import org.brasatra.rosa.api.RemoteContentAgent.Content;
import org.brasatra.rosa.api.RemoteContentAgent.ContentReactor;
import org.brasatra.rosa.api.RemoteContentAgent.ContentTask;
import org.brasatra.rosa.api.TransactionPolicy;

public class UpdateChecker extends CachableLoader<SelfUpdateRequest, SelfUpdateResponse> {

	private boolean isDestroying = false;

	private BusinessServerAgent.SignalTransaction signalTask = null;
	private ContentTask contentTask = null;
	private final RemoteContentAgent contentAgent = this._context.getObj(RemoteContentAgent.class);
	
	public UpdateChecker(final RoseApplication context) {
		super(context);
	}

	public interface UpdateListener extends OnLoadedListener<SelfUpdateResponse> {
	}
	
	/**
	 * Starts a check only when no check and no download is pending, so repeated calls while busy
	 * are ignored.
	 */
	public void check() {
		if ( this.signalTask == null 
				&& 
				( null == contentTask ) ) {
			this.signalTask = this.load(new SelfUpdateRequest(), SelfUpdateResponse.class, new UpdateListener() {
				@Override
				public void onLoaded(final SelfUpdateResponse resp, 
						final boolean fromCache) {
					// A null task means destroy has already run, so a late response is dropped.
					if ( signalTask == null ) {
						return;
					}
					onResponse(resp);
					signalTask = null;
				}
			});
		}
	}
	
	/**
	 * Setting the flag first makes any callback that still arrives return early; errors from
	 * detaching are swallowed.
	 */
	public void destroy() {
		this.isDestroying = true;

		detach(this.signalTask);
		this.signalTask = null;
		
		detach(this.contentTask);
		this.contentTask = null;
	}
	
	private static void detach(final Detachable d) {
		if ( d != null ) {
			try {
				d.detach();
			} catch (Exception e) {
			}
		}
	}
	
	private void onResponse(final SelfUpdateResponse resp) {
		if ( this.isDestroying ) {
			return;
		}
		
		// A null response is what load delivers when the transaction fails.
		if ( resp == null ) {
			this.tryHistory();
			return;
		}
		
		if (resp.getDownloadUrl() == null) {
			return;
		}
		this.goSelfUpdate(resp);
	}

	
	private void goSelfUpdate(final SelfUpdateResponse resp) {
		// The file name is built from the package and the version, so a package already downloaded
		// for the same version is found and installed instead of fetched again.
		Content content = this.contentAgent.getContentOf(genFileName(this._context, resp.getAppVer()));
        if ( ( content != null ) 
        		&& 
        	( content.isDownloadComplete() ) ) {
        	UpdateReminder.showInstallDlg(content);
        } else if ( NetState.isWifi(this._context) ) {
        	//	auto download
        	this.remoteDownload(resp);
        } else {
        	//	notify to download
        	UpdateReminder.showDownloadDlg(resp, new UpdateReminder.OnSureListener() {
				@Override
				public void onSure() {
					ToastUtil.show(_context.getString(R.string.download_starting));
					remoteDownload(resp);
				}});
        }
	}

	private void remoteDownload(final SelfUpdateResponse resp) {
		// A URL that cannot be parsed skips the download and leaves contentTask null, so a later
		// check can still run.
		final URI uri = FormatUtil.parseUri(resp.getDownloadUrl());
		
		if ( uri != null ) {
			ActionRecord.updateDownStart(this._context, "url:" + resp.getDownloadUrl());
			final String fName = genFileName(this._context, resp.getAppVer());
			this.contentTask = this.contentAgent.createContentTask();
			this.contentTask.start(
				null, 
				uri, 
				fName, 
				new ContentReactor<String>() {

					@Override
					public void onFetchContentSucceed(final String ctx,
							final Content content)
							throws Exception {
						if ( !isDestroying ) {
							ActionRecord.updateDownDone(_context, "file:" + content.getFile().getAbsolutePath());
							UpdateReminder.showInstallDlg(content);
							contentTask = null;
						}
					}

					@Override
					public void onFetchContentFailure(
							final String ctx,
							final Content content,
							final int failureReason)
							throws Exception {
						contentTask = null;
					}

					@Override
					public void onTransportActived(final String ctx,
							final Content content)
							throws Exception {
						// Saving the response with the content lets findLatest and tryHistory
						// recover its version and URL after a later failed check.
						content.saveAttachment(resp);
					}

					@Override
					public void onTransportInactived(
							final String ctx,
							final Content content)
							throws Exception {
					}

					@Override
					public void onContentTypeReceived(
							final String ctx,
							final Content content, 
							final String contentType)
							throws Exception {
					}

					@Override
					public void onProgress(final String ctx,
							final Content content,
							final long currentByteSize,
							final long totalByteSize)
							throws Exception {
					}}, 
					new TransactionPolicy().priority(1));
		}
	}

	/**
	 * A complete package goes straight to the install dialog. An incomplete one re-enters
	 * goSelfUpdate with its saved response to be downloaded again.
	 */
	private void tryHistory() {
		final Content latest = this.findLatest();
		if ( latest != null ) {
        	if ( latest.isDownloadComplete() ) {
				UpdateReminder.showInstallDlg(latest);
        	} else {
        		this.goSelfUpdate(latest.loadAttachment(SelfUpdateResponse.class));
        	}
		}
	}
	
	/**
	 * Keeps the content whose saved version is highest and above the installed version code. With
	 * installed 5 and saved versions 4, 7 and 6: 4 is skipped, 7 raises the bar, and 6 no longer
	 * passes, so the version-7 content is returned. Returns null when nothing is newer.
	 */
	private Content findLatest() {
		Content latest = null;
		final List<Content> contents = this.contentAgent.getAllContent(new ArrayList<Content>());
		if ( null != contents ) {
			int maxVersionCode = this._context.getObj(RoseInfo.class).getVersionCode();
			for ( Content content : contents ) {
				final SelfUpdateResponse up = content.loadAttachment(SelfUpdateResponse.class);
				if ( ( null != up )
					&&
					( up.getAppVer().intValue() > maxVersionCode ) ) {
					maxVersionCode = up.getAppVer();
					latest = content;
				}
			}
		}
		return latest;
	}
	
	@Override
	protected String genCacheKey(SelfUpdateRequest req) {
		// no need cache
		return null;
	}

	@Override
	protected int getShelfType() {
		// no need cache
		return 0;
	}
	
	/**
	 * Dots in the package name become underscores, so package a.b.c at version 12 gives
	 * a_b_c_12.apk.
	 */
	private static String genFileName(final Context context, final int num) {
		return new StringBuilder().append(context.getPackageName().replace('.', '_')).append("_")
				.append(num).append(".apk").toString();
	}
}
