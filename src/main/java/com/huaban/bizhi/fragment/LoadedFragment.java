/*
 * Base for title-bar pages that first show a loading layout and swap their content in later. Once
 * the view is created, the right button opens the local page and the loading layout is shown with
 * the loader from genLoader. Subclasses override genLoader, call tipError on failure, and pass
 * their content to showRealView, which removes the loading layout first.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.widget.LoadingView;
import com.huaban.wallpaper.R;

public class LoadedFragment extends TitleFragment {
  
  private View _loadingLayout;
  private LoadingView _loadingTip;
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initRightBtn();
    
    _loadingLayout = View.inflate(getActivity(), R.layout.page_loading, null);
    _loadingTip = (LoadingView)_loadingLayout.findViewById(R.id.tip_loading);
    // The default genLoader returns null; subclasses supply a loader by overriding it.
    _loadingTip.setLoader(genLoader());
    super.showRealView(_loadingLayout);
  }
  
  private void initRightBtn() {
    super.listenRightBtn(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        FragmentHelper.startFragment(getActivity(),
            LocalNewFragment.class.getCanonicalName());
      }
    });
    _btnRight.setImageResource(R.drawable.imgbtn_local);
  }
  
  protected void tipError() {
    // The error status is set only while the loading tip is still visible.
    if ( _loadingTip.getVisibility() == View.VISIBLE ) {
      _loadingTip.changeStatus(LoadingView.LOAD_ERR);
    }
  }
  
  protected LoadingView.OnLoadListener genLoader() {
    return null;
  }
  
  @Override
  protected void showRealView(View view) {
    // The loading layout is removed before the real view is added, so the two are never shown
    // together.
    super.removeView(_loadingLayout);
    super.showRealView(view);
  }
  
  protected static boolean isAdapterEmpty(ListAdapter adapter) {
    // A null adapter and a zero-count adapter are both treated as empty.
    return adapter == null || adapter.getCount() == 0;
  }

}
