/*
 * Builds a LauncherScreen model of the launcher's layout. getScreenInfo calls getLauncherItems,
 * which queries the authorities from getAllAuth in order and keeps the first that returns rows;
 * parseLauncherSet then sorts those rows into pages. When no authority yields rows,
 * parseInstalledApps lays the installed apps out on a fixed grid instead. All methods are static
 * and share only the constant strings.
 */
package com.huaban.bizhi.util.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.huaban.bizhi.util.InstalledApp;
import com.huaban.bizhi.util.PackageUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getScreenInfo returns the page information of each screen of the Launcher.
 * <p>
 * The authority of the launcher's ContentProvider is discovered from the
 * installed packages, with the default launcher authorities tried last.
 */
public class LauncherUtil {
	private static final Logger LOG = LoggerFactory.getLogger(LauncherUtil.class.getSimpleName());
	private static final String READ_PERMISSION = "com.android.launcher.permission.READ_SETTINGS";
	private static final String WRITE_PERMISSION = "com.android.launcher.permission.WRITE_SETTINGS";
	private static final String AUTHORITY2 = "com.android.launcher2.settings";
	private static final String AUTHORITY = "com.android.launcher.settings";

	/**
	 * Parses the launcher's screens. When the launcher's provider gives no
	 * items, the installed apps are laid out instead.
	 * 
	 * @param context
	 * @return a LauncherScreen instance which holds all screens of launcher.
	 */
	public static LauncherScreen getScreenInfo(Context context) {
		LauncherScreen result = null;
		LauncherSet set = getLauncherItems(context);
		// getFromProvider returns null for every empty or failed query, so a null set means no
		// authority produced rows.
		if (set == null || set.getItems() == null) {
			LOG.warn("got no LauncherItems, parsing InstalledApps");
			List<InstalledApp> apps = PackageUtil.getInstalledApps(context);
			result = parseInstalledApps(apps);
		} else {
			result = parseLauncherSet(set);
		}
		return result;
	}

	private static LauncherScreen parseLauncherSet(LauncherSet set) {
		LauncherScreen screen = new LauncherScreen();
		if (set == null || set.getItems() == null) {
			return screen;
		}
		List<LauncherPage> scrollPages = new ArrayList<LauncherPage>();
		LauncherPage bottomPage = new LauncherPage();
		List<ItemModel> items = set.getItems();
		for (ItemModel item : items) {
			// Items whose container equals -100 go to the scrolling page numbered by item.screen;
			// any other negative container goes to the bottom page, and non-negative containers
			// are skipped.
			if (item.container == -100) {
				// Pads the list with empty pages so the index exists: a first item with screen 2
				// adds pages 0, 1 and 2, and pages that receive no items stay empty.
				while (scrollPages.size() <= item.screen) {
					scrollPages.add(new LauncherPage());
				}
				scrollPages.get(item.screen).addItem(item);
			} else if (item.container < 0) {
				bottomPage.addItem(item);
			}
		}
		screen.setScrollPages(scrollPages);
		screen.setBottomPage(bottomPage);
		return screen;
	}

	private static LauncherScreen parseInstalledApps(List<InstalledApp> apps) {
		LauncherScreen screen = new LauncherScreen();
		if (apps == null || apps.size() == 0) {
			return screen;
		}
		int size = apps.size();
		List<LauncherPage> pages = new ArrayList<LauncherPage>();
		LauncherPage bottomPage = new LauncherPage();
		for (int i = 0; i < size; i++) {
			ItemModel item = new ItemModel();
			item.title = apps.get(i).getAppName();
			item.iconPackage = apps.get(i).getPackageName();
			// The last four apps fill the bottom page and the rest fill 16-slot pages in a 4 by 4
			// grid. With 22 apps, indices 18 to 21 go to the bottom, 0 to 15 fill page 0, and 16
			// and 17 land on page 1 at cellX 0 and 1, cellY 0. Four or fewer apps leave no
			// scrolling pages.
			if (i >= size - 4) {
				bottomPage.addItem(item);
				continue;
			}
			while (pages.size() <= i / 16) {
				pages.add(new LauncherPage());
			}
			item.cellX = i % 4;
			item.cellY = i / 4 % 4;
			pages.get(i / 16).addItem(item);
		}
		screen.setScrollPages(pages);
		screen.setBottomPage(bottomPage);
		return screen;
	}

	private static LauncherSet getLauncherItems(Context context) {
		List<String> authList = getAllAuth(context);
		LauncherSet items = null;
		// Authorities are tried in list order and the loop stops at the first one returning rows,
		// so later ones are never queried.
		for (String auth : authList) {
			items = getFromProvider(context, auth);
			if (items != null)
				break;
		}
		return items;
	}

	/**
	 * Retrieve the exporting ContentProvider's authority for launcher.
	 * 
	 * @param context
	 * @return return a list of launcher's provider's authority string.
	 */
	private static List<String> getAllAuth(Context context) {
		List<String> authList = getAuthorityFromPermission(context);
		// The fixed authorities go after the discovered ones, so they are tried last; if one was
		// also discovered, it may be queried a second time.
		authList.add(AUTHORITY2);
		authList.add(AUTHORITY);
		return authList;
	}

	private static List<String> getAuthorityFromPermission(Context context) {
		List<String> authList = new ArrayList<String>();
		PackageManager pkgManager = context.getPackageManager();
		List<PackageInfo> packList = pkgManager.getInstalledPackages(PackageManager.GET_PROVIDERS);
		if (packList == null)
			return authList;
		for (PackageInfo pack : packList) {
			if (pack.providers == null) {
				continue;
			}
			for (ProviderInfo provider : pack.providers) {
				if (READ_PERMISSION.equals(provider.readPermission)
						|| WRITE_PERMISSION.equals(provider.writePermission)) {
					authList.add(provider.authority);
					LOG.info("got auth:" + provider.authority + ",pkg:" + pack.packageName);
				}
			}
		}
		return authList;
	}

	private static LauncherSet getFromProvider(Context context, String auth) {
		LauncherSet result = null;
		if (auth == null || auth.length() == 0) {
			return result;
		}
		LOG.info("calling query by authority:" + auth);
		Uri CONTENT_URI = Uri.parse("content://" + auth + "/favorites?notify=false");
		String[] columns = ItemModel.getColumns();
		Cursor cursor = null;
		try {
			// Any exception from the query is printed and leaves cursor null, which the check
			// below treats like an empty result.
			cursor = context.getContentResolver().query(CONTENT_URI, columns, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty cursor is closed and null is returned; otherwise every row is copied into a new
		// LauncherSet before the cursor is closed.
		if (cursor == null || !cursor.moveToFirst()) {
			LOG.warn("result of query:'" + auth + "' is nothing!");
			if (cursor != null) {
				cursor.close();
			}
		} else {
			result = new LauncherSet();
			result.copyAllFrom(cursor);
			cursor.close();
		}
		return result;
	}
}
