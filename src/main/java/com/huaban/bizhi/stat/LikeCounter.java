/*
 * Keeps like counts per pin id, loaded from a record file on the IO loop at construction and
 * written back by onDestroy. like stores the caller's value and sends a like request. The server's
 * reply overwrites that value and is the only path that notifies the listener. The map is
 * synchronized because loading and updates run on different loops.
 */
package com.huaban.bizhi.stat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.LikeRequest;
import com.huaban.bizhi.api.bean.LikeResponse;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.PriorityHelper;
import com.huaban.bizhi.helper.ShelfLifeHelper;
import com.huaban.bizhi.util.FileUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.brasatra.idiom.ExectionLoop;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LikeCounter extends AbsCounter {
	
	public LikeCounter(RoseApplication ctx, BusinessServerAgent businessAgent, ExectionLoop uiLoop, ExectionLoop ioLoop) {
		super(ctx, businessAgent, uiLoop);
		// Loading is queued rather than done here, so get may return null for persisted ids until
		// the IO loop runs it.
		ioLoop.submit(new Runnable() {
			@Override
			public void run() {
				initFromPersist();
			}
		});
	}
	
	public void like(String pinid, int newValue){
		put(pinid, newValue);
		upload(pinid);
	}
	
	public Integer get(String id){
		return _likes.get(id);
	}
	
	/**
	 * Sets a count without notifying or uploading.
	 */
	public void put(String id, int count){
		this._likes.put(id, count);
	}
	
	private void upload(String pinid){
		BusinessServerAgent.SignalTransaction signal = this._businessAgent.createSignalTransaction();
		signal.start(buildRequest(pinid), null, LikeResponse.class, new BusinessServerAgent.SignalReactor<Object,LikeResponse>(){

			@Override
			public void onResponseReceived(Object ctx, LikeResponse response) throws Exception {
				if(response != null){
					handleResponse(response);
				}
			}

			@Override
			public void onTransactionFailure(Object ctx, int failureReason) throws Exception {
				// Failures are only logged, and the value set by like stays.
				LOG.warn("onTransactionFailure:{}", failureReason);
			}
			
		}, new TransactionPolicy().timeoutFromActived(Constants.TIMEOUT_SHORT).priority(PriorityHelper.STAT));
	}
	
	private LikeRequest buildRequest(String pinid){
		return new LikeRequest().setPinid(pinid).setSession(this._context.getObj("session"));
	}
	
	private void handleResponse(LikeResponse response){
		if(LOG.isDebugEnabled()){
			LOG.debug("handleResponse:{}", response);
		}
		
		put(response.getPinid(), response.getNewCount());
		
		notifyListener(response.getPinid(), response.getNewCount());
	}

	public void onDestroy() {
		persistList();
	}

	private void persistList() {
		// An empty map writes nothing, so any older record file is left as it is.
		if ( _likes.isEmpty() )
			return;

		final String fRec = FilePathHelper.getLikeRecFile(_context);
		// A null path means no storage location is available, so nothing is written.
		if (fRec == null) {
			LOG.warn("persistList---cancel : storage unable");
			return;
		}

		LOG.info("persistList---start, file:" + fRec);

		// The whole map is written as one JSON object of id to count.
		String record = JSON.toJSONString(this._likes);
		FileUtil.writeFile(fRec, record, false);
		
		LOG.info("persistList, end");
	}
	
	private void initFromPersist(){
		String fileName = FilePathHelper.getLikeRecFile(_context);
		if(!checkFile(fileName)){
			return;
		}
		if(LOG.isInfoEnabled()){
			LOG.info("initFromPersist---start");
		}
		String record = FileUtil.readFile(fileName);
		// An empty or null record adds nothing.
		if (record != null && record.length() > 0){
			// putAll replaces any value already set for the same id before loading finished.
			this._likes.putAll(JSON.parseObject(record, new TypeReference<Map<String, Integer>>() {}));
		}
		if(LOG.isInfoEnabled()){
			LOG.info("initListFromPersist---end,size:{}", Integer.valueOf(_likes.size()));
		}
	}
	
	/**
	 * Loading needs a non-null path, an existing file and a modification time that passes the LIKE
	 * shelf-life check.
	 */
	private boolean checkFile(String fileName){
		if (fileName == null){
			LOG.warn("initFromPersist---cancel : storage unable");
			return false;
		}
		File file = new File(fileName);
		if(file == null || !file.exists()){
			if(LOG.isInfoEnabled()){
				LOG.info("initFromPersist---cancel : file not exist");
			}
			return false;
		}
		if(!isValid(file.lastModified())){
			if(LOG.isInfoEnabled()){
				LOG.info("initFromPersist---cancel: file out of date");
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Files failing ShelfLifeHelper's check with LIKE are ignored.
	 */
	private boolean isValid(long fileTime){
		return ShelfLifeHelper.isValid(ShelfLifeHelper.LIKE, fileTime);
	}

	// loaded on the IO loop while the UI changes it
	private final Map<String, Integer> _likes = Collections.synchronizedMap(new HashMap<String, Integer>());
	
	private static final Logger LOG = LoggerFactory.getLogger(LikeCounter.class.getCanonicalName());
}
