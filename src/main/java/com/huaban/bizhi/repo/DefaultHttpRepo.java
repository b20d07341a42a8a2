/*
 * Keeps HTTP response bodies on disk, each as a blob file plus a JSON meta file holding the URI,
 * blob path and response headers, and indexes them in memory by URI. The constructor makes both
 * directories, then rebuilds the index by reading every meta file, so entries survive restarts.
 * put writes both files before indexing, get reads the blob back through the bytes pool, and
 * remove deletes both files and the index entry. Headers pass through the given HttpJsonable in
 * both directions, so the same implementation has to read what it wrote.
 */
package com.huaban.bizhi.repo;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.RuntimeHelper;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.StringUtil;

import io.netty.handler.codec.http.HttpResponse;

import java.io.File;
import java.net.URI;

import org.brasatra.idiom.block.Blob;
import org.brasatra.idiom.block.BlockUtils;
import org.brasatra.idiom.pool.BytesPool;
import org.brasatra.rosa.api.HttpBodyPart;
import org.brasatra.rosa.api.HttpBodyPartRepo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHttpRepo implements HttpBodyPartRepo {

	private static final String KEY_URI = "uri";
	private static final String KEY_BLOBPATH = "blobpath";
	private static final String KEY_RESPONSE = "response";
	private RoseApplication _context;
	private BytesPool _pool;
	private String _blobDir;
	private String _metaDir;
	private HttpJsonable _httpJsonable;
	
	/**
	 * In-memory index from URI to meta. get, put and remove consult only this, so a URI missing
	 * here is treated as absent even if its files exist.
	 */
	private final LruCache<URI, HttpBodyMeta> _bodyMetas = new LruCache<URI, HttpBodyMeta>(
			RuntimeHelper.getMaxMem() / 8);
	
	/**
	 * Throws NullPointerException for a null httpJsonable, and ctx must be a RoseApplication or
	 * the cast fails. Either directory is null when it cannot be made, which stops new puts and
	 * index loading.
	 */
	public DefaultHttpRepo(BytesPool pool, Context ctx, HttpJsonable httpJsonable) throws NullPointerException {
		this._context = (RoseApplication) ctx;
		if (httpJsonable == null) {
			throw new NullPointerException("param HttpJsonable can't be null.");
		}
		
		this._pool = pool;
		this._httpJsonable = httpJsonable;
		this._blobDir = checkOrMakeDirs(FilePathHelper.genRepoBlobDir(_context));
		this._metaDir = checkOrMakeDirs(FilePathHelper.genRepoMetaDir(_context));
		
		// A meta file that fails to parse ends the loading loop. The exception is only printed, so
		// the repo still works with the entries read before it.
		try {
			initMetas();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void put(URI uri, HttpBodyPart bodyPart) throws Exception {
		HttpBodyMeta meta = this._bodyMetas.get(uri);
		
		if ( LOG.isDebugEnabled() ) {
			LOG.debug( "calling put: meta is {}, uri={}", meta!=null?"NOT null":"null", uri.toString() );
		}
		
		// A known URI reuses its existing file paths, overwriting both files and replacing the
		// cached response.
		if (meta != null) {
			meta._response = bodyPart.httpResponse();
			saveBlob(meta._blobPath, bodyPart.blob());
			saveMeta(meta._metaPath, uri, bodyPart.httpResponse(), meta._blobPath );
		}
		else if ( null != _blobDir && null != _metaDir) {
			// Blob and meta share one file name derived from the URI and differ only by directory.
			final String blobPath = this._blobDir + genBlobFilePath(uri);
			final String metaPath = this._metaDir + genMetaFilePath(uri);
			
			saveBlob(blobPath, bodyPart.blob());
			saveMeta(metaPath, uri, bodyPart.httpResponse(), blobPath);
			// Indexed last, after both files are written.
			this._bodyMetas.put(uri, new HttpBodyMeta(bodyPart.httpResponse(), blobPath, metaPath));
		}
	}

	@Override
	public HttpBodyPart get(URI uri) throws Exception {
		HttpBodyMeta meta = this._bodyMetas.get(uri);
		
		LOG.debug(new StringBuilder("calling get...meta is null?") .append(meta == null).toString() );
		
		// Returns null when the URI is not indexed or readBlob yields no blob.
		if (meta != null) {
			Blob blob = readBlob(meta._blobPath);
			if (blob != null) {
				try {
					return new HttpBodyPart(meta._response, blob);
				} finally {
					blob.release();
				}
			}
		}

		return null;
	}

	@Override
	public void remove(URI uri) throws Exception {
		HttpBodyMeta meta = this._bodyMetas.get(uri);
		
		LOG.debug(new StringBuilder("calling remove...meta is null?") .append(meta == null).toString() );
		
		// Unknown URIs are ignored.
		if (meta != null){
			FileUtil.deleteFile(meta._blobPath);
			FileUtil.deleteFile(meta._metaPath);
			
			this._bodyMetas.remove(uri);
		}
	}

	private String genMetaFilePath(URI uri) {
		return StringUtil.getFileNameFromUrl(uri.toString());
	}

	private String genBlobFilePath(URI uri) {
		return StringUtil.getFileNameFromUrl(uri.toString());
	}

	private boolean saveBlob(String fileName, Blob blob) {
		return FileUtil.writeFile(fileName, blob.genInputStream());
	}
	
	private Blob readBlob(String blobPath) {
		return BlockUtils.file2Blob(new File(blobPath), _pool);
	}
	
	private void saveMeta(String metaPath, URI uri, HttpResponse response, String blobPath) {
		JSONObject jsonMeta = new JSONObject();
		jsonMeta.put(KEY_URI, uri);
		jsonMeta.put(KEY_BLOBPATH, blobPath);
		jsonMeta.put(KEY_RESPONSE, _httpJsonable.getJsonOf(response));
		
		LOG.debug( "meta json:" + jsonMeta.toJSONString() );
		
		FileUtil.writeFile(metaPath, jsonMeta.toJSONString(), false);
	}
	
	/**
	 * Non-files and missing paths are skipped. The entry's meta path is this file's own absolute
	 * path, not a value read from the JSON.
	 */
	private void readMeta(File file) throws JSONException {
		if (file != null && file.exists() && file.isFile()) {
			JSONObject jsonMeta = JSONObject.parseObject( FileUtil.readFile(file) );
			
			LOG.debug("read meta, file:" + file.getAbsolutePath() + "\r\njson:" + jsonMeta.toJSONString() );
			
			_bodyMetas.put( 
					FormatUtil.parseUri(jsonMeta.getString(KEY_URI)), 
					new HttpBodyMeta(_httpJsonable.parseFromJson(jsonMeta.getJSONObject(KEY_RESPONSE)), jsonMeta.getString(KEY_BLOBPATH), file.getAbsolutePath()) );
		}
	}
	
	private void initMetas() {
		if (_metaDir == null)
			return;

		File fMetas = new File(this._metaDir);
		if (fMetas == null || !fMetas.exists() || !fMetas.isDirectory())
			return;

		File[] records = fMetas.listFiles();
		if (records == null || records.length <= 0)
			return;

		for (int i = 0; i < records.length; i++) {
			readMeta(records[i]);
		}
	}

	/**
	 * Returns the path when it already is a directory or mkdirs creates it. Returns null for a
	 * null path, for a plain file in the way, or when mkdirs fails.
	 */
	private String checkOrMakeDirs(String path) {
		String ret = null;
		if (path != null) {
			File file = new File(path);
			if ((file.exists() && file.isDirectory())
					|| file.mkdirs()) {
				ret = path;
			}
		}
		return ret;
	}
	
	/**
	 * Per-URI record holding the response rebuilt from stored headers, plus the blob and meta file
	 * paths used by get and remove.
	 */
	private class HttpBodyMeta {
		public HttpBodyMeta(HttpResponse resp, String blobPath, String metaPath) {
			this._response = resp;
			this._blobPath = blobPath;
			this._metaPath = metaPath;
		}
		
		HttpResponse _response;
		String			_blobPath;
		String			_metaPath;
	}
	
	private static final Logger LOG = LoggerFactory.getLogger(DefaultHttpRepo.class.getCanonicalName());
}
