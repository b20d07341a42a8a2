/*
 * Manages the user's wallpaper download list, each pin's progress and saved file path, and the
 * bitmap transactions still in flight. start adds the pin and, unless it is already saved or
 * loading, opens a BitmapTransaction whose reactor records progress, stores the file path,
 * schedules a save of the list and notifies listeners. Three shared structures carry the state:
 * _pins, _status keyed by pin id, and _downloadTasks keyed by picture URL. A pin counts as
 * downloaded once its status has a fileName, and as downloading while its URL has a task. The list
 * is read from a JSON record file on the io loop at construction, and written back later on the io
 * loop after each completion, or directly from delete and onDestroy.
 */
package com.huaban.bizhi.download;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.ListenerGroup.VisitorCallback;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.PriorityHelper;
import com.huaban.bizhi.stat.DownloadCounter;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.wallpaper.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.bitmap.BitmapAgent.BitmapReactor;
import org.brasatra.android.bitmap.BitmapAgent.BitmapTransaction;
import org.brasatra.android.bitmap.CompositeBitmap;
import org.brasatra.idiom.ArgsHandler;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.idiom.InterfaceUtils;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadSupport {

    private static final Logger LOG =
            LoggerFactory.getLogger(DownloadSupport.class);

    /**
     * Used to locate the download directory and record file and to fetch toast strings.
     */
    private final Context _context;

    // dependency
    private final BitmapAgent _bitmapAgent;
    /**
     * Receives each pin once its bitmap has been saved.
     */
    private final DownloadCounter _counter;
    /**
     * Reactor callbacks for a download are routed through this loop by genAsyncImpl.
     */
    private final ExectionLoop _uiloop;
    /**
     * Runs the initial record load and the delayed list saves.
     */
    private final ExectionLoop _ioLoop;

    // data
    private final List<Pin> _pins;

    /**
     * Keyed by pin id; percent holds a fraction from 0 to 1, and a non-null fileName marks the pin
     * as downloaded.
     */
    private Map<String, DownloadItem> _status;
    /**
     * Keyed by picture URL, not pin id; an entry exists from load until completion, failure, pause
     * or cancelAll.
     */
    private Map<String, BitmapTransaction> _downloadTasks;

    private ListenerGroup<DownloadListener> _downloadListeners;

    public DownloadSupport(Context ctx,
                           BitmapAgent bitmapAgent,
                           final DownloadCounter counter,
                           final ExectionLoop ioLoop,
                           final ExectionLoop uiloop) {
        this._context = ctx;
        this._bitmapAgent = bitmapAgent;
        this._counter = counter;
        // The io loop loads and writes them while the ui loop changes them.
        this._pins = Collections.synchronizedList(new ArrayList<Pin>());
        this._status = Collections.synchronizedMap(new HashMap<String, DownloadItem>());
        this._downloadTasks = new HashMap<>();
        this._downloadListeners = new ListenerGroup<>();
        this._uiloop = uiloop;
        this._ioLoop = ioLoop;
        // Loading is asynchronous, so the list may be empty just after construction. Pins added
        // meanwhile are kept because add skips duplicates, while the saved status replaces any
        // status entry under the same id.
        _ioLoop.submit(new Runnable() {
            @Override
            public void run() {

                initListFromPersist();
            }
        });

    }

    /**
     * Adding the same listener twice has no effect, because ListenerGroup keeps listeners
     * distinct.
     */
    public void registerListener(DownloadListener listener) {
        this._downloadListeners.add(listener);
    }

    public void unregisterListener(DownloadListener listener) {
        this._downloadListeners.remove(listener);
    }

    public void add(final Pin pin) {
        // Check and insert happen under the list lock so that the ui and io loops cannot both
        // insert the same pin.
        synchronized (_pins) {
            if (!_pins.contains(pin)) {
                LOG.info("add download image ,id:{}", pin.getPinid());
                _pins.add(pin);
            }
        }
    }

    public void start(final Pin pin) {
        // A null download directory means storage is unavailable; the pin is then not even added
        // to the list.
        if (FilePathHelper.genDownloadDir(_context) == null) {
            ToastUtil.show(_context.getString(R.string.download_error_no_disk));
            return;
        }
        // The pin joins the list before the checks, so it shows up even when it is already saved
        // or in flight.
        add(pin);
        if (isDownloaded(pin)) {
            if (LOG.isTraceEnabled()) {
                LOG.info("start: pin({}) is isDownloaded", pin);
            }
            ToastUtil.show(_context.getString(R.string.download_already));
            return;
        }

        if (isDownloading(pin)) {
            if (LOG.isTraceEnabled()) {
                LOG.info("start: pin({}) is isDownloading", pin);
            }
            ToastUtil.show(_context.getString(R.string.download_doing));
            return;
        }

        if (LOG.isTraceEnabled()) {
            LOG.info("start: pin({}) is start to download", pin);
        }
        load(pin);
        ToastUtil.show(_context.getString(R.string.download_starting));

    }

    private void load(final Pin pin) {
        if (LOG.isTraceEnabled()) {
            LOG.info("load: pin({})", pin);
        }
        // The picture URL is both the transaction source and the _downloadTasks key.
        final String imageUrl = pin.getPictureUrl();
        final URI uri = FormatUtil.parseUri(imageUrl);
        // An unparsable URL returns before a task is registered, so isDownloading stays false for
        // this pin.
        if (null == uri) {
            LOG.warn("invalid imageUrl:" + imageUrl);
            return;
        }

        // Each download gets its own transaction, which pause and cancelAll later detach.
        final BitmapTransaction trans =
                _bitmapAgent.createBitmapTransaction();
        // The policy allows one retry, runs at download priority and accepts gzip.
        trans.loadAnyway(
                uri,
                pin,
                genBitmapReactor(pin, uri, trans),
                null,
                new TransactionPolicy()
                        .maxRetryCount(1)
                        .priority(PriorityHelper.DOWNLOAD)
                        .enableGzip(true));
        // Registering the task makes isDownloading true. Two pins sharing a picture URL share this
        // single entry.
        _downloadTasks.put(pin.getPictureUrl(), trans);

    }

    /**
     * Builds the reactor the transaction calls: each listener's optional reactor, then the
     * bookkeeping reactor, combined into one, then wrapped by genAsyncImpl with the ui loop and
     * the ref-counted argument guard.
     */
    protected BitmapReactor<Pin> genBitmapReactor(
            final Pin pin, final URI uri, final BitmapTransaction trans) {

        final BitmapReactor<Pin> blobReactor =
                genFetchBitmapReactor(pin, uri, trans);

        final List<BitmapReactor<Pin>> listenerReactors = new ArrayList<>();

        // Listeners that return null add nothing; with two listeners of which one returns null,
        // the array has two slots, one listener reactor and the download reactor.
        _downloadListeners.visit(new VisitorCallback<DownloadListener>() {
            @Override
            public void visit(DownloadListener listener) {
                final BitmapReactor<Pin> reactor = listener.genBlobReactor(pin);
                if (null != reactor) {
                    listenerReactors.add(reactor);
                }
            }
        });

        // listener reactors first, the download reactor last
        @SuppressWarnings("unchecked")
        final BitmapReactor<Pin>[] reactors =
                new BitmapReactor[listenerReactors.size() + 1];
        // The array is one longer than the list, so toArray fills the first size slots and sets
        // the next slot to null; that slot is overwritten with the download reactor on the
        // following line.
        listenerReactors.toArray(reactors);
        reactors[listenerReactors.size()] = blobReactor;

        @SuppressWarnings("unchecked")
        final BitmapReactor<Pin> groupReactor = InterfaceUtils.combineImpls(
                BitmapReactor.class,
                reactors);

        return InterfaceUtils.genAsyncImpl(
                BitmapReactor.class,
                groupReactor,
                _uiloop,
                ArgsHandler.Consts._REFCOUNTED_ARGS_GUARD);
    }

    /**
     * Does this class's bookkeeping for one download; callbacks with empty bodies ignore their
     * events.
     */
    private BitmapReactor<Pin> genFetchBitmapReactor(
            final Pin pin, final URI uri, final BitmapTransaction trans) {

        return new BitmapReactor<Pin>() {
            @Override
            public void onStartLoadFromDisk(Pin ctx) throws Exception {

            }

            @Override
            public void onStartDownload(Pin ctx) throws Exception {

            }

            @Override
            public void onProgress(final Pin ctx, long progress, long total) {
                // Fraction of bytes received, for example 512 of 2048 gives 0.25; a total of 0
                // yields NaN or infinity instead of an exception, because this is float division.
                final float percent = (float) progress / (float) total;

                // Only pins still in the list get their status updated, but listeners hear
                // progress either way.
                if (_pins.contains(ctx)) {
                    refreshProgress(ctx, percent);
                }

                _downloadListeners.visit(
                        new VisitorCallback<DownloadListener>() {
                            @Override
                            public void visit(DownloadListener obj) {
                                obj.onProgress(ctx, percent);
                            }
                        });
            }

            @Override
            public void onBitmapReceived(final Pin pin, CompositeBitmap bitmap)
                    throws Exception {
                if (LOG.isTraceEnabled()) {
                    LOG.info("onBitmapReceived with pin({})/bitmap({})", pin, bitmap);
                }
                // Saving happens before onTransactionComplete, so a listener handling onFinish
                // already sees isDownloaded return true.
                completeDownload(pin, bitmap);
                onTransactionComplete(pin);
            }

            @Override
            public void onBitmapCached(
                    Pin pin,
                    CompositeBitmap bitmap,
                    boolean inMemoryCache)
                    throws Exception {
                if (LOG.isTraceEnabled()) {
                    LOG.info("onBitmapCached with pin({})/bitmap({})", pin, bitmap);
                }
                // A bitmap served from the agent's cache finishes the download the same way a
                // fresh one does.
                completeDownload(pin, bitmap);
                onTransactionComplete(pin);
            }

            @Override
            public void onTransportActived(final Pin ctx) throws Exception {
                LOG.info("download image id {} started", ctx.getPinid());
                _downloadListeners.visit(
                        new VisitorCallback<DownloadListener>() {
                            @Override
                            public void visit(DownloadListener obj) {
                                // getOrCreateDownloadItem adds a status entry here if none exists,
                                // so a started download has a status entry even before it has a
                                // fileName.
                                obj.onStarted(ctx, getOrCreateDownloadItem(ctx).percent);
                            }
                        });
            }

            @Override
            public void onTransportInactived(Pin ctx) throws Exception {
            }

            @Override
            public void onContentTypeReceived(Pin pin, String contentType)
                    throws Exception {
            }

            @Override
            public void onTransactionFailure(Pin pin, int failureReason)
                    throws Exception {
                if (LOG.isTraceEnabled()) {
                    LOG.info("onTransactionFailure with pin({})/failureReason({})", pin, failureReason);
                }
                // A failure records no fileName, so the pin stays not downloaded and start can
                // load it again.
                onTransactionComplete(pin);
            }
        };
    }

    private void onTransactionComplete(final Pin pin) {
        LOG.info("download image id {} finished", pin.getPinid());

        // The task is removed before listeners get onFinish, so isDownloading is already false
        // when they run.
        _downloadTasks.remove(pin.getPictureUrl());
        _downloadListeners.visit(new VisitorCallback<DownloadListener>() {
            @Override
            public void visit(DownloadListener obj) {
                obj.onFinish(pin);
            }
        });
    }

    private void completeDownload(Pin pin, CompositeBitmap bitmap) {

        // A null bitmap, or a pin deleted while loading, skips the save entirely. For saved pins,
        // progress is forced to 1 and the list is saved after a delay.
        if (null != bitmap && _pins.contains(pin)) {
            if (LOG.isInfoEnabled()) {
                LOG.info("image downloaded ,writing to disk...");
            }
            refreshProgress(pin, 1f);
            saveToDisk(pin, bitmap);
            asyncPersistList();
            ToastUtil.asyncShow(_context.getString(R.string.download_done));
        }
    }

    /**
     * Detaches the transaction if there is one; detach exceptions are printed and ignored. The
     * status entry is kept, so getProgress still returns the last percent, and a later start opens
     * a new transaction.
     */
    public void pause(Pin pin) {
        final BitmapTransaction trans = _downloadTasks.get(pin.getPictureUrl());

        if (trans != null) {
            try {
                trans.detach();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        _downloadTasks.remove(pin.getPictureUrl());
    }

    public void delete(Pin pin) {
        // Pausing first means no registered transaction is left for the pin.
        pause(pin);

        DownloadItem downStatus = _status.get(pin.getPinid());
        // The cached bitmap is removed only when the pin has a status entry; a pin that was never
        // started just leaves the list.
        if (downStatus != null) {
            _bitmapAgent.removeBitmap(
                    FormatUtil.parseUri(pin.getPictureUrl()),
                    true
            );
            _status.remove(pin.getPinid());
        }
        _pins.remove(pin);
        // Saves on the calling thread rather than through the delayed io-loop save.
        persistList();
    }

    /**
     * Writes no bytes itself. It records the file name that BitmapAgent.Utils reports for the
     * persisted bitmap and counts the pin, then returns true.
     */
    protected boolean saveToDisk(final Pin pin, final CompositeBitmap bitmap) {

        final String savePath = BitmapAgent.Utils.getPersistFilenameOf(bitmap);
        refreshPath(pin, savePath);
        _counter.add(pin);
        return true;
    }

    protected void refreshProgress(Pin pin, float progress) {
        getOrCreateDownloadItem(pin).percent = progress;
    }

    private void refreshPath(Pin pin, String path) {
        getOrCreateDownloadItem(pin).fileName = path;
    }

    /**
     * Creates the status entry the first time a pin id is seen, so later updates go to the same
     * item.
     */
    private DownloadItem getOrCreateDownloadItem(Pin pin) {
        DownloadItem item = _status.get(pin.getPinid());
        if (item == null) {
            item = new DownloadItem();
            _status.put(pin.getPinid(), item);
        }
        return item;
    }

    /**
     * Returns null both for unknown pins and for pins whose download has not been saved.
     */
    public String getFilePath(Pin pin) {
        DownloadItem status = _status.get(pin.getPinid());
        if (status != null) {
            return status.fileName;
        }
        return null;
    }

    /**
     * Returns a boxed value so that null, meaning no status entry, is distinct from a recorded 0.
     */
    public Float getProgress(final Pin pin) {
        DownloadItem status = _status.get(pin.getPinid());
        if (status != null) {
            return status.percent;
        }
        return null;
    }

    /**
     * Returns the live synchronized list, not a copy; callers that iterate it must hold its lock,
     * as with any Collections.synchronizedList.
     */
    public List<Pin> getAllPins() {
        return _pins;
    }

    public boolean isDownloading(Pin pin) {
        return _downloadTasks.get(pin.getPictureUrl()) != null;
    }

    public boolean isDownloaded(Pin pin) {
        return getFilePath(pin) != null;
    }

    public void onDestroy() {
        // Tasks are detached before the final save, which runs on the calling thread.
        cancelAll();

        persistList();
    }

    private void cancelAll() {
        Collection<BitmapTransaction> runningTasks = _downloadTasks.values();
        if (runningTasks != null) {
            Iterator<BitmapTransaction> iter = runningTasks.iterator();
            while (iter.hasNext()) {
                try {
                    // A failing detach is printed and the loop moves on to the remaining tasks.
                    iter.next().detach();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Clearing makes isDownloading false for every pin.
        _downloadTasks.clear();
    }

    private void asyncPersistList() {
        // Runs on the io loop 100 ms later rather than on the calling thread.
        _ioLoop.schedule(new Runnable() {
            @Override
            public void run() {

                persistList();
            }
        }, 100);
    }

    private void initListFromPersist() {
        String downRecFile = FilePathHelper.getDownRecFile(_context);
        // A null record path means storage is unavailable, and nothing is loaded.
        if (downRecFile == null) {
            LOG.warn("initListFromPersist---cancel : storage unable");
            return;
        }

        LOG.info("initListFromPersist---start, file:" + downRecFile);

        String recListStr = FileUtil.readFile(downRecFile);
        // A missing or empty record file leaves the list and status untouched.
        if (recListStr != null && recListStr.length() > 0) {
            List<DownloadPersist> dPersist = JSON.parseArray(recListStr, DownloadPersist.class);
            unBoxDownloadList(dPersist);
        }

        LOG.info("initListFromPersist, end");
    }

    private void unBoxDownloadList(List<DownloadPersist> dPersists) {
        if (dPersists == null || dPersists.size() == 0) {
            // nothing to do
            return;
        }
        for (DownloadPersist dPersist : dPersists) {
            Pin pin = dPersist.pinInfo;
            add(pin);
            // An entry saved without a status puts a null status here, so getFilePath returns null
            // and the pin counts as not downloaded.
            _status.put(pin.getPinid(), dPersist.status);
        }
    }

    /**
     * Synchronized on this instance, so saves from the io loop, delete and onDestroy never write
     * the record file at the same time.
     */
    private synchronized void persistList() {
        String downRecFile = FilePathHelper.getDownRecFile(_context);
        if (downRecFile == null) {
            LOG.warn("persistList---cancel : storage unable");
            return;
        }

        LOG.info("persistList---start, file:" + downRecFile);
        List<DownloadPersist> dPersists = boxDownloadList();
        // An empty list deletes the record file instead of writing an empty JSON array.
        if (dPersists == null) {
            FileUtil.deleteFile(downRecFile);
        } else {
            FileUtil.writeFile(downRecFile, JSON.toJSONString(dPersists), false);
        }
        LOG.info("persistList, end");
    }

    private List<DownloadPersist> boxDownloadList() {

        List<DownloadPersist> dPersist = null;
        // Returning null for an empty list is what makes persistList delete the file.
        if (_pins.size() == 0) {
            // nothing to do
        } else {
            // The snapshot is taken under the list lock; pins never started are saved with a null
            // status.
            synchronized (_pins) {
                dPersist = new ArrayList<>(_pins.size());
                for (Pin pin : _pins) {
                    DownloadPersist persist = new DownloadPersist(pin, _status.get(pin.getPinid()));
                    dPersist.add(persist);
                }
            }
        }
        return dPersist;
    }
}
