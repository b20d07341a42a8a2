/*
 * Runs wallpaper search on one screen that shows hot words, a loading image, an empty message or a
 * two-column result list. A typed word, a tapped hot word or the search button calls startSearch,
 * which resets paging and asks SearchLoader for the first page; the loader's listener passes
 * replies to onSearchResult. Scrolling the results calls the adapter's MoreLoader, which sets
 * _isNewSearch to false and asks for the next page. That flag decides between replacing and
 * appending results, and whether a failed page shows the empty message. shiftScreen records the
 * shown state, which onBack reads to either close the activity or return to the hot words.
 */
package com.huaban.bizhi.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.activity.OnBackListener;
import com.huaban.bizhi.adapter.SearchAdapter;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.SearchResponse;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.loader.SearchLoader;
import com.huaban.bizhi.loader.SearchWordLoader;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.widget.AutoWrapLayout;
import com.huaban.wallpaper.R;
import com.huewu.pla.lib.MultiColumnListView;

import java.util.ArrayList;
import java.util.List;

import org.brasatra.idiom.ExectionLoop;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchFragment extends AbsFragment implements View.OnClickListener, OnBackListener {
    
    private static final Logger LOG = LoggerFactory.getLogger(SearchFragment.class);

    private enum ShowContent {
        DEFAULT,
        SEARCHING,
        RESULT_EMPTY,
        RESULT_LIST
    }

    private RoseApplication _context;
    private SearchLoader _searchLoader;
    /**
     * Taken from the application's object store under "ui_loop"; used only to delay showing the
     * keyboard.
     */
    private ExectionLoop _uiLoop;

    private View _view;
    private EditText _input;
    private LinearLayout _hotWordsView;
    private AutoWrapLayout _hotWordsLayout;
    private MultiColumnListView _resultView;
    private ImageView _loadingView;
    private TextView _emptyView;
    private ImageView _btnClear;
    private InputMethodManager imm;
    /**
     * Last state passed to shiftScreen; onBack reads it to decide whether to finish the activity.
     */
    private ShowContent _curScreen;
    private SearchAdapter _resultAdapter;

    /**
     * Word of the current search, reused by each load-more request.
     */
    private String _curWord = null;
    /**
     * True from startSearch until the adapter asks for more, so an empty or failed first page
     * shows the empty message while an empty or failed later page leaves the list as it is.
     */
    private boolean _isNewSearch = true;
    /**
     * Offset of the next page, counting every pin received for the current word, including those
     * dropped for having no thumbnail.
     */
    private int resultCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = (RoseApplication) getActivity().getApplication();
        // The application casts the stored object to the field type, so this key must hold an
        // ExectionLoop.
        _uiLoop  = _context.getObj("ui_loop");
        _searchLoader = new SearchLoader(_context, 
                new SearchLoader.DataListener() {
                    @Override
                    public void onResult(final Object data) {
                        // Anything that is not a SearchResponse, null included, is treated as no
                        // result; only a new search shows the empty message for it.
                        if (null != data && data instanceof SearchResponse) {
                            onSearchResult((SearchResponse)data);
                        }
                        else if (_isNewSearch) {
                            showEmptyResult(0);
                        }
                    }});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.search_page, container, false);
        // Runs before initView, because initTitle and initScreen use the views found here.
        findChildren();
        initView();
        return _view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentHelper.releaseImageViewableBitmaps(_resultView);
    }

    private void findChildren() {
        _input = (EditText) _view.findViewById(R.id.input);
        _btnClear = (ImageView) _view.findViewById(R.id.btn_clear);
        _hotWordsView = (LinearLayout) _view.findViewById(R.id.hotkey_contianer);
        _hotWordsLayout = (AutoWrapLayout) _view.findViewById(R.id.hotkey_layout);
        _resultView = (MultiColumnListView) _view.findViewById(R.id.pla_list);
        _resultView.setColumnNumber(2);        
        // When the view is recreated while a result adapter still exists, the old results are
        // bound to the new list.
        if (null != _resultAdapter) {
            bindViewAndAdapter();
        }
        _loadingView = (ImageView) _view.findViewById(R.id.search_loading);
        _emptyView = (TextView) _view.findViewById(R.id.search_empty);
    }

    /**
     * The pins are filtered only when the reply succeeded, so resultCount grows only for
     * successful pages.
     */
    protected void onSearchResult(SearchResponse resp) {
        // A new search that finds no pin with a thumbnail shows the empty message too.
        final List<Pin> pins = resp.getSucceed() ? filterBlank(resp.getPins()) : null;
        if (resp.getSucceed() && !(_isNewSearch && (null == pins || pins.isEmpty()))) {
            showResult(pins);
        }
        else if (_isNewSearch){
            showEmptyResult(resp.getTarget()); 
        }
    }

    /**
     * Returns null for a null or empty array, otherwise only the pins with a thumbnail URL.
     * Example: a page of 20 pins where 3 lack a thumbnail adds 20 to resultCount and returns 17
     * pins, so the next request starts at offset 20.
     */
    private List<Pin> filterBlank(Pin[] pins) {
        if (null == pins || pins.length == 0) {
            return null;
        }
        
        resultCount += pins.length;
        List<Pin> list = new ArrayList<Pin>();
        for (Pin pin : pins) {
            if (null != pin.getThumbUrl()) {
                list.add(pin);
            }
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("search result, total {}, useful:{}", pins.length, list.size());
        }
        return list;
    }

    /**
     * The target argument is not used; the message is the same for every empty or failed search.
     */
    private void showEmptyResult(Integer target) {
        _emptyView.setText("这个 真没有，换个词试试吧~");
        shiftScreen(ShowContent.RESULT_EMPTY);
        _view.postInvalidate();
    }

    private void showResult(List<Pin> pins) {
        // A new search drops the old adapter, hiding it first, and binds a fresh one, so results
        // of different words never mix. A later page is appended to the current adapter instead.
        if (_isNewSearch) {
            if (null != _resultAdapter) {
                _resultAdapter.setVisible(false);
            }
            _resultAdapter = createAdapter();
            _resultAdapter.addAllPins(pins);
            bindViewAndAdapter();
            shiftScreen(ShowContent.RESULT_LIST);
        }
        else {
            _resultAdapter.addAllPins(pins);
            _resultAdapter.notifyDataSetChanged();
        }
    }

    private void bindViewAndAdapter() {
        _resultAdapter.setHostView(_resultView);
        _resultView.setAdapter(_resultAdapter);
        _resultAdapter.setVisible(true);
    }

    /**
     * Each adapter asks for more with the current word and the running resultCount; the flag is
     * cleared first so the reply is appended rather than replacing the list.
     */
    private SearchAdapter createAdapter() {
        return new SearchAdapter(getActivity())
            .setMoreLoader(new SearchAdapter.MoreLoader(){
                @Override
                public void loadMore() {
                    _isNewSearch = false;
                    _searchLoader.load(_curWord, resultCount);
                }});
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyAdapter();
        // Cancelling the loader keeps a reply that arrives late from reaching the listener of a
        // destroyed fragment.
        _searchLoader.cancel();
        hideKeyBoard();
    }

    /**
     * Hides the adapter before dropping the reference; a later new search creates another one.
     */
    private void destroyAdapter() {
        if (null != _resultAdapter) {
            _resultAdapter.setVisible(false);
            _resultAdapter = null;
        }
    }

    private void initView() {
        initTitle();
        initScreen();
    }

    private void initTitle() {
        ((TextView)_view.findViewById(R.id.common_title)).setText(R.string.search);
        ((ImageView)_view.findViewById(R.id.btn_more)).setImageResource(R.drawable.selector_title_refresh);
        _view.findViewById(R.id.btn_more).setOnClickListener(this);
        _view.findViewById(R.id.common_title).setOnClickListener(this);
        _view.findViewById(R.id.btn_search).setOnClickListener(this);
        _btnClear.setOnClickListener(this);
        // The clear button stays hidden until a search starts, and the text watcher hides it again
        // when the input is emptied.
        _btnClear.setVisibility(View.GONE);
        setInputListener(_input);
    }

    private void initScreen() {
        _input.requestFocus();
        delayShowKeyBoard();
        // Runs last, after the focus request and the scheduled keyboard, so the hot words or the
        // loading image are shown as the screen opens.
        initOrLoadHotWord();
    }

    /**
     * Hot words are fetched only when neither the layout nor the SearchWordLoader cache already
     * holds some.
     */
    private void initOrLoadHotWord() {
        if (!initHotWordLayout()) {
            loadHotWord();
        }
    }

    private void loadHotWord() {
        SearchWordLoader.taskLoadHotWord(_context,
            new SearchWordLoader.DataListener() {
                @Override
                public void onResult(final String[] strings) {
                    buildHotWordLayout(strings);
                }});
    }

    /**
     * Appends one view per word to the wrap layout and then shows the hot-word screen, which also
     * hides the loading image shown while the words were fetched.
     */
    protected void buildHotWordLayout(String[] wordList) {
        for (String word : wordList) {
            _hotWordsLayout.addView(createHotWordView(word));
        }
        shiftScreen(ShowContent.DEFAULT);
    }

    /**
     * Returns true when the layout already has word views, for example after the view is
     * recreated, or when cached words could be built. It returns false only when nothing was
     * cached; the loading image is then shown until the words arrive.
     */
    private boolean initHotWordLayout() {
        boolean result = true;
        if (_hotWordsLayout.getChildCount() <= 0) {
            String[] wordList = SearchWordLoader.getHotWords();
            if (null != wordList && wordList.length != 0) {
                buildHotWordLayout(wordList);
            }
            else {
                shiftScreen(ShowContent.SEARCHING);
                result = false;
            }
        }
        return result;
    }

    private final View.OnClickListener hotWordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Copying the word into the input first is needed, because startSearch reads its
            // keyword from the input.
            _input.setText(((TextView)v).getText().toString());
            startSearch();
        }};

    private TextView createHotWordView(String word) {
        TextView text = (TextView)TextView.inflate(getActivity(), R.layout.hotword_item, null);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, FormatUtil.pixOfDip(36)));
        text.setText(word);
        text.setOnClickListener(hotWordClickListener);
        return text;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Tapping the title works like the back key.
        case R.id.common_title:
            onBack();
            break;
        case R.id.btn_search:
            startSearch();
            break;
        case R.id.btn_clear:
            _btnClear.setVisibility(View.GONE);
            // Emptying the text also triggers the text watcher, which hides the same button.
            _input.setText("");
            _input.requestFocus();
            showKeyBoard();
            break;
        }
    }

    private void setInputListener(EditText tView) {
        _input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean handled = false;
                // Only the key-down half of Enter starts a search, so one press searches once.
                // Both halves of Enter are not consumed, only the down event is.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                    handled = true;
                    startSearch();
                }
                return handled;
            }});
        _input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    _btnClear.setVisibility(View.GONE);
                }
            }});
    }

    protected void startSearch() {
        hideKeyBoard();
        String keyWord = _input.getText().toString();
        if (LOG.isDebugEnabled()) {
            LOG.debug("startSearch, keyWord=" + keyWord);
        }
        // A blank or whitespace-only word is ignored apart from hiding the keyboard, and the
        // screen stays as it is.
        if (null != keyWord && keyWord.trim().length() > 0) {
            _isNewSearch = true;
            _btnClear.setVisibility(View.VISIBLE);
            shiftScreen(ShowContent.SEARCHING);
            doSearch(keyWord);
        }
    }

    private void doSearch(final String key) {
        // The word is stored and the offset reset before the first page is requested at offset 0.
        _curWord = key;
        resultCount = 0;
        _searchLoader.load(key, 0);
    }

    private void shiftScreen(final ShowContent content) {
        _curScreen = content;
        
        switch (content) {
        case DEFAULT:
            _hotWordsView.setVisibility(View.VISIBLE);
            _loadingView.setVisibility(View.GONE);
            _emptyView.setVisibility(View.GONE);
            _resultView.setVisibility(View.GONE);
            break;
        // Only the result list and the loading image change, so the hot words and any earlier
        // empty message stay as they were.
        case SEARCHING:
            _resultView.setVisibility(View.GONE);
            _loadingView.setVisibility(View.VISIBLE);
            break;
        case RESULT_EMPTY:
            _hotWordsView.setVisibility(View.GONE);
            _loadingView.setVisibility(View.GONE);
            _emptyView.setVisibility(View.VISIBLE);
            break;
        case RESULT_LIST:
            _resultView.setVisibility(View.VISIBLE);
            _hotWordsView.setVisibility(View.GONE);
            _loadingView.setVisibility(View.GONE);
            _emptyView.setVisibility(View.GONE);
            break;
        }
    }

    private void delayShowKeyBoard() {
        // The keyboard is shown after a delay of 500 on the UI loop, not immediately after the
        // focus request.
        _uiLoop.schedule(new Runnable(){
            @Override
            public void run() {
                showKeyBoard();
            }}, 500);
    }

    private void showKeyBoard() {
        // The input method service is fetched on first use and kept; hideKeyBoard uses the same
        // lazy lookup.
        if (imm == null) {
            imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (_input != null) {
            imm.showSoftInput(_input, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    
    private void hideKeyBoard() {
        if (imm == null) {
            imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // The keyboard is hidden only while the input method is active, with HIDE_NOT_ALWAYS.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(_input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Always consumes back. On the hot-word screen it closes the activity. On any other screen it
     * cancels the pending load, drops the results and returns to the hot words.
     */
    @Override
    public boolean onBack() {
        if (ShowContent.DEFAULT == _curScreen) {
            getActivity().finish();
        } else {
            _searchLoader.cancel();
            destroyAdapter();
            shiftScreen(ShowContent.DEFAULT);
        }
        return true;
    }

}
