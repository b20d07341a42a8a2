/*
 * Every answer comes from one parsed catalogue plus in-memory like, download and promotion-click
 * counts, which start from the catalogue's numbers and are lost with the object.
 */
package com.huaban.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the business server's data: the catalogue shipped in stubserver/catalogue.json
 * (topics, categories, pins, series, navigation entries, hot words, promotions, the update and
 * splash entries) and the counts that requests change. Every answer is computed from it and from
 * the request's parameters; URLs in answers are absolute, under the server's base URL.
 */
class Catalogue {

	private static final int PAGE_SIZE = 50;

	private final String _base;
	private final JSONObject _data;
	/** Newest pin first. */
	private final List<JSONObject> _pins = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> _pinById = new HashMap<String, JSONObject>();
	private final Map<String, Integer> _likes = new HashMap<String, Integer>();
	private final Map<String, Integer> _downs = new HashMap<String, Integer>();
	private final Map<String, Integer> _promotionClicks = new HashMap<String, Integer>();
	private final Map<String, byte[]> _files = new HashMap<String, byte[]>();

	Catalogue(final String base) throws IOException {
		this._base = base;
		final byte[] text = resource("catalogue.json");
		if (text == null) {
			throw new IOException("stubserver/catalogue.json not on the class path");
		}
		this._data = JSON.parseObject(new String(text, StandardCharsets.UTF_8));
		for (Object o : this._data.getJSONArray("pins")) {
			final JSONObject pin = (JSONObject) o;
			this._pins.add(pin);
			this._pinById.put(pin.getString("id"), pin);
			this._likes.put(pin.getString("id"), pin.getIntValue("likes"));
			this._downs.put(pin.getString("id"), pin.getIntValue("downs"));
		}
		Collections.sort(this._pins, new Comparator<JSONObject>() {
			@Override
			public int compare(final JSONObject a, final JSONObject b) {
				return Long.compare(b.getLongValue("id"), a.getLongValue("id"));
			}
		});
	}

	/**
	 * The answer for the request path under the base URL, or null when the path or the request
	 * names nothing known.
	 */
	JSONObject answer(final String path, final JSONObject req) {
		if ("rose/session".equals(path)) {
			return session();
		} else if ("rose/section".equals(path)) {
			return section(req);
		} else if ("rose/search".equals(path)) {
			return search(req);
		} else if ("rose/hotword".equals(path)) {
			return new JSONObject().fluentPut("hotWords", this._data.getJSONArray("hotWords"));
		} else if ("rose/like".equals(path)) {
			return count(this._likes, req.getString("pinid"));
		} else if ("rose/download".equals(path)) {
			return count(this._downs, req.getString("pinid"));
		} else if ("rose/logo".equals(path)) {
			return logo(req);
		} else if ("rose/promotion/log".equals(path)) {
			return promotionLog(req);
		} else if ("promotion/list".equals(path)) {
			return promotions();
		} else if ("update/self".equals(path)) {
			return update(req);
		} else if ("rose/log/clientLog".equals(path)) {
			return clientLog(req);
		}
		return null;
	}

	private JSONObject session() {
		final JSONObject flags = this._data.getJSONObject("session");
		// Each call hands out a fresh random session id; nothing keeps it, and no later request is
		// checked against it.
		return new JSONObject()
				.fluentPut("session", UUID.randomUUID().toString())
				.fluentPut("shareUrl", this._base + "files/" + this._data.getString("shareFile"))
				.fluentPut("canSearch", flags.getBooleanValue("canSearch"))
				.fluentPut("forceLive", flags.getBooleanValue("forceLive"));
	}

