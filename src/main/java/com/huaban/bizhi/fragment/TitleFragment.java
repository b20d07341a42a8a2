/*
 * Base for screens with a title bar: it inflates a layout holding a left button, a right button
 * and a title, and subclasses add their content to that root with showRealView or take views out
 * with removeView. The title text comes from the ext_title argument, is saved and re-read across
 * state restore, and falls back to the _titleId resource when absent. The left button finishes the
 * activity unless onBackClicked is overridden, and the right button stays hidden until a subclass
 * calls listenRightBtn.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huaban.wallpaper.R;

abstract class TitleFragment extends AbsFragment
{
    /**
     * String resource for the title, used only when no ext_title string is set and the id is
     * positive; subclasses assign it.
     */
    protected int _titleId;
    private String _title;

    private LinearLayout _mainView;
    private ImageView _btnLeft;
    protected ImageView _btnRight;

    private TextView _txtTitle;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        readTitleFromBundle(getArguments());
    }

    private void readTitleFromBundle(Bundle bundle)
    {
        if (bundle != null)
            _title = bundle.getString("ext_title");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("ext_title", _title);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        // Re-reads the saved title; with a null bundle the current value is kept.
        readTitleFromBundle(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so the root's own layout attributes are not turned into layout
        // params.
        _mainView = (LinearLayout) inflater.inflate(R.layout.fragment_title, null);
        findTitleView();
        return _mainView;
    }

    private void findTitleView()
    {
        _btnLeft = (ImageView) _mainView.findViewById(R.id.common_left);
        _btnRight = (ImageView) _mainView.findViewById(R.id.common_right);
        _txtTitle = (TextView) _mainView.findViewById(R.id.common_title);
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        _btnLeft.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onBackClicked();
            }
        });

        // Hidden on every view creation; a subclass must call listenRightBtn after
        // super.onViewCreated, or the button is hidden again.
        _btnRight.setVisibility(View.INVISIBLE);
        if (_title != null) {
            _txtTitle.setText(_title);
        }
        else if (_titleId > 0) {
            _txtTitle.setText(_titleId);
        }
    }

    protected void onBackClicked()
    {
        getActivity().finish();
    }

    protected void removeView(View view)
    {
        _mainView.removeView(view);
    }

    protected void showRealView(View view)
    {
        // Stretches the content to fill the root in both directions before adding it.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _mainView.addView(view);
    }

    protected void listenRightBtn(View.OnClickListener onClickListener)
    {
        _btnRight.setVisibility(View.VISIBLE);
        _btnRight.setOnClickListener(onClickListener);
    }
}
