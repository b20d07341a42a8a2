/*
 * Keeps an in-memory list of DownloadInfo objects mirroring rows of the provider at
 * StatusUtils.CONTENT_URI, and starts a DownloadThread for each row that may run. onCreate builds
 * the list, registers a DownloadObserver on that URI and creates a DownloadReceiver; onStart calls
 * startWorker, which launches one DownloadWorker. loadDownload, updateDownload and deleteDownload
 * all take a list position, so their caller must keep mDownloads in the same order as the cursor
 * rows it walks. Starting a download is gated by network rules, a readiness check on the info, and
 * a cap counted as provider rows whose status is 192.
 */
package com.igexin.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.IBinder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DownloadService extends Service {

    static boolean sMediaScanEnabled = false;

    /**
     * Created at most once, inside startWorker while holding the service's monitor, and started
     * right away.
     */
    DownloadWorker mWorker;

    /**
     * Set to true on every startWorker call, including calls that find the worker already running.
     */
    boolean mWorkerStarted;

    DownloadReceiver mReceiver;

    private DownloadObserver mObserver;

    /**
     * The list of downloads known to the service.
     */
    ArrayList mDownloads;

    boolean mScannerConnected;

    /**
     * Held as a plain Object and reached only through reflection. onCreate sets it to null, and
     * hasMediaScanner reports whether anything has replaced that.
     */
    Object mMediaScanner;

    /**
     * Scratch buffers kept across readStringColumn calls, so comparing a column with its previous
     * value does not allocate a String each time; mNewBuffer receives the cursor text and
     * mOldBuffer the old value's characters.
     */
    CharArrayBuffer mOldBuffer;

    CharArrayBuffer mNewBuffer;

    /**
     * Synchronizing on the service makes the null check and the creation one step, so concurrent
     * start requests launch a single DownloadWorker.
     */
    final void startWorker() {
        synchronized (this) {
            mWorkerStarted = true;
            if (mWorker == null) {
                mWorker = new DownloadWorker(this);
                mWorker.start();
            }
        }
    }

    /**
     * Builds a DownloadInfo from every column of the cursor's current row and inserts it at
     * cursorPosition. When the checks below allow, it either starts the download's thread or marks
     * the row with status 190 to wait. The method column packs two numbers, the ones
     * updateDownload stores as mRetryAfter and mRedirectCount: the low 28 bits and the bits above
     * them. For example, method = (3 << 28) | 5000 yields 5000 and 3. Because >> keeps the sign, a
     * high part of 8 or more reads back negative.
     */
    final void loadDownload(Cursor cursor, int cursorPosition, boolean useMobileDownloads,
            boolean useRoamingDownloads, long now) {
        int statusColumn = cursor.getColumnIndexOrThrow(
                "status");
        int failedColumn = cursor.getColumnIndexOrThrow(
                "numfailed");
        int method = cursor.getInt(cursor.getColumnIndexOrThrow(
                "method"));

        DownloadInfo info = new DownloadInfo(cursor.getInt(cursor.getColumnIndexOrThrow(
                "_id")), cursor
                .getString(cursor.getColumnIndexOrThrow("uri")),
                cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1,
                cursor.getString(cursor.getColumnIndexOrThrow("hint")),
                cursor.getString(cursor.getColumnIndexOrThrow("_data")),
                cursor.getString(cursor.getColumnIndexOrThrow("mimetype")), cursor.getInt(cursor
                        .getColumnIndexOrThrow("destination")), cursor.getInt(cursor
                        .getColumnIndexOrThrow("visibility")), cursor.getInt(cursor
                        .getColumnIndexOrThrow("control")),
                cursor.getInt(statusColumn), cursor.getInt(failedColumn), method & 0xFFFFFFF,
                method >> 28, cursor.getLong(cursor.getColumnIndexOrThrow(
                        "lastmod")), cursor.getLong(cursor
                        .getColumnIndexOrThrow("createmod")),
                cursor.getString(cursor.getColumnIndexOrThrow("extras")),
                cursor.getString(cursor.getColumnIndexOrThrow("cookiedata")),
                cursor.getString(cursor.getColumnIndexOrThrow("useragent")),
                cursor.getString(cursor.getColumnIndexOrThrow("referer")),
                cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes")), cursor.getInt(cursor
                        .getColumnIndexOrThrow("current_bytes")),
                cursor.getString(cursor.getColumnIndexOrThrow("etag")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_1")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_2")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_3")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_4")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_5")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_6")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_7")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_8")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_9")),
                cursor.getLong(cursor.getColumnIndexOrThrow("data_10")),
                cursor.getInt(cursor.getColumnIndexOrThrow("iswebicon")),
                cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1);
        // add(index, element) shifts later entries up by one and throws IndexOutOfBoundsException
        // if cursorPosition exceeds the list size, so rows must be loaded in position order.
        mDownloads.add(cursorPosition, info);

        if (info.canUseNetwork(useMobileDownloads, useRoamingDownloads)) {
			// A row whose mData9 is "wifi" waits until Wi-Fi is connected. That row, and any row
			// not yet ready to start, returns here with no status write, so the next pass sees it
			// unchanged.
			if (("wifi".equals(info.mData9) && !NetworkState.isWifiConnected(this)) || !info.isReadyToStart(now)) {
				return;
			}
            // The cap is checked by querying the provider each time, so it counts rows already
            // written as 192, including ones started earlier in the same pass.
            if (isUnderConcurrencyLimit(SdkDownLoader.maxConcurrentDownloads)) {
                if (!info.mHasActiveThread) {
                    // The provider is written only when the status actually changes; the thread
                    // starts whether or not that write was needed.
                    if (info.mStatus != 192) {
                        info.mStatus = 192;
                        ContentValues values = new ContentValues();
                        values.put("status", info.mStatus);
                        getContentResolver().update(ContentUris.withAppendedId(
                                StatusUtils.CONTENT_URI, info.mId),
                                values, null, null);
                    }
                    DownloadThread downloader = new DownloadThread(this, info);
                    // mHasActiveThread is set before start so a later pass over the same info does
                    // not launch a second thread for it.
                    info.mHasActiveThread = true;
                    downloader.start();
                    info.mNotice = false;
                }
            } else {
                // Over the cap, the row is stored as 190 rather than left as it was; the write is
                // skipped when the row already holds 190.
                if (info.mStatus != 190) {
                    info.mStatus = 190;
                    ContentValues values = new ContentValues();
                    values.put("status", info.mStatus);
                    getContentResolver().update(ContentUris.withAppendedId(
                            StatusUtils.CONTENT_URI, info.mId),
                            values, null, null);
                }
            }
        }
    }

    /**
     * Counts provider rows whose status is 192 and answers whether that count is below maxSimul;
     * with a cap of 2 and one such row, 1 < 2 gives true. A null cursor yields false, so no
     * download starts when the query fails.
     */
    private boolean isUnderConcurrencyLimit(int maxSimul) {
        boolean answer = false;
        Cursor cursor = getContentResolver().query(StatusUtils.CONTENT_URI,
        		new String[]{"_id"}, "status == '192'", null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count < maxSimul)
                answer = true;
            cursor.close();
        }

        return answer;
    }

    /**
     * Returns the amount of time (as measured from the "now" parameter)
     * at which a download will be active.
     * 0 = immediately - service should stick around to handle this download.
     * -1 = never - service can go away without ever waking up.
     * positive value - service must wake up in the future, as specified in ms from "now"
     */
    private long getRetryDelay(int position, long now) {
        long retry = 0;
        DownloadInfo info = (DownloadInfo) mDownloads.get(position);
        if (StatusUtils.isStatusCompleted(info.mStatus)) {
            retry = -1;
        } else if (info.mStatus == 193) {

            if (info.mNumFailed == 0) {
                retry = 0;
            } else {
                final long restartTime = info.restartTime();
                if (restartTime <= now) {
                    retry = 0;
                } else {
                    retry = restartTime - now;
                }
            }
        }
        return retry;
    }

    private boolean scanDownloadedFile(Cursor cursor, int position) {
        DownloadInfo info = (DownloadInfo) mDownloads.get(position);
        synchronized (this) {
            if (mMediaScanner != null) {
                try {
                    Class<?>[] paramClasses = new Class[2];
                    paramClasses[0] = String.class;
                    paramClasses[1] = String.class;
                    Method method = mMediaScanner.getClass().getMethod("scanFile",
                            paramClasses);

                    Object[] params = new Object[2];
                    params[0] = info.mFileName;
                    params[1] = info.mMimeType;
                    method.invoke(mMediaScanner, params);

                    info.mMediaScanned = true;

                    if (cursor != null) {
                        ContentValues values = new ContentValues();
                        values.put("scanned", 1);

                        getContentResolver().update(
                                ContentUris.withAppendedId(StatusUtils.CONTENT_URI,
                                        cursor.getLong(cursor.getColumnIndexOrThrow("_id"))),
                                values, null, null);
                    }

                    return true;
                } catch (SecurityException e) {
                } catch (NoSuchMethodException e) {
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    private boolean isScannableMimeType(String mimeType) {
		return true;
    }

    /**
     * An info at status 192 only has its in-memory status set to 490, and its file is left alone.
     * Otherwise the file is deleted when the destination is non-zero and a file name is known. In
     * both cases the entry leaves the list, so every later position shifts down by one, while a
     * DownloadThread built with this info keeps its own reference to it.
     */
    final void deleteDownload(int position) {
        DownloadInfo info = (DownloadInfo) mDownloads.get(position);
        if (info.mStatus == 192) {
            info.mStatus = 490;
        } else if (info.mDestination != 0 && info.mFileName != null) {
            (new File(info.mFileName)).delete();
        }
        mDownloads.remove(position);
    }

    /**
     * Refreshes the DownloadInfo already at position from the cursor's current row, then applies
     * the same scheduling as loadDownload. The differences are that readiness is judged by
     * isReadyToRestart and that status 192 is written even when the row already holds it. String
     * columns pass through readStringColumn, so unchanged values keep their existing String
     * objects.
     */
    final void updateDownload(Cursor cursor, int position, boolean useMobileDownloads,
            boolean useRoamingDownloads, final long now) {
        DownloadInfo info = (DownloadInfo) mDownloads.get(position);
        final int statusColumn = cursor.getColumnIndexOrThrow(
                "status");
        final int failedColumn = cursor.getColumnIndexOrThrow(
                "numfailed");

        // Read all columns into local variables before synchronizing.
        final int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        final String uri = readStringColumn(
                info.mUri, cursor, "uri");
        final boolean noIntegrity = cursor.getInt(cursor.getColumnIndexOrThrow(
                "no_integrity")) == 1;
        final String hint = readStringColumn(
                info.mHint, cursor, "hint");
        final String fileName = readStringColumn(
                info.mFileName, cursor, "_data");
        final String mimeType = readStringColumn(
                info.mMimeType, cursor, "mimetype");
        final int destination = cursor.getInt(cursor.getColumnIndexOrThrow((
                "destination")));
        final int visibility = cursor.getInt(cursor.getColumnIndexOrThrow((
                "visibility")));
        final int control;
        // The control value is the one field read, and later assigned, while holding the info's
        // monitor.
        synchronized (info) {
            control = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "control"));
        }
        final int status = cursor.getInt(statusColumn);
        final int numfailed = cursor.getInt(failedColumn);
        final int method = cursor.getInt(cursor.getColumnIndexOrThrow(
                "method"));
        final long lastMod = cursor.getLong(cursor.getColumnIndexOrThrow(
                "lastmod"));
        final long createMod = cursor.getLong(cursor.getColumnIndexOrThrow(
                "createmod"));
        final String cookies = readStringColumn(
                info.mCookies, cursor, "cookiedata");
        final String extras = readStringColumn(
                info.mExtras, cursor, "extras");
        final String userAgent = readStringColumn(
                info.mUserAgent, cursor, "useragent");
        final String referer = readStringColumn(
                info.mReferer, cursor, "referer");
        final int totalBytes = cursor.getInt(cursor.getColumnIndexOrThrow(
                "total_bytes"));
        final int currentBytes = cursor.getInt(cursor.getColumnIndexOrThrow(
                "current_bytes"));
        final String eTag = readStringColumn(
                info.mETag, cursor, "etag");

        // Every field is overwritten from the row, including mId, so position must point at the
        // entry for the same row; otherwise that entry takes on another download's identity.
        info.mId = id;
        info.mUri = uri;
        info.mNoIntegrity = noIntegrity;
        info.mHint = hint;
        info.mFileName = fileName;
        info.mMimeType = mimeType;
        info.mDestination = destination;
        info.mVisibility = visibility;
        synchronized (info) {
            info.mControl = control;
        }
        info.mStatus = status;
        info.mNumFailed = numfailed;
        // Same packing as in loadDownload: the low 28 bits, then the bits above them.
        info.mRetryAfter = method & 0xfffffff;
        info.mRedirectCount = method >> 28;
        info.mLastMod = lastMod;
        info.mCreateMod = createMod;
        info.mCookies = cookies;
        info.mExtras = extras;
        info.mUserAgent = userAgent;
        info.mReferer = referer;
        info.mTotalBytes = totalBytes;
        info.mCurrentBytes = currentBytes;
        info.mETag = eTag;

        if (info.canUseNetwork(useMobileDownloads, useRoamingDownloads)) {
			if (("wifi".equals(info.mData9) && !NetworkState.isWifiConnected(this)) || !info.isReadyToRestart(now)) {
				return;
			}
            if (isUnderConcurrencyLimit(SdkDownLoader.maxConcurrentDownloads)) {
                if (!info.mHasActiveThread) {
                    // Unlike loadDownload, this writes 192 to the provider without first comparing
                    // it with the current status.
                    info.mStatus = 192;
                    ContentValues values = new ContentValues();
                    values.put("status", info.mStatus);
                    getContentResolver().update(ContentUris.withAppendedId(
                            StatusUtils.CONTENT_URI, info.mId),
                            values, null, null);
                    DownloadThread downloader = new DownloadThread(this, info);
                    info.mHasActiveThread = true;
                    downloader.start();
                    info.mNotice = false;
                }
            } else {
                if (info.mStatus != 190) {
                    info.mStatus = 190;
                    ContentValues values = new ContentValues();
                    values.put("status", info.mStatus);
                    getContentResolver().update(ContentUris.withAppendedId(
                            StatusUtils.CONTENT_URI, info.mId),
                            values, null, null);
                }
            }
        }
    }

    // Returns the old string when the column is unchanged, reusing buffers for the comparison.
    private String readStringColumn(String oldValue, Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // With no previous value there is nothing to compare, so the column is read directly.
        if (oldValue == null) {
            return cursor.getString(index);
        } else {
            if (mNewBuffer == null) {
                mNewBuffer = new CharArrayBuffer(128);
            }
            // copyStringToBuffer fills mNewBuffer, records the copied length in sizeCopied, and
            // enlarges the buffer's array when the text does not fit.
            cursor.copyStringToBuffer(index, mNewBuffer);
            int length = mNewBuffer.sizeCopied;
            // A length difference already proves a change, so the character loop is skipped.
            if (length != oldValue.length()) {
                return cursor.getString(index);
            } else if (mOldBuffer == null || mOldBuffer.sizeCopied < length) {
                mOldBuffer = new CharArrayBuffer(length);
            }
            char[] oldArray = mOldBuffer.data;
            char[] newArray = mNewBuffer.data;
            oldValue.getChars(0, length, oldArray, 0);
            // Characters are compared from the end, and the first difference returns the buffered
            // text. For old "abc" and column text "abd", index 2 differs and "abd" is returned.
            // When both texts are empty the loop does not run and the old value comes back.
            for (int i = length - 1; i >= 0; --i) {
                if (oldArray[i] != newArray[i]) {
                    return new String(newArray, 0, length);
                }
            }
            return oldValue;
        }
    }

    /**
     * onCreate sets mMediaScanner to null, so this stays false until other code assigns it.
     */
    final boolean hasMediaScanner() {
        return mMediaScanner != null;
    }

    /**
     * Delegates to the DownloadInfo at position, which must be a valid index into mDownloads.
     */
    final boolean shouldNotifyCompletion(int position) {
        DownloadInfo info = ((DownloadInfo) mDownloads.get(position));
        return info.hasCompletionNotification();
    }

    final boolean needsMediaScan(int position) {
        DownloadInfo info = ((DownloadInfo) mDownloads.get(position));
        return !info.mMediaScanned && info.mDestination == 0
                && StatusUtils.isStatusSuccess(info.mStatus)
                && !isScannableMimeType(info.mMimeType);
    }

    /**
     * Throwing here means the service can only be started, never bound.
     */
    public IBinder onBind(Intent i) {
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    public void onCreate() {
        super.onCreate();
        // The list is created through a reflective call to a platform-internal helper. Any of the
        // caught failures leaves mDownloads null, and the plain ArrayList below is used instead.
        try {
    		Class<?> cls = Class.forName("com.google.android.collect.Lists");
    		Method method = cls.getMethod("newArrayList", (Class<?>[])null);
    		mDownloads = (ArrayList)method.invoke(null);
    	} catch (ClassNotFoundException e) {
    	} catch (SecurityException e) {
    	} catch (NoSuchMethodException e) {
    	} catch (IllegalArgumentException e) {
    	} catch (IllegalAccessException e) {
    	} catch (InvocationTargetException e) {
    	}
        if (mDownloads == null) {
            mDownloads = new ArrayList();
        }

        // Registered with notifyForDescendants true, so changes to per-row URIs built with
        // withAppendedId also reach the observer.
        mObserver = new DownloadObserver(this);
        getContentResolver().registerContentObserver(StatusUtils.CONTENT_URI, true, mObserver);

        mMediaScanner = null;
        mScannerConnected = false;
        mReceiver = new DownloadReceiver(this);
    }

    public void onDestroy() {
        // Removes the observer registered in onCreate before the superclass teardown runs.
        getContentResolver().unregisterContentObserver(mObserver);
        super.onDestroy();
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Each start request makes sure the worker exists; repeated starts reuse the one already
        // running.
        startWorker();
    }
}
