/*
 * Shows the about screen: a title that closes the host activity when tapped, the app version read
 * from the shared RoseInfo object, and, when Constants.enableClearCache is set, a clear-cache
 * entry that deletes the cache and repository temp directories. onCreate must run before
 * onCreateView because the version text reads _roseInfo.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.RoseInfo;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.wallpaper.R;

public class AboutFragment extends AbsFragment implements View.OnClickListener {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this._roseInfo = ((RoseApplication)getActivity().getApplication()).getObj(RoseInfo.class);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.about, null);
        ((TextView)view.findViewById(R.id.common_title)).setText(R.string.about);
        ((TextView)view.findViewById(R.id.cur_version)).setText(this.getString(R.string.version) + this._roseInfo.getVersionName());
        view.findViewById(R.id.common_title).setOnClickListener(this);

        // With the flag off, the entry is hidden and gets no listener, so onClick never sees its
        // id.
        if (Constants.enableClearCache) {
            view.findViewById(R.id.clear_cache).setOnClickListener(this);
        }
        else {
            view.findViewById(R.id.clear_cache).setVisibility(View.GONE);
        }
        view.findViewById(R.id.btn_more).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.common_title:
            getActivity().finish();
            break;
        case R.id.clear_cache:
            // Both deletions run inline on the click, between the start and done toasts, and no
            // result of deleteFile is checked before the done toast.
            ToastUtil.show("正在清除缓存文件...");
            FileUtil.deleteFile(FilePathHelper.genCacheDir(this.getActivity()));
            FileUtil.deleteFile(FilePathHelper.genRepoTempDir(this.getActivity()));
            ToastUtil.show("缓存清除完毕。");
            break;
        }
    }

    private RoseInfo _roseInfo;

}