	private JSONObject section(final JSONObject req) {
		final String tag = req.getString("tag");
		final String categoryId = req.getString("categoryId");
		final String topicId = req.getString("topicId");
		final int limit = req.getIntValue("limit") > 0 ? req.getIntValue("limit") : PAGE_SIZE;
		if ("series".equals(tag)) {
			return series(req.getString("max"), limit);
		} else if ("navigate".equals(tag)) {
			return new JSONObject().fluentPut("navis", navis(limit));
		} else if ("topic".equals(tag) && topicId == null) {
			return new JSONObject().fluentPut("topics", topics(limit));
		} else if ("category".equals(tag) && categoryId == null) {
			return new JSONObject().fluentPut("categorys", categories(limit));
		}
		// A category or topic id narrows the pins when the tag asks for it or when it names a
		// known one; a detail screen sends its one list id as both.
		final String category = categoryId != null
				&& ("category".equals(tag) || indexOf("categories", "categoryId", categoryId) >= 0) ? categoryId : null;
		final String topic = topicId != null
				&& ("topic".equals(tag) || indexOf("topics", "topicId", topicId) >= 0) ? topicId : null;
		final List<JSONObject> matching = new ArrayList<JSONObject>();
		for (JSONObject pin : this._pins) {
			if (("category".equals(tag) || "topic".equals(tag) || pin.getJSONArray("tags").contains(tag))
					&& (category == null || category.equals(pin.getString("category")))
					&& (topic == null || pin.getJSONArray("topics").contains(topic))) {
				matching.add(pin);
			}
		}
		final List<JSONObject> page = page(matching, req.getString("since"), req.getString("max"), limit);
		final JSONObject resp = new JSONObject().fluentPut("pins", expandPins(page));
		if (category != null) {
			// Where this category has no pins left in a direction, the next page in that
			// direction comes from the neighbouring category.
			final long oldest = page.isEmpty() ? bound(req, true) : page.get(page.size() - 1).getLongValue("id");
			final long newest = page.isEmpty() ? bound(req, false) : page.get(0).getLongValue("id");
			boolean older = false;
			boolean newer = false;
			for (JSONObject pin : matching) {
				older |= pin.getLongValue("id") < oldest;
				newer |= pin.getLongValue("id") > newest;
			}
			final int index = indexOf("categories", "categoryId", category);
			resp.put("cateIdForMax", older ? category : categoryIdAt(index < 0 ? -1 : index + 1));
			resp.put("cateIdForSince", newer ? category : categoryIdAt(index - 1));
		}
		return resp;
	}

	/**
	 * For an empty page: the id below which pins count as older (oldest = true), or above which
	 * they count as newer.
	 */
	private static long bound(final JSONObject req, final boolean oldest) {
		final String since = req.getString("since");
		final String max = req.getString("max");
		if (oldest) {
			return since != null ? Long.parseLong(since) + 1 : max != null ? Long.parseLong(max) : Long.MAX_VALUE;
		}
		return max != null ? Long.parseLong(max) - 1 : since != null ? Long.parseLong(since) : Long.MIN_VALUE;
	}

	/**
	 * since keeps ids above it, max ids below it. Of pins newer than since, the page holds the
	 * ones next to the cursor, so paging upward leaves no gap. Newest first.
	 */
	private static List<JSONObject> page(final List<JSONObject> pins, final String since, final String max,
			final int limit) {
		final List<JSONObject> kept = new ArrayList<JSONObject>();
		for (JSONObject pin : pins) {
			final long id = pin.getLongValue("id");
			if ((since == null || id > Long.parseLong(since)) && (max == null || id < Long.parseLong(max))) {
				kept.add(pin);
			}
		}
		// With ids 9 down to 1 kept and limit 3, only since set gives 3,2,1, the pins just above
		// the cursor; any other mix gives 9,8,7.
		if (kept.size() <= limit) {
			return kept;
		}
		return since != null && max == null ? kept.subList(kept.size() - limit, kept.size()) : kept.subList(0, limit);
	}

	private JSONObject series(final String max, final int limit) {
		final JSONArray series = new JSONArray();
		for (Object o : this._data.getJSONArray("series")) {
			final JSONObject entry = (JSONObject) o;
			if (series.size() < limit && (max == null || entry.getLongValue("seriId") < Long.parseLong(max))) {
				final List<JSONObject> pins = new ArrayList<JSONObject>();
				for (Object id : entry.getJSONArray("pins")) {
					pins.add(this._pinById.get(id));
				}
				series.add(new JSONObject()
						.fluentPut("seriId", entry.getString("seriId"))
						.fluentPut("color", entry.getString("color"))
						.fluentPut("month", entry.getString("month"))
						.fluentPut("date", entry.getString("date"))
						.fluentPut("title", entry.getString("title"))
						.fluentPut("pins", expandPins(pins)));
			}
		}
		// No key at all tells the app there are no more pages.
		return series.isEmpty() ? new JSONObject() : new JSONObject().fluentPut("series", series);
	}

	private JSONArray navis(final int limit) {
		final JSONArray navis = new JSONArray();
		for (Object o : this._data.getJSONArray("navis")) {
			final JSONObject entry = (JSONObject) o;
			if (navis.size() < limit) {
				navis.add(new JSONObject()
						.fluentPut("naviId", entry.getString("naviId"))
						.fluentPut("color", entry.getString("color"))
						.fluentPut("title", entry.getString("title"))
						.fluentPut("thumbUrl", image(entry.getString("image"), "thumb"))
						.fluentPut("type", entry.getString("type"))
						.fluentPut("subListId", entry.getString("subListId")));
			}
		}
		return navis;
	}

