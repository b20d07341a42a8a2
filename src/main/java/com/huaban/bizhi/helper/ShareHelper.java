package com.huaban.bizhi.helper;

import android.app.Activity;
import android.content.Intent;

import com.huaban.bizhi.BizNames;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.wallpaper.R;

/**
 * Sends the system share intent: a pin's picture with the share URL from the session, or, for a
 * null pin, the app's share URL alone.
 */
public class ShareHelper {

    public static void share(final Activity act, final Pin pin) {
        final String shareUrl = ((RoseApplication) act.getApplication()).getObj(BizNames.SHARE_URL);
        String text = act.getString(R.string.share_more, null != shareUrl ? shareUrl : "");
        if (null != pin) {
            final String desc = null != pin.getDescription() ? pin.getDescription() : "";
            text = act.getString(R.string.share_text, desc, pin.getPictureUrl()) + "\n" + text;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        act.startActivity(Intent.createChooser(intent, act.getString(R.string.share)));
    }
}
