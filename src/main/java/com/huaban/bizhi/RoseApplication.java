/*
 * Builds the app's shared objects once at process start and serves them to the rest of the code.
 * onCreate first wires loops, pools, the HTTP stack, agents, bitmap caches and counters into a
 * RoseContext. It then compares the version code saved in preferences with the current one to set
 * the first-start flag and, for older saved versions, to wipe the signal cache. RoseContext keeps
 * objects in two maps, one keyed by class for types with a single instance and one keyed by
 * BizNames strings for types that appear more than once; other code reaches them through getObj
 * and setObj.
 */
package com.huaban.bizhi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap.Config;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Debug;
import android.os.Handler;

import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.DeviceHelper;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.init.DefaultBusinessServerSetup;
import com.huaban.bizhi.repo.DefaultHttpRepo;
import com.huaban.bizhi.repo.HttpJsonableImpl;
import com.huaban.bizhi.stat.DownloadCounter;
import com.huaban.bizhi.stat.LikeCounter;
import com.huaban.bizhi.util.ESDUtil;
import com.huaban.bizhi.util.FileUtil;
import com.jakewharton.disklrucache.DiskLruCache;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.brasatra.android.AndroidUtils;
import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.bitmap.Bitmaps;
import org.brasatra.android.bitmap.CompositeBitmapCache;
import org.brasatra.event.api.EventReceiverSource;
import org.brasatra.event.core.FlowContainer;
import org.brasatra.idiom.ExceptionUtils;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.idiom.pool.BytesPool;
import org.brasatra.idiom.pool.IntsPool;
import org.brasatra.idiom.pool.Pools;
import org.brasatra.rosa.api.BlobAgent;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.RemoteContentAgent;
import org.brasatra.rosa.impl.BusinessServerImpl;
import org.brasatra.rosa.impl.DefaultBlobAgent;
import org.brasatra.rosa.impl.DefaultRemoteContentAgent;
import org.brasatra.transportclient.TransportClient;
import org.brasatra.transportclient.http.HttpStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoseApplication extends Application {

	private static final Logger LOG =
			LoggerFactory.getLogger(RoseApplication.class);
			
    /**
     * Set in onCreate; until then getInstance returns null.
     */
    private static RoseApplication _app;

    @Override
    public void onCreate() {
        super.onCreate();

        _app = this;
        // Turns off Umeng's automatic per-activity duration tracking.
        MobclickAgent.openActivityDurationTrack(false);
        
        // Must run before the version check below: updateVersion reads the version code from the
        // RoseInfo stored in this context, and the context is null until this assignment.
        _roseContext = initBusinessObjs();

        // Computed before updateVersion saves the current code, so a fresh install, with nothing
        // stored and read as 0, reports true; that same 0 is also below 6, so the signal cache is
        // cleared too.
        Constants.isFirstStart = getLastVersion() == 0;
        // A saved code below 6, including none at all, wipes the signal cache and stores the
        // running code; the wipe stays a one-time step only while the running code is 6 or more.
        if (getLastVersion() < 6) {
        	clearSignalCache();
        	updateVersion();
        }
        InnerLiveHelper.initList(this);
    }

    private void clearSignalCache() {
    	FileUtil.deleteFile(FilePathHelper.genSignalCacheDir(this));
	}

	/**
     * fetch last saved version
     * @return last version number, 0 for not existed yet
     */
    private int getLastVersion() {
    	// The preferences file is named after DEFAULT_CHANNEL, the same file that updateVersion
    	// writes.
    	SharedPreferences sp = getSharedPreferences(
    			Constants.DEFAULT_CHANNEL, Context.MODE_PRIVATE);
    	return sp.getInt("version_code", 0);
    }
    
    /**
     * save current version
     */
    private void updateVersion() {
    	SharedPreferences sp = getSharedPreferences(
    			Constants.DEFAULT_CHANNEL, Context.MODE_PRIVATE);
    	// commit() writes synchronously on the calling thread, here the thread running onCreate.
    	sp.edit().putInt("version_code", getVersionCode()).commit();
    }
    
    private int getVersionCode() {
    	// Valid only after initBusinessObjs has filled the context; if the package lookup failed,
    	// RoseInfo holds 0 here.
    	return _roseContext.getObj(RoseInfo.class).getVersionCode();
	}
    
	public RoseContext getRoseContext() {
		return this._roseContext;
	}
	
	/**
	 * Null until onCreate assigns it.
	 */
	private RoseContext  _roseContext; 
	private RoseContext initBusinessObjs() {
		// new Handler() binds to the looper of the calling thread, which is the main thread when
		// this runs from onCreate.
		final ExectionLoop 	        uiLoop = AndroidUtils.genExectionLoopOf(new Handler());
		final EventReceiverSource 	uisource = new FlowContainer("global").genEventReceiverSource(uiLoop);
		final BytesPool bytesPool = Pools.createCachedBytesPool(512);
		final IntsPool  intsPool = Pools.createCachedIntsPool(512);
		final TransportClient client = new TransportClient();
		// The network loop comes from the transport client; the network event source built on it
		// is passed to the HTTP stack and to every agent below.
		final ExectionLoop              ioLoop = client.exectionLoop();
		final EventReceiverSource       iosource = new FlowContainer("network").genEventReceiverSource(
				client.exectionLoop());
		final HttpStack http = new HttpStack(bytesPool, iosource, client, 2);
		
		// Anonymous subclass whose instance initializer runs as part of construction, after the
		// BusinessServerImpl constructor, and configures the agent with the value of
		// Constants.host at that moment.
		final BusinessServerAgent      businessAgent = 
				new BusinessServerImpl(bytesPool, http, iosource) {
					{
						new DefaultBusinessServerSetup().config(Constants.host, this);
					}
				};
		final BlobAgent imageAgent = 
				new DefaultBlobAgent(bytesPool, http, iosource, 
						new DefaultHttpRepo(bytesPool, this, new HttpJsonableImpl()));
		
		final LikeCounter likeCounter = new LikeCounter(this, businessAgent, uiLoop, ioLoop);
		final DownloadCounter downloadCounter = new DownloadCounter(this, businessAgent, uiLoop);

		// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving bitmap memory at the
		// cost of alpha; all three agents use it.
		final Config CONFIG = Config.RGB_565;
		// One memory cache shared by the thumbnail, local and spresh agents; the long budget is
		// narrowed to int, so a budget above Integer.MAX_VALUE would wrap.
		final CompositeBitmapCache memoryCache = new CompositeBitmapCache((int)estimateMemoryInBytesUsedByBitmaps());
		
		//thumbnail bitmap agent
		final DiskLruCache thumbnailDiskCache = initDiskCacheBy(FilePathHelper.genImageCacheDir(this), 2, 50 * 1024 * 1024);
		// This agent is registered under BitmapAgent.class, so getObj(BitmapAgent.class) returns
		// it; its disk cache is capped at 50 * 1024 * 1024 = 52,428,800 bytes.
		final BitmapAgent thumbnailBitmapAgent = Bitmaps.createBitmapAgent(bytesPool, iosource, CONFIG, imageAgent, memoryCache, thumbnailDiskCache);
		
		//local picture bitmap agent
		final DiskLruCache localPictureDiskCache = initDiskCacheBy(FilePathHelper.genDownloadDir(this), 2, Long.MAX_VALUE);
		// The download directory cache is sized Long.MAX_VALUE, so DiskLruCache never evicts
		// downloaded pictures to stay under a limit.
		final BitmapAgent localBitmapAgent = Bitmaps.createBitmapAgent(bytesPool, iosource, CONFIG, imageAgent, memoryCache, localPictureDiskCache);
		
		//spresh picture bitmap agent
		final DiskLruCache spreshDiskCache = initDiskCacheBy(FilePathHelper.genSpreshDir(this), 2, 10 * 1024 * 1024);
		// Capped at 10 MB and registered only by the SPRESH_DOWNLOAD name, since BitmapAgent.class
		// already holds the thumbnail agent.
		final BitmapAgent spreshBitmapAgent = Bitmaps.createBitmapAgent(bytesPool, iosource, CONFIG, imageAgent, memoryCache, spreshDiskCache);
		
		// Download support gets the local picture agent, the one backed by the download directory
		// cache.
		final DownloadSupport downloadSupport = 
				new DownloadSupport(this, localBitmapAgent, downloadCounter, ioLoop, uiLoop);
		
		// Types with a single instance go in under their class; the second loop, second source and
		// the two extra bitmap agents share a type with another entry, so they are keyed by
		// BizNames strings instead.
		RoseContext appContext = new RoseContext();
		appContext.setObj(BytesPool.class, bytesPool);
		appContext.setObj(IntsPool.class, intsPool);
		appContext.setObj(BusinessServerAgent.class, businessAgent);
		appContext.setObj(BlobAgent.class, imageAgent);
		// Without an SD card the agent keeps its files in the app's own cache folder.
		final String cacheDir = FilePathHelper.genCacheDir(this);
		appContext.setObj(RemoteContentAgent.class, new DefaultRemoteContentAgent(null != cacheDir ? new File(cacheDir) : ESDUtil.getCacheDirectory(this), bytesPool, http, iosource));
		appContext.setObj(DownloadSupport.class, downloadSupport);
		appContext.setObj(LikeCounter.class, likeCounter);
		appContext.setObj(DownloadCounter.class, downloadCounter);
		appContext.setObj(RoseInfo.class, initRoseInfo());
		appContext.setObj(DeviceInfo.class, initDeviceInfo());
		appContext.setObj(BitmapAgent.class, thumbnailBitmapAgent);
		appContext.setObj(CompositeBitmapCache.class, memoryCache);
		appContext.setObj(BizNames.IO_LOOP, ioLoop);
		appContext.setObj(BizNames.UI_LOOP, uiLoop);
		appContext.setObj(BizNames.IO_SOURCE, iosource);
		appContext.setObj(BizNames.UI_SOURCE, uisource);
		appContext.setObj(BizNames.LOCAL_DOWNLOAD, localBitmapAgent);
		appContext.setObj(BizNames.SPRESH_DOWNLOAD, spreshBitmapAgent);

		return appContext;
	}

	/**
	 * Picks the byte budget for the shared bitmap memory cache. Before Honeycomb the budget stays
	 * at 10 MB and max, the native heap size, is only logged. From Honeycomb on it is half the
	 * VM's max heap but at least 10 MB, e.g. a 64 MB max gives 32 MB and a 16 MB max gives 10 MB.
	 */
	private long estimateMemoryInBytesUsedByBitmaps() {
		long memoryUsedByBitmaps = 1024L * 1024L * 10L;
		long max;
		if (VERSION.SDK_INT < VERSION_CODES.HONEYCOMB) {
			max = Debug.getNativeHeapSize();
		} else {
			max = Runtime.getRuntime().maxMemory();
			memoryUsedByBitmaps = Math.max(max / 2, 1024L * 1024L * 10L);
		}
		
		// The guard skips computing the MB figures and boxing the arguments when trace logging is
		// off.
		if ( LOG.isTraceEnabled() ) {
    		LOG.trace("estimateMemoryInBytesUsedByBitmaps: run in SDK version ({}), the max memory is ({})MB, so used ({})MB for bitmaps cache.",
    				VERSION.SDK_INT, (max / (1024f * 1024f)), (memoryUsedByBitmaps / (1024f * 1024f)));
    	}
		return memoryUsedByBitmaps;
	}

	/**
	 * Opens a DiskLruCache with one value per entry, returning null when path is null or opening
	 * throws, and callers pass that null straight on to Bitmaps.createBitmapAgent. DiskLruCache
	 * discards an existing cache whose stored app version differs from appVersion, which is 2 for
	 * every caller here.
	 */
	private static DiskLruCache initDiskCacheBy(final String path, final int appVersion, final long cacheSize) {
		if (null == path) {
			return null;
		}
		
		DiskLruCache diskLruCache = null;
		final File cacheLocation = new File(path);
		try {
 			diskLruCache = DiskLruCache.open(cacheLocation, appVersion, 1, cacheSize);
 		} catch (final Exception e) {
 			LOG.warn("exception when create DiskLruCache, detil:{}", ExceptionUtils.exception2detail(e));
 		}
		return diskLruCache;
 	}
	/**
	 * Returns a bare RoseInfo, with version code 0 and null names and channel, when the package
	 * cannot be found. Otherwise it fills package name, version code and version name, and takes
	 * the channel from the UMENG_CHANNEL meta-data entry, keeping DEFAULT_CHANNEL when the entry
	 * is absent or the second lookup fails.
	 */
	private RoseInfo initRoseInfo() {
		PackageInfo pkgInfo;
		try {
			pkgInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			return new RoseInfo();
		}
		
		String channelName = Constants.DEFAULT_CHANNEL;
		
		try {
			final ApplicationInfo info = getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA);
			Object value = info.metaData.get(Constants.KEY_CHANNEL);
			if (null != value) {
				// String.valueOf turns a meta-data value that Android parsed as a number into a
				// channel string as well.
				channelName = String.valueOf(value);
			}
			
		} catch (NameNotFoundException e) {
		}

	
		return new RoseInfo().setPackageName(pkgInfo.packageName)
				.setVersionCode(pkgInfo.versionCode)
				.setVersionName(pkgInfo.versionName)
				.setChannelName(channelName);
	}

	private DeviceInfo initDeviceInfo() {
		return DeviceHelper.readDeviceInfo(this);
	}

	
    /**
     * Returns the instance set in onCreate, typed as Context; null before onCreate runs.
     */
    public static Context getInstance(){
        return _app;
    }
    
    /**
     * Empties and nulls both maps of the context; after this, any getObj, setObj or further
     * clearObjs call on this application throws NullPointerException.
     */
    public void clearObjs() {
    	_roseContext.clear();
    }
    
    public <T> void setObj(final Class<T> className, final T obj) {
    	_roseContext.setObj(className, obj);
    }
    
    public <T> T getObj(Class<T> className) {
    	return _roseContext.getObj(className);
    }

    public <T> void setObj(final String key, final T obj) {
    	_roseContext.setObj(key, obj);
    }
    
    public <T> T getObj(final String key) {
    	return _roseContext.getObj(key);
    }
    
    /**
     * A non-static inner class, so each context keeps a reference to the application that created
     * it.
     */
    private class RoseContext {
    	
    	public void clear() {
    		singleObjs.clear();
    		singleObjs = null;
    		
    		multiObjs.clear();
    		multiObjs = null;
    	}
    	
    	/**
    	 * The Class parameter ties the stored value's type to its key, so getObj(Class) hands back
    	 * a correctly typed value; storing the same class again replaces the earlier object.
    	 */
    	public <T> void setObj(final Class<T> className, final T obj) {
    		singleObjs.put(className, obj);
    	}
    	
    	public <T> T getObj(Class<T> className) {
    		return (T)singleObjs.get(className);
    	}

    	public <T> void setObj(final String key, final T obj) {
    		multiObjs.put(key, obj);
    	}
    	
    	/**
    	 * Unchecked cast: nothing ties a name to a type, so asking for the wrong type fails with
    	 * ClassCastException only where the caller uses the result, and an unknown name returns
    	 * null.
    	 */
    	public <T> T getObj(final String key) {
    		return (T)multiObjs.get(key);
    	}
    	
    	private Map<Class<?>, Object>        singleObjs = new HashMap<Class<?>, Object>();
    	private Map<String, Object>        multiObjs = new HashMap<String, Object>();
		
    }
}