	private JSONArray topics(final int limit) {
		final JSONArray topics = new JSONArray();
		for (Object o : this._data.getJSONArray("topics")) {
			final JSONObject entry = (JSONObject) o;
			if (topics.size() < limit) {
				topics.add(new JSONObject()
						.fluentPut("topicId", entry.getString("topicId"))
						.fluentPut("title", entry.getString("title"))
						.fluentPut("thumbUrl", image(entry.getString("image"), "thumb"))
						.fluentPut("date", entry.getString("date"))
						.fluentPut("description", entry.getString("description")));
			}
		}
		return topics;
	}

	private JSONArray categories(final int limit) {
		final JSONArray categories = new JSONArray();
		for (Object o : this._data.getJSONArray("categories")) {
			final JSONObject entry = (JSONObject) o;
			if (categories.size() < limit) {
				categories.add(new JSONObject()
						.fluentPut("categoryId", entry.getString("categoryId"))
						.fluentPut("title", entry.getString("title"))
						.fluentPut("thumbUrl", image(entry.getString("image"), "thumb")));
			}
		}
		return categories;
	}

	private int indexOf(final String list, final String key, final String id) {
		final JSONArray entries = this._data.getJSONArray(list);
		for (int i = 0; i < entries.size(); i++) {
			if (id.equals(entries.getJSONObject(i).getString(key))) {
				return i;
			}
		}
		return -1;
	}

	private String categoryIdAt(final int index) {
		final JSONArray categories = this._data.getJSONArray("categories");
		return index >= 0 && index < categories.size() ? categories.getJSONObject(index).getString("categoryId") : null;
	}

	private JSONObject search(final JSONObject req) {
		final String keyword = req.getString("keyword");
		final int position = Math.max(0, req.getIntValue("position"));
		final int length = req.getIntValue("length") > 0 ? req.getIntValue("length") : PAGE_SIZE;
		final List<JSONObject> found = new ArrayList<JSONObject>();
		// Matching is only a case-insensitive substring of each pin's desc, promotion pins are
		// skipped, and results keep newest-first order.
		if (keyword != null && keyword.trim().length() > 0) {
			final String word = keyword.trim().toLowerCase(Locale.ROOT);
			for (JSONObject pin : this._pins) {
				if (pin.get("promotion") == null
						&& pin.getString("desc").toLowerCase(Locale.ROOT).contains(word)) {
					found.add(pin);
				}
			}
		}
		final List<JSONObject> page = position < found.size()
				? found.subList(position, Math.min(found.size(), position + length))
				: new ArrayList<JSONObject>();
		return new JSONObject().fluentPut("succeed", !page.isEmpty()).fluentPut("pins", expandPins(page));
	}

	private synchronized JSONObject count(final Map<String, Integer> counts, final String pinid) {
		// An unknown or missing pinid gives null, which StubServer answers with 404.
		if (pinid == null || !counts.containsKey(pinid)) {
			return null;
		}
		final int count = counts.get(pinid) + 1;
		counts.put(pinid, count);
		return new JSONObject().fluentPut("pinid", pinid).fluentPut("newCount", count);
	}

	private JSONObject logo(final JSONObject req) {
		final JSONObject logo = this._data.getJSONObject("logo");
		final JSONObject resp = new JSONObject().fluentPut("version", logo.getInteger("version"));
		// The file URL is left out when the app already holds this version.
		if (!logo.getInteger("version").equals(req.getInteger("version"))) {
			resp.put("fileUrl", this._base + "img/" + logo.getString("image") + ".png");
		}
		return resp;
	}

	private synchronized JSONObject promotionLog(final JSONObject req) {
		final String url = req.getString("promotionUrl");
		if (url == null) {
			return null;
		}
		final Integer clicks = this._promotionClicks.get(url);
		this._promotionClicks.put(url, clicks == null ? 1 : clicks + 1);
		return new JSONObject();
	}

	private JSONObject promotions() {
		final JSONArray promotions = new JSONArray();
		for (Object o : this._data.getJSONArray("promotions")) {
			final JSONObject entry = (JSONObject) o;
			promotions.add(new JSONObject()
					.fluentPut("appName", entry.getString("appName"))
					.fluentPut("pictureUrl", image(entry.getString("image"), "thumb"))
					.fluentPut("promotionUrl", this._base + "files/" + entry.getString("file")));
		}
		return new JSONObject().fluentPut("promotions", promotions);
	}

