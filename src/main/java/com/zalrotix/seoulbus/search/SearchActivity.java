/*
 * Runs a two-page search screen: a query field, a tab indicator, and a ViewPager whose page 0 is
 * the bus line search fragment and page 1 the bus stop search fragment. Typed text is debounced
 * through SearchHandler and passed to each cached page fragment that implements
 * FavoriteRouteChecker. Selecting a page swaps the tab highlight, the hint and the keyboard type
 * (phone-style on page 0, text on page 1). A keyboard listener moves the ad view above the
 * keyboard option toolbar while the soft keyboard is up. The text watcher and keyboard listener
 * are attached in onResume and detached in onPause, so query updates only flow while the screen is
 * resumed.
 */
package com.zalrotix.seoulbus.search;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.PagerSlidingTabStrip;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.common.base.BaseFragment;
import com.zalrotix.seoulbus.common.layout.SoftKeyboardWatchingLayout;
import com.zalrotix.seoulbus.event.FavoriteSyncCompletedEvent;

import util.AccessibilityUtils;
import busline.BusLineSearchFragment;
import busstop.BusStopSearchFragment;
import databinding.SearchLayoutBinding;
import com.zalrotix.seoulbus.main.DevActivity;
import kotlin.Unit;
import host.HostCallback;
import keyboard.KeyboardListener;
import prefs.AppPreferences;
import searchtab.FavoriteRouteChecker;
import searchtab.FavoriteSyncListener;
import searchtab.SearchScreen;
import searchtab.SearchTabCallback;

/*
 *검색 프레그먼트 관리
 * 1. 검색 조건 입력 View 처리 : 검색어 입력 및 키보드 설정
 * 2. Tab 처리 : Tab 관련 UI 및 Indicator 처리, 좌우 스와이프
 *
 * 3. Tab이 포함한 Fragment 관리 : ViewPager와 FragmentPagerAdapter사용
 *
 */


public class SearchActivity extends BaseActivity implements SearchScreen, SearchTabCallback, HostCallback{

    /**
     * 검색어 Tool Bar
     * 뒤로가기 버튼을 가짐
     */
    private ViewGroup searchQueryToolbar = null;

    /**
     * 뷰페이저
     * 2개의 프래그먼트간 전환을 담당
     */
    private ViewPager viewPager = null;

    /**
     * 검색 탭 프래그먼트를 관리하는 어댑터
     */
    private SearchPagerAdapter pagerAdapter = null;

    /**
     * PagerSlidingTabStrip
     *  1. viewPager를 받아 fragment연결
     *  2. Tab전환 이벤트 감지
     */
    private PagerSlidingTabStrip tabStrip = null;

    /**
     * 현재 Tab이 어느 TAB인지를 보여주는 부분
     */
    private ViewGroup tabIndicator = null;

    /**
     * 버스정류장 검색으로 시작하는가?
     */
    private boolean isBusStopSearch = false;

    /**
     * 검색어 입력창
     */
    private EditText searchQuery = null;

    /**
     * 검색어 변경 시 프래그먼트에 검색어를 전달하는 Listener
     */
    private TextWatcher queryWatcher = null;

    /**
     * 검색어 리셋 버튼
     */
    private ImageView resetQueryButton = null;

    // 비동기 메시지를 통해 FavoriteRouteChecker에게 필터링 변동사항 통보
    private SearchHandler searchHandler = null;

    // Activity화면에서의 키보드 상태 유무 파악을 위한 클래스
    private SoftKeyboardWatchingLayout keyboardWatchingLayout = null;

    /**
     * Created in onInitCreated, attached to keyboardWatchingLayout in onResume and detached in
     * onPause; it is the only writer of keyboardOptionShown.
     */
    private KeyboardListener keyboardListener = null;

    // 키보드 옵션 툴바
    private ViewGroup keyboardOptionToolbar = null;

    // 키보드 유틸 창 상태 유지 변수
    // boolean == 켜져 있나 아니냐
    private boolean keyboardOptionShown = true;

    // Advertising
    private SearchLayoutBinding adFitHolder = null;


    /**
     * 정적 핸들러 객체
     * 검색어 필터링 이벤트 처리를 담당
     * WeakReference가 아닌 클래스 필드
     */
    private static class SearchHandler extends Handler {

        /**
         * The same adapter the activity uses, so each message reads whichever pages are cached at
         * the moment it is handled, not when it was sent.
         */
        private SearchPagerAdapter pagerAdapter;

        public SearchHandler(SearchPagerAdapter pagerAdapter) {
            this.pagerAdapter = pagerAdapter;
        }

        @Override
        public void handleMessage(Message msg) {
            // onTextChanged always sets obj to a String, so this guard only drops messages that
            // did not come from the watcher.
            if (msg == null || msg.obj == null) {
                return;
            }

            // This is the untrimmed text; trimming in onTextChanged is used only for the dev-mode
            // check and the reset button.
            String query = (String)msg.obj;

            // Walks both positions; getFragmentAt returns null for a page not yet instantiated,
            // and instanceof is false for null, so such pages are skipped.
            for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                Fragment fragment = this.pagerAdapter.getFragmentAt(i);
                if (fragment instanceof FavoriteRouteChecker) {
                    ((FavoriteRouteChecker)fragment).onQueryChanged(query);
                }
            }
        }
    }


    /**
     * 하위 Fragment 관리 클래스
     * ViewPager와 결합하여 Tab항목을 구성한다
     * Fragment 객체 cache를 가진다.
     * Fragment 설정 시에 SearchTabCallback 인터페이스를 넘겨 Fragment와 연계 작업을 담당
     *
     */
    private static class SearchPagerAdapter extends FragmentPagerAdapter {

        // fragment instance caching
        private SparseArray<Fragment> fragmentCache = null;
        // fragment end point event callback
        private SearchTabCallback callback = null;

        /**
         * The cache starts empty and is filled only by instantiateItem, so lookups before the
         * pager lays out its pages return null.
         */
        public SearchPagerAdapter(FragmentManager fm, SearchTabCallback callback) {
            super(fm);

            this.fragmentCache = new SparseArray<>();
            this.callback = callback;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping the entry first keeps getFragmentAt from handing out a page the pager is
            // tearing down.
            this.fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int page) {
            // Only positions 0 and 1 are requested because getCount is 2; any other position would
            // return null.
            BaseFragment fragment = null;
            switch (page) {
                case 0:
                    // The callback lets the page fragment reach the activity, for example through
                    // switchToOtherTab.
                    fragment = BusLineSearchFragment.newInstance();
                    ((BusLineSearchFragment) fragment).setCallback(this.callback);
                    break;
                case 1:
                    fragment = BusStopSearchFragment.newInstance();
                    ((BusStopSearchFragment) fragment).setCallback(this.callback);
                    break;
            }
            return fragment;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty because the visible tab labels come from the separate tabIndicator
            // views.
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may return an existing fragment restored by the FragmentManager
            // instead of calling getItem, so caching here also captures restored pages.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            this.fragmentCache.put(position, fragment);
            return fragment;
        }

        /**
         * Returns null for a position that was never instantiated or has been destroyed; every
         * caller checks for that.
         */
        public Fragment getFragmentAt(int position) {
            return this.fragmentCache.get(position);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    // 현재 검색 모드 설정
   private void readStartModeExtra(){
        // A missing extra makes getStringExtra return null, and the resulting NullPointerException
        // lands in the catch. For example "busstop" gives true, while any other value or no extra
        // gives false, which opens the bus line page.
        try {
            String mode = getIntent().getStringExtra("ELUSM");
            isBusStopSearch = mode.compareTo("busstop") == 0;
        }catch (Exception e){
            isBusStopSearch = false;
        }
   }

   // 탭 목록 접근성 설정자
    private static Unit setTabListAccessibility(final AccessibilityNodeInfo node) {
        // Marks the tab container as a 1-row, 2-column, non-hierarchical collection so screen
        // readers announce two tabs.
        AccessibilityNodeInfoCompat nodeInfoCompat = AccessibilityNodeInfoCompat.wrap(node);
        nodeInfoCompat.setCollectionInfo(AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(1, 2, false));
        // The handler type returns Unit, so null stands in as the result.
        return null;
    }

    // 버스 번호 검색 탭 접근성 설정자
    private static Unit setBusTabAccessibility(final AccessibilityNodeInfo node) {
        AccessibilityNodeInfoCompat nodeInfoCompat = AccessibilityNodeInfoCompat.wrap(node);
        nodeInfoCompat.setRoleDescription("탭");
        // Row 0, row span 1, column 0, column span 1, not a heading: the bus line tab is the first
        // cell of the collection declared above.
        nodeInfoCompat.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(0,1, 0, 1, false));
        return null;
    }

    // 버스 정류소 검색 탭 접근성 설정자
    private static Unit setBusStopTabAccessibility(final AccessibilityNodeInfo node) {
        AccessibilityNodeInfoCompat nodeInfoCompat = AccessibilityNodeInfoCompat.wrap(node);
        nodeInfoCompat.setRoleDescription("탭");
        // Same row as the bus line tab but column 1, making the bus stop tab the second cell.
        nodeInfoCompat.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(0,1, 1, 1, false));
        return null;
    }

    private void showKeyboard() {
        // Guards against calls made before registerView has found the field.
        if (this.searchQuery == null) {
            return;
        }

        // The field must hold focus for showSoftInput to target it.
        this.searchQuery.requestFocus();
        /** Show Keyboard */
        InputMethodManager imm = (InputMethodManager) this.getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchQuery, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Tab indicator 클릭 및 접근성 설정
     */
    private void setupTabIndicators() {
        // Tab clicks only change the pager page; the highlight, hint and keyboard change follow
        // through onPageSelected into onTabSelected.
        this.tabIndicator.findViewById(R.id.bus_tab_indicator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.this.viewPager.setCurrentItem(0);
            }
        });

        this.tabIndicator.findViewById(R.id.busstop_tab_indicator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.this.viewPager.setCurrentItem(1);
            }
        });

        AccessibilityUtils.setNodeInfoHandler(this.tabIndicator.findViewById(R.id.bus_tab_indicator), SearchActivity::setBusTabAccessibility);
        AccessibilityUtils.setNodeInfoHandler(this.tabIndicator.findViewById(R.id.busstop_tab_indicator), SearchActivity::setBusStopTabAccessibility);
        // The collection info goes on the bus stop tab's parent view, so it applies to whatever
        // group contains that tab.
        AccessibilityUtils.setNodeInfoHandler((View) this.tabIndicator.findViewById(R.id.busstop_tab_indicator).getParent(), SearchActivity::setTabListAccessibility);
    }

    private void setupOptionButtons() {
        // The number and default buttons change the input type without hiding the keyboard; close
        // hides it with no delay.
        this.keyboardOptionToolbar.findViewById(R.id.option_num).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNumberKeyboard();
            }
        });

        this.keyboardOptionToolbar.findViewById(R.id.option_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefaultKeyboard();
            }
        });

        this.keyboardOptionToolbar.findViewById(R.id.option_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(0);
            }
        });
    }

    /**
     * 뒤로 가기 및 리셋 버튼 이벤트 설정
     */
    private void bindClickListeners() {
        this.searchQueryToolbar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the keyboard is up, it is hidden first and finish waits 300 ms; when it is
                // already hidden, the delay stays 0. keyboardOptionShown starts true, so a press
                // before any keyboard event also waits.
                int delay = 0;
                if (SearchActivity.this.keyboardOptionShown) {
                    SearchActivity.this.hideKeyboard(0);
                    delay = 300;
                }

                SearchActivity.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SearchActivity.this.finish();
                    }
                }, delay);
            }
        });

        // Fragments clear their own state first; setText("") then fires the watcher if it is
        // attached, which hides this button and sends an empty query 200 ms later.
        this.resetQueryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fragment에 접근해서 데이터를 삭제
                for (int i = 0; i < SearchActivity.this.pagerAdapter.getCount(); i++) {
                    Fragment fragment = SearchActivity.this.pagerAdapter.getFragmentAt(i);
                    if (fragment == null) {
                        continue;
                    }

                    if (fragment instanceof FavoriteRouteChecker) {
                        ((FavoriteRouteChecker) fragment).clearQuery();
                    }
                }
                SearchActivity.this.searchQuery.setText("");
            }
        });
    }

    private void onTabSelected(int position) {
        ViewGroup busTab = (ViewGroup) this.tabIndicator.findViewById(R.id.bus_tab_indicator);
        ViewGroup busstopTab = (ViewGroup) this.tabIndicator.findViewById(R.id.busstop_tab_indicator);
        // Both branches below assign an ID, so this empty default is never what gets logged.
        String tabEventID = "";
        switch (position) {
            // The default branch covers position 0 and any position other than 1.
            default:
                busTab.setSelected(true);
                busstopTab.setSelected(false);
                this.searchQuery.setHint(this.getString(R.string.search_edittext_bus_default_string));
                tabEventID = BusLineSearchFragment.TAB_EVENT_ID;

                // 약간의 딜레이 두고 숫자 키보드 활성화
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNumberKeyboard();
                    }
                }, 300);
                break;
            case 1:
                busTab.setSelected(false);
                busstopTab.setSelected(true);
                this.searchQuery.setHint(this.getString(R.string.search_edittext_busstop_default_string));
                tabEventID = BusStopSearchFragment.TAB_EVENT_ID;

                // 약간의 딜레이 두고 기본 키보드 활성화
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDefaultKeyboard();
                    }
                }, 300);
                break;
        }

        if (!TextUtils.isEmpty(tabEventID)) {
            AnalyticsLogger.logEvent(tabEventID);
        }
    }

    private void setupViewPager() {
        // The activity itself is the SearchTabCallback passed to each page fragment through
        // getItem.
        this.pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), this);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabStrip.setViewPager(this.viewPager);
        // The listener is registered on the tab strip, which holds the pager after setViewPager;
        // only onPageSelected does any work.
        this.tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                SearchActivity.this.onTabSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void switchToOtherTab(int mode) {
        // Mode 0 moves to page 1 and any other mode moves to page 0; for example a fragment
        // passing 0 lands on the bus stop page.
        if (mode == 0) {
            this.viewPager.setCurrentItem(1);
        } else {
            this.viewPager.setCurrentItem(0);
        }
    }

    /** 하위 2개의 프레그먼트 객체에 Favorite 정보 변경에 대한 작업을 처리   */
    @Override
    public void onEvent(FavoriteSyncCompletedEvent event) {
        // Forwards the favorite-sync event to each live page; null entries are pages not
        // instantiated, and detached fragments are skipped.
        for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
            Fragment fragment = this.pagerAdapter.getFragmentAt(i);
            if (fragment == null || fragment.isDetached()) {
                continue;
            }

            if (fragment instanceof FavoriteSyncListener) {
                ((FavoriteSyncListener)fragment).onFavoriteSyncCompleted();
            }
        }
    }

    /**
     * 화면 구성 및 시작 모드에 따른 탭 설정
     */
    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        // The start mode must be read before the final branch below, and the views from
        // registerView must already be set, since every setup step uses them.
        this.readStartModeExtra();

        this.bindClickListeners();
        this.setupTabIndicators();
        this.setupOptionButtons();
        this.setupViewPager();

        // The field is focused and the keyboard requested 300 ms later, after the input type set
        // at the end of this method.
        this.showKeyboardDelayed(300);

        // A private IME option string that keyboards reading it can use to start in Korean input;
        // other keyboards ignore it.
        this.searchQuery.setPrivateImeOptions("defaultInputmode=korean; ");

        // Built after setupViewPager because the handler holds pagerAdapter and would otherwise
        // keep a null reference.
        this.searchHandler = new SearchHandler(this.pagerAdapter);
        this.queryWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            /**
             * 검색어가 변할때 반응하는 작업을 정의
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed copy used only for checks; for example "  " becomes empty and hides the
                // reset button.
                String qs = s.toString().trim();
                // 실서버가 아니면 특정 검색어로 개발자 모드 진입
                if (!GlobalApplication.getInstance().isRealServer()) {
                    // The developer shortcut is only checked when the app is not on the real
                    // server.
                    if (TextUtils.equals(qs, "YOUR_DEV_MODE_CODE")) {
                        Intent intent = new Intent(SearchActivity.this, DevActivity.class);
                        SearchActivity.this.startActivity(intent);
                        // Returning here skips the dispatch, so the fragments never search for
                        // this text.
                        return;
                    }
                }

                if (TextUtils.isEmpty(qs)) {

                    SearchActivity.this.resetQueryButton.setVisibility(View.GONE);
                } else {
                    SearchActivity.this.resetQueryButton.setVisibility(View.VISIBLE);
                }


                // Debounce: the message is obtained before the queue is cleared, and it is not
                // removed because it is not queued yet. Typing "1", "12", "123" with less than 200
                // ms between keys delivers only "123".
                Message msg = SearchActivity.this.searchHandler.obtainMessage();
                // The raw text is sent; fragments receive any leading or trailing spaces.
                msg.obj = s.toString();
                SearchActivity.this.searchHandler.removeCallbacksAndMessages(null);
                SearchActivity.this.searchHandler.sendMessageDelayed(msg, 200L);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String qs = s.toString();

                if (!TextUtils.isEmpty(qs)) {
                    // Text made only of whitespace, such as "   ", is wiped; the resulting change
                    // fires this watcher again with empty text, which stops there.
                    if (qs.matches("^\\s*$")) {
                        SearchActivity.this.searchQuery.setText("");
                    }
                }
            }
        };

        this.searchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Key events other than ACTION_DOWN are ignored so a single Enter press is handled
                // once.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    SearchActivity.this.hideKeyboard(0);
                }
                return false;
            }
        });

        this.keyboardListener = new KeyboardListener() {

            /**
             * 키보드가 보이면 광고를 키보드 옵션 툴바 위로 옮긴다
             */
            @Override
            public void onKeyboardShown() {
                // The back button reads this flag to decide whether to wait for the keyboard to
                // close.
                SearchActivity.this.keyboardOptionShown = true;
                // The cast needs the ad view to sit inside a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) SearchActivity.this.adFitHolder.adView.getLayoutParams();
                // ALIGN_PARENT_BOTTOM is removed so it does not conflict with ABOVE;
                // onKeyboardHidden reverses both rules.
                params.addRule(RelativeLayout.ABOVE, R.id.keyboard_option_toolbar);
                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                SearchActivity.this.adFitHolder.adView.setLayoutParams(params);
                SearchActivity.this.keyboardOptionToolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onKeyboardHidden() {
                SearchActivity.this.keyboardOptionShown = false;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) SearchActivity.this.adFitHolder.adView.getLayoutParams();
                params.removeRule(RelativeLayout.ABOVE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                SearchActivity.this.adFitHolder.adView.setLayoutParams(params);
                SearchActivity.this.keyboardOptionToolbar.setVisibility(View.GONE);
            }
        };

        // 시작 모드에 따라 둘 중 하나의 탭을 보여준다.
        if (isBusStopSearch == true) {
            // setCurrentItem(1) fires onPageSelected, which runs onTabSelected(1), so no direct
            // call is needed here.
            viewPager.setCurrentItem(1);
            // Sets the input type immediately; onTabSelected sets the same type again 300 ms
            // later.
            showDefaultKeyboard();
        } else {
            // The pager already sits on page 0 after setAdapter, so setting item 0 would not fire
            // onPageSelected; the tab state is applied directly instead.
            onTabSelected(0);
            showNumberKeyboard();
        }
    }

    @Override
    protected void onPause() {
        // Page 0 is saved as "busline" and any other page as "busstop".
        super.onPause();

        if (this.viewPager != null) {
            if (this.viewPager.getCurrentItem() == 0) {
                AppPreferences.setLastSearchTab("busline");
            } else {
                AppPreferences.setLastSearchTab("busstop");
            }
        }

        if (this.searchQuery != null) {
            // Paired with the add in onResume so the watcher is registered at most once and no
            // queries are sent while paused.
            this.searchQuery.removeTextChangedListener(this.queryWatcher);
        }

        if (this.keyboardWatchingLayout != null) {
            // Forces the hidden-keyboard layout and clears keyboardOptionShown before detaching,
            // since no hide event will arrive after that.
            this.keyboardListener.onKeyboardHidden();
            this.keyboardWatchingLayout.setKeyboardListener(null);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs before onResume attaches the watcher, so clearing the text here sends no query
        // to the fragments.
        this.searchQuery.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();

        /** 검색어 watcher 등록 */
        if (this.searchQuery != null && this.queryWatcher != null) {
            // queryWatcher is null until onInitCreated has run; the check skips registration in
            // that case.
            this.searchQuery.addTextChangedListener(this.queryWatcher);
        }


        if (this.keyboardWatchingLayout != null) {
            this.keyboardWatchingLayout.setKeyboardListener(this.keyboardListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Adds nothing to the default configuration handling.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    @Override
    protected boolean useBottomBanner() {
        // The base class's bottom banner is turned off; this screen places its own ad view.
        return false;
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_search;
    }

    @Override
    public String getScreenName() {
        // Returns no screen name.
        return null;
    }

    @Override
    protected void registerView() {
        // Every field used in onInitCreated is looked up here, so this must run first.
        this.keyboardWatchingLayout = (SoftKeyboardWatchingLayout) this.findViewById(R.id.search_main_layout);
        this.searchQueryToolbar = (ViewGroup) this.findViewById(R.id.search_query_toolbar);
        this.viewPager = (ViewPager) this.findViewById(R.id.view_pager);
        this.tabStrip = (PagerSlidingTabStrip) this.findViewById(R.id.tabs);
        this.searchQuery = (EditText) this.findViewById(R.id.search_query);
        this.resetQueryButton = (ImageView) this.findViewById(R.id.reset_query_button);
        this.tabIndicator = (ViewGroup) this.findViewById(R.id.tab_indicator);
        this.keyboardOptionToolbar = (ViewGroup) this.findViewById(R.id.keyboard_option_toolbar);

        // The binding is made over the content root to reach the ad view, which is registered with
        // the ad unit from resources.
        this.adFitHolder = SearchLayoutBinding.bind(this.mContentRootView);
        this.adFitHolder.adView.registerToActivity(this, this.getString(R.string.adunit_adfit_search));
    }

    @Override
    public void hideKeyboard(int delay) {
        // Even a delay of 0 goes through postDelayed, so the hide happens after the current code
        // finishes, using the query field's window token.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) SearchActivity.this.getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(SearchActivity.this.searchQuery.getWindowToken(), 0);
            }
        }, delay);
    }

    public void showNumberKeyboard()
    {
        // Phone-class input with the autocomplete flag; the two option buttons are toggled so only
        // the number button shows as selected.
        this.searchQuery.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        this.keyboardOptionToolbar.findViewById(R.id.option_default).setSelected(false);
        this.keyboardOptionToolbar.findViewById(R.id.option_num).setSelected(true);
    }

    public void showDefaultKeyboard()
    {
        // Text input with the filter variation and no suggestions; the default option button
        // becomes the selected one.
        int inputTypes = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_CLASS_TEXT;
        this.searchQuery.setInputType(inputTypes);
        this.keyboardOptionToolbar.findViewById(R.id.option_default).setSelected(true);
        this.keyboardOptionToolbar.findViewById(R.id.option_num).setSelected(false);
    }

    public void showKeyboardDelayed(int delay) {
        // Defers showKeyboard by the given milliseconds through postDelayed.
        this.postDelayed(()->{
            this.showKeyboard();
        }, delay);
    }
}