	private JSONObject update(final JSONObject req) {
		final JSONObject update = this._data.getJSONObject("update");
		// Only appVer against versionCode decides, so equal versions give an empty object; other
		// request fields are ignored.
		if (update.getIntValue("appVer") <= req.getIntValue("versionCode")) {
			return new JSONObject();
		}
		final byte[] apk = file("files/" + update.getString("file"));
		return new JSONObject()
				.fluentPut("appVer", update.getInteger("appVer"))
				.fluentPut("appShowVer", update.getString("appShowVer"))
				.fluentPut("apkSize", apk == null ? null : apk.length)
				.fluentPut("newFeatureDesc", update.getString("newFeatureDesc"))
				.fluentPut("downloadUrl", this._base + "files/" + update.getString("file"))
				.fluentPut("remindCount", update.getInteger("remindCount"))
				.fluentPut("checkAfterTimes", update.getInteger("checkAfterTimes"))
				.fluentPut("checkAfterDays", update.getInteger("checkAfterDays"))
				.fluentPut("updateStrategy", update.getInteger("updateStrategy"));
	}

	private static JSONObject clientLog(final JSONObject req) {
		final String logs = req.getString("jsonLogArray");
		// The logs are parsed only to count them and none are kept; anything but a JSON array
		// counts as 0.
		final Object parsed = logs == null ? null : JSON.parse(logs);
		return new JSONObject().fluentPut("loggedCount", parsed instanceof JSONArray ? ((JSONArray) parsed).size() : 0);
	}

	private synchronized JSONArray expandPins(final List<JSONObject> pins) {
		final JSONArray result = new JSONArray();
		for (JSONObject entry : pins) {
			final String id = entry.getString("id");
			final String image = entry.getString("image");
			final int[] thumb = size("img/" + image + "-thumb.png");
			final int[] picture = size("img/" + image + ".png");
			final JSONObject pin = new JSONObject()
					.fluentPut("pinid", id)
					.fluentPut("description", entry.getString("desc"))
					.fluentPut("thumbUrl", image(image, "thumb"))
					.fluentPut("thumbWidth", thumb[0])
					.fluentPut("thumbHeight", thumb[1])
					.fluentPut("pictureUrl", image(image, null))
					.fluentPut("pictureWidth", picture[0])
					.fluentPut("pictureHeight", picture[1])
					.fluentPut("previewUrl", image(image, "preview"))
					.fluentPut("likeCount", this._likes.get(id))
					.fluentPut("downCount", this._downs.get(id));
			final JSONObject promotion = entry.getJSONObject("promotion");
			if (promotion != null) {
				pin.put("promotionUrl", this._base + "files/" + promotion.getString("file"));
				pin.put("promotionDownload", promotion.getBoolean("download"));
				pin.put("showDetail", promotion.getBooleanValue("showDetail"));
			}
			final JSONObject live = entry.getJSONObject("live");
			if (live != null) {
				pin.put("live", new JSONObject()
						.fluentPut("preview", this._base + "files/" + live.getString("preview"))
						.fluentPut("repeat", live.getInteger("repeat")));
			}
			result.add(pin);
		}
		return result;
	}

	private String image(final String name, final String size) {
		return this._base + "img/" + name + (size == null ? "" : "-" + size) + ".png";
	}

	/**
	 * Width and height from the PNG header.
	 */
	private int[] size(final String name) {
		final byte[] png = file(name);
		if (png == null || png.length < 24) {
			return new int[] { 0, 0 };
		}
		return new int[] { readInt(png, 16), readInt(png, 20) };
	}

	private static int readInt(final byte[] b, final int at) {
		return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
	}

	/**
	 * A shipped file under img/ or files/, or null.
	 */
	synchronized byte[] file(final String name) {
		// Only names containing .. are refused; each lookup is cached by name, a missing resource
		// too, so it stays null without another class-path read.
		if (name.contains("..")) {
			return null;
		}
		if (!this._files.containsKey(name)) {
			try {
				this._files.put(name, resource(name));
			} catch (IOException e) {
				return null;
			}
		}
		return this._files.get(name);
	}

	private static byte[] resource(final String name) throws IOException {
		final InputStream in = Catalogue.class.getClassLoader().getResourceAsStream("stubserver/" + name);
		if (in == null) {
			return null;
		}
		try {
			return StubServer.readAll(in);
		} finally {
			in.close();
		}
	}
}
