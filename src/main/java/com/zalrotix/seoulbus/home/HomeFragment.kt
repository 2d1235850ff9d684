/*
 * Runs the home screen: a favorites list under a toolbar that slides away on scroll, two closable
 * bottom banners, a refresh FAB and a route button. HomeController loads the list and reports back
 * through a StatusListener, which drives the FAB, the login button and the empty views. The order
 * of calls matters: registerView binds the views, then onInitCreated builds the controller, scroll
 * listener and ad manager and wires the banners, which needs those views. onResume and onPause
 * register and unregister the event bus, the scroll listener and the ad manager in pairs. Location
 * fixes go through moveToLocation to RegionApi.
 */
package com.zalrotix.seoulbus.home

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.RegionApi
import eventbus.EventBus as AppEventBus
import com.zalrotix.seoulbus.R
import com.zalrotix.seoulbus.application.GlobalApplication
import com.zalrotix.seoulbus.common.AnalyticsLogger
import com.zalrotix.seoulbus.common.AnalyticsTracker
import com.zalrotix.seoulbus.common.DensityUtil
import com.zalrotix.seoulbus.common.FavoriteSyncManager
import com.zalrotix.seoulbus.common.ImageLoader
import com.zalrotix.seoulbus.common.LayoutChangeListener
import com.zalrotix.seoulbus.common.StatusListener
import com.zalrotix.seoulbus.common.UserSession
import com.zalrotix.seoulbus.common.base.BaseFabFragment
import com.zalrotix.seoulbus.event.CheckCompletedEvent
import com.zalrotix.seoulbus.event.FavoriteSyncCompletedEvent
import com.zalrotix.seoulbus.event.OptionalTermsOutdatedEvent
import com.zalrotix.seoulbus.home_editor.HomeEditorActivity
import com.zalrotix.seoulbus.login.KakaoLoginPopupActivity
import com.zalrotix.seoulbus.main.DrawerFragment
import com.zalrotix.seoulbus.main.MainActivity
import com.zalrotix.seoulbus.model.domain.BusStop
import com.zalrotix.seoulbus.search.SearchActivity
import com.zalrotix.seoulbus.storage.model.FavoriteItem
import com.zalrotix.seoulbus.storage.model.FavoriteItemType
import com.kakao.tiara.data.Click
import com.kakao.vectormap.CoordConverter
import com.kakao.vectormap.Coordinate
import com.kakao.vectormap.LatLng
import databinding.FragmentHomeBinding
import x0.FavoriteRepository
import listener.MainEventListener
import listener.PermissionStateListener
import listener.SideMenuListener
import location.AdConsentPolicy
import location.AdManager
import location.LocationError
import location.LocationListener
import network.RequestCache
import prefs.AppPreferences
import prefs.LatestVersionInfo
import com.nineoldandroids.view.ViewHelper
import util.DialogHelper
import util.PackageUtils
import util.ResourceUtils
import util.setDefaultAccessibility
import util.setupAccessibility
import java.util.HashMap
import java.util.Locale

class HomeFragment : BaseFabFragment(), LocationListener, MainEventListener, SideMenuListener, PermissionStateListener {
    /**
     * Null before registerView and again after onDestroyView. getBinding throws in those windows,
     * so callbacks that can outlive the view check binding first, as animateToolbar and
     * onSaveInstanceState do.
     */
    private var binding: FragmentHomeBinding? = null
    private lateinit var mController: HomeController
    private var recyclerView: FavoriteRecyclerView? = null
    private var toolbar: ViewGroup? = null
    private var emptyWrap: ViewGroup? = null
    private var smallEmptyWrap: ViewGroup? = null
    private var loginButtonWrap: ViewGroup? = null
    private var editWrap: ViewGroup? = null
    private var menuButton: ImageView? = null
    private var dummySearch: TextView? = null
    /**
     * Internal so BannerHideAnimationListener can hide it when its fade-out ends.
     */
    internal var bottomBannerWrap: ViewGroup? = null
    private var routeFindingButton: KakaoMapRouteFindingButton? = null
    /**
     * Time in milliseconds of the previous onResume. onInitCreated resets it to 0, so the first
     * resume always passes the elapsed-time check and refreshes the banners and menu.
     */
    private var lastResumeTime = 0L
    /**
     * Running sum of every dy seen by onScrolled. On idle it is compared with the fixed toolbar
     * height to tell whether the list has scrolled past the toolbar area.
     */
    private var scrollOffset = 0
    private var listener: LayoutChangeListener? = null
    /**
     * Holds the result reported by DialogHelper.requestLocationPermission. While true, later
     * refresh completions do not ask again.
     */
    private var isLocationRequestPending = false

    /**
     * Set on the first requestFavoriteSync and never cleared here, so one fragment instance asks
     * for a sync only once.
     */
    private var favoriteSyncRequested = false
    /**
     * First visible item index restored from the saved state. Any value above -1 makes
     * onFirstFetched scroll to that item.
     */
    private var pendingScrollPosition = -1
    /**
     * False until sendAppOpenEvent first gets past its checks. After that every event is sent as a
     * refresh.
     */
    private var appOpenReported = false

    /**
     * Internal so LargeBannerHideAnimationListener can hide it after the fade-out.
     */
    internal var mLargeBottomBannerWrap: ViewGroup? = null
    private var scrollListener: RecyclerView.OnScrollListener? = null
    private var adManager: AdManager? = null
    private var allowUpdateAutoRefresh = true // 자동 갱신 주기 설정 허용

    override fun getContentViewResource(): Int {
        return R.layout.fragment_home
    }

    override fun initOnCreate(bundle: Bundle?) {
    }

    override fun beforeStartActivity() {
    }

    /**
     * Runs after registerView has bound the views, which setupLoginButton and setupBannerViews
     * need through their `!!` accesses. It also creates mController before anything else here uses
     * it.
     */
    override fun onInitCreated(savedInstanceState: Bundle?) {
        super.onInitCreated(savedInstanceState)
        lastResumeTime = 0

        mController = HomeController(this, activity)
        mController.setStatusListener(object : StatusListener() {
            override fun onFirstFetched() {
                // Restores the list position saved across recreation. With the default of -1
                // nothing is scrolled.
                if (pendingScrollPosition > -1) {
                    val view = getRecyclerView()!!
                    val layoutManager = view.layoutManager as LinearLayoutManager?
                    layoutManager!!.scrollToPositionWithOffset(pendingScrollPosition, 0)
                }
            }

            override fun onRefreshCompleted() {
                endFabAnimation()

                if (mController.isFabVisible()) {
                    showFab()
                } else {
                    hideFab()
                }

                // With login enabled, the login button shows only to logged-out users. Otherwise
                // both empty-state views are hidden.
                if (mController.isLoginEnabled()) {
                    setLoginButtonVisibility(!UserSession.instance.isLoggedIn())
                } else {
                    hideEmptyViews()
                }

                // The callback stores whether a request was made, so a pending request stops
                // repeat prompts on later refreshes.
                if (!isLocationRequestPending) {
                    DialogHelper.requestLocationPermission { requested ->
                        isLocationRequestPending = requested
                    }
                }
            }

            override fun onError(errorMessage: String) {
                endFabAnimation()
            }

            override fun onRefreshStarted() {
            }
        })
        mController.onInitCreated()

        // Added in onResume and removed in onPause, so it is attached at most once while the
        // fragment is visible.
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The new offset is passed together with the old one so that adjustToolbarOffset
                // moves the toolbar by exactly this dy.
                val offsetY: Int = scrollOffset + dy
                adjustToolbarOffset(offsetY, scrollOffset)

                scrollOffset = offsetY
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // When scrolling stops, the toolbar snaps either fully back into view or by the
                // part still showing, so it does not rest half shown.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 즐겨찾기 상단 추가 검색 바 높이
                    val fixedToolbarHeight: Int =
                        ResourceUtils.getDimensionPixelSize(R.dimen.favorite_dummy_search_toolbar_height)
                    val currentOffset: Float =
                        ViewHelper.getTranslationY(toolbar)
                    val toolbarOverListHeight = fixedToolbarHeight + currentOffset

                    // True when at most half of the fixed toolbar height is still over the list.
                    // For example, with height 100 and translation -60, 40 / 100 = 0.4, so this is
                    // true.
                    val isHalfMoreThanToolbar: Boolean =
                        toolbarOverListHeight / fixedToolbarHeight.toFloat() <= 0.5
                    val isInToolbarArea = scrollOffset < fixedToolbarHeight

                    // Continuing the example, once the list has scrolled past 100 px, the toolbar
                    // animates by -40 and ends at -100, fully hidden. Otherwise it animates by +60
                    // back to 0.
                    if (!isInToolbarArea && isHalfMoreThanToolbar) {
                        animateToolbar(-toolbarOverListHeight.toInt())
                    } else {
                        animateToolbar(-currentOffset.toInt())
                    }
                }
            }
        }

        // Started here, paused and resumed with the fragment, and released in onDestroy. Every one
        // of these calls dereferences it with `!!`.
        adManager = AdManager(this, 0L, true, AdConsentPolicy.DO_NOT_ASK)
        adManager!!.start()

        allowUpdateAutoRefresh = true

        setupLoginButton()
        setupBannerViews()

        // 화면 회전 등으로 재생성될 때 스크롤 위치 보정
        if (savedInstanceState != null) {
            // Both values come from onSaveInstanceState: the first visible item under "TII" and
            // the controller's scroll position under "ESSCI".
            pendingScrollPosition = savedInstanceState.getInt("TII", -1)
            // 원래 위치 스크롤
            mController.restoreScrollPosition(savedInstanceState.getInt("ESSCI", -1))
        }
    }

    /**
     * Requires registerView to have set both banner wraps, since each is dereferenced with `!!`.
     * Otherwise a NullPointerException is thrown here.
     */
    private fun setupBannerViews() {
        // 즐겨찾기 리스트 하단 광고 배너
        bottomBannerWrap?.setupAccessibility(AdButtonAccessibility)
        bottomBannerWrap!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val landingUrl = LatestVersionInfo.getBottomBannerLandingUrl()
                val imageUrl = LatestVersionInfo.getBottomBannerImageUrl()
                val imageMd5 = LatestVersionInfo.getBottomBannerImageMd5()

                AnalyticsTracker.trackClick(
                    "banner",
                    "home",
                    "배너_클릭",
                    Click.Builder()
                        .layer1("첫화면_이미지_클릭")
                        .clickUrl(landingUrl)
                        .image(imageUrl)
                        .copy(imageMd5)
                        .build(),
                    null
                )

                val redirectUrl = LatestVersionInfo.getBottomBannerLandingUrl()
                if (!TextUtils.isEmpty(redirectUrl)) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(redirectUrl))
                    startActivity(intent)
                }
            }
        })

        bottomBannerWrap!!.findViewById<View>(R.id.banner_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Storing the current banner ID makes loadBanners skip this banner from now on,
                // because the stored ID is then at least the banner ID.
                AppPreferences.setBottomBannerId(LatestVersionInfo.getBottomBannerId())

                val animator: Animation =
                    AnimationUtils.loadAnimation(getActivity(), R.anim.fad_out)
                // The view is only animated here. The listener sets it to GONE once the fade
                // finishes.
                animator.setAnimationListener(BannerHideAnimationListener(this@HomeFragment))
                bottomBannerWrap!!.startAnimation(animator)
            }
        })

        // 즐겨찾기 리스트 하단 큰 광고 배너
        val largeBottomBannerClickArea =
            mLargeBottomBannerWrap!!.findViewById<View>(R.id.large_bottom_banner_click_area)
        largeBottomBannerClickArea.setupAccessibility(AdClickAreaAccessibility)

        mLargeBottomBannerWrap!!.findViewById<View>(R.id.large_bottom_banner_click_area)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val landingUrl = LatestVersionInfo.getLargeBottomBannerLandingUrl()
                    val imageUrl = LatestVersionInfo.getLargeBottomBannerImageUrl()
                    val imageMd5 = LatestVersionInfo.getLargeBottomBannerImageMd5()

                    AnalyticsTracker.trackClick(
                        "banner",
                        "home",
                        "배너_클릭",
                        Click.Builder()
                            .layer1("첫화면_이미지_클릭")
                            .clickUrl(landingUrl)
                            .image(imageUrl)
                            .copy(imageMd5)
                            .build(),
                        null
                    )

                    if (!TextUtils.isEmpty(landingUrl)) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setData(Uri.parse(landingUrl))
                        startActivity(intent)
                    }
                }
            })

        mLargeBottomBannerWrap!!.findViewById<View>(R.id.large_banner_close)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The large banner stores its ID and also counts closings. Since loadBanners
                    // accepts a stored ID equal to the current one, only the count stops a reshown
                    // banner: after the fifth close, count 5 fails the check of fewer than 5. The
                    // count is kept across banner IDs here.
                    AppPreferences.setLargeBottomBannerId(LatestVersionInfo.getLargeBottomBannerId())
                    val count = AppPreferences.getLargeBottomBannerCount() + 1
                    AppPreferences.setLargeBottomBannerCount(count)

                    val animator: Animation =
                        AnimationUtils.loadAnimation(getActivity(), R.anim.fad_out)
                    animator.setAnimationListener(LargeBannerHideAnimationListener(this@HomeFragment))
                    mLargeBottomBannerWrap!!.startAnimation(animator)
                }
            })
    }

    override fun registerView(inflatedView: View) {
        // Binding is created before super.registerView, so the binding is already available while
        // the base class registers the view.
        binding = FragmentHomeBinding.bind(inflatedView)
        super.registerView(inflatedView)

        toolbar = inflatedView.findViewById<View>(R.id.toolbar) as ViewGroup
        emptyWrap = inflatedView.findViewById<View>(R.id.empty_wrap) as ViewGroup
        smallEmptyWrap = inflatedView.findViewById<View>(R.id.small_empty_wrap) as ViewGroup

        loginButtonWrap = inflatedView.findViewById<View>(R.id.login_button) as ViewGroup
        recyclerView = inflatedView.findViewById<View>(R.id.recycler_view) as FavoriteRecyclerView

        menuButton = toolbar!!.findViewById<View>(R.id.menu_button) as ImageView
        dummySearch = toolbar!!.findViewById<View>(R.id.dummy_search) as TextView
        dummySearch?.setDefaultAccessibility()

        editWrap = toolbar!!.findViewById<View>(R.id.edit_wrap) as ViewGroup
        editWrap?.setupAccessibility(EditButtonAccessibility)

        bottomBannerWrap = inflatedView.findViewById<View>(R.id.bottom_banner_wrap) as ViewGroup
        mLargeBottomBannerWrap = inflatedView.findViewById<View>(R.id.large_bottom_banner_wrap) as ViewGroup

        val routeFindingButton =
            inflatedView.findViewById<KakaoMapRouteFindingButton>(R.id.route_finding_button)
        routeFindingButton.setDefaultAccessibility()
        this.routeFindingButton = routeFindingButton

        setupLayoutManager()
        setupDrawerButtons()
        setupFabAndRouteButton()

        // 광고 뷰 등록
        getBinding().adView.registerToFragment(this, getString(R.string.adunit_adfit_home))
    }

    /**
     * 레이아웃 변경시 리스너 객체를 등록합니다.
     *
     * @param listener 갱신 이후 콜백받을 LayoutChangeListener 객체
     */
    fun setListener(listener: LayoutChangeListener?) {
        this.listener = listener
    }

    /**
     * The listener set through setListener is called after every layout pass, not only the first
     * one.
     */
    private fun setupLayoutManager() {
        val layoutManager: LinearLayoutManager =
            object : LinearLayoutManager(activity, RecyclerView.VERTICAL, false) {
                override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
                    super.onLayoutChildren(recycler, state)

                    if (listener != null) {
                        listener!!.onLayoutCompleted()
                    }
                }
            }
        recyclerView!!.setLayoutManager(layoutManager)
    }

    private fun setupLoginButton() {
        loginButtonWrap!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (requireActivity().isFinishing()) {
                    return
                }

                startActivity(Intent(getActivity(), KakaoLoginPopupActivity::class.java))
            }
        })
    }

    /**
     * INVISIBLE keeps the button's space in the layout. Removing the click listener stops taps on
     * the hidden area from opening the login popup.
     */
    private fun setLoginButtonVisibility(isVisible: Boolean) {
        if (isVisible) {
            loginButtonWrap!!.setVisibility(View.VISIBLE)
            loginButtonWrap!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (requireActivity().isFinishing()) {
                        return
                    }

                    startActivity(Intent(getActivity(), KakaoLoginPopupActivity::class.java))
                }
            })
        } else {
            loginButtonWrap!!.setVisibility(View.INVISIBLE)
            loginButtonWrap!!.setOnClickListener(null)
        }
        updateEmptyStateLater()
    }

    /**
     * Waits for one layout pass so that updateEmptyState reads the list's real height rather than
     * a stale one.
     */
    private fun updateEmptyStateLater() {
        DensityUtil.runAfterLayoutOnce(recyclerView) {
            updateEmptyState()
        }
    }

    private fun setupFabAndRouteButton() {
        // Fab 설정
        setFabClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startFabAnimation()

                RequestCache.getInstance().clear()
                mController.clearItems()
                mController.resetPending()
                mController.requestUpdate(0L)

                AnalyticsLogger.logEvent("KBE-Home-Refresh")
            }
        })

        // 길찾기 버튼 설정
        routeFindingButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AnalyticsTracker.trackClick(
                    "main",
                    "home",
                    "홈화면_클릭",
                    Click.Builder()
                        .layer1("플로팅_버튼")
                        .layer2("카맵_연결")
                        .copy("길찾기")
                        .build(),
                    AnalyticsTracker.ParamBuilder()
                        .putParam("screen_id", "home").build()
                )
                // 카카오맵 길찾기 페이지로 이동
                PackageUtils.openLink(
                    "kakaomap://route?by=publictransit&referrer=kakaobus",
                    "KAKAOMAO_ROUTE_FROM_HOME"
                )
            }
        })
    }

    private fun setupDrawerButtons() {
        getBinding().toolbar.menuButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Any exception is swallowed, including a host activity that is null or has no
                // drawer, so the tap then does nothing.
                try {
                    val mainActivity = getActivity() as MainActivity?
                    val drawerFragment: DrawerFragment = mainActivity!!.getDrawerFragment()
                    if (drawerFragment.isDrawerOpen()) {
                        drawerFragment.closeDrawer()
                    } else {
                        drawerFragment.openDrawer()
                    }
                } catch (e: Exception) {
                    // 무시
                }
            }
        })

        getBinding().toolbar.dummySearch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(getActivity(), SearchActivity::class.java)
                // Search opens on the tab the user last used, read from AppPreferences.
                intent.putExtra("ELUSM", AppPreferences.getLastSearchTab())
                startActivity(intent)
            }
        })

        getBinding().toolbar.editWrap.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                AnalyticsLogger.logEvent("KBE-Home-Edit")
                startActivity(
                    Intent(
                        getActivity(),
                        HomeEditorActivity::class.java
                    )
                )
            }
        })
    }

    /**
     * Undoes what onResume registered. The `!!` on scrollListener and adManager assumes
     * onInitCreated has run.
     */
    public override fun onPause() {
        AppEventBus.unregister(this)

        mController.onPause()

        adManager!!.pause()

        if (scrollListener != null) {
            recyclerView!!.removeOnScrollListener(scrollListener!!)
        }
        super.onPause()
    }

    /**
     * Each step here pairs with one in onPause: the bus registration, the controller, the scroll
     * listener and the ad manager.
     */
    public override fun onResume() {
        super.onResume()

        AppEventBus.register(this)

        val timestamp: Long = System.currentTimeMillis()

        mController.onResume()

        // Pairs with removeOnScrollListener in onPause, so the listener is never attached twice.
        getBinding().recyclerView.addOnScrollListener(scrollListener!!)

        adManager!!.resume()
        if (allowUpdateAutoRefresh) {
            adManager!!.setRefreshInterval(15000)
        }

        // Refreshes the menu icon, banners and drawer only when at least 3,600,000 ms have passed
        // since the previous resume. For example, resuming 10 minutes after the last one skips
        // this block.
        if (timestamp - lastResumeTime >= 3600000L) {
            updateMenuIcon()
            loadBanners()
            updateDrawerMenu()
        }

        lastResumeTime = timestamp

        // [START] 분석
        sendFavoriteCountAnalytics()
        requestFavoriteSync()
        sendFavoriteStatsAnalytics()
        // [END] 분석
    }

    /**
     * Nulling the binding releases the view tree. Later getBinding calls throw until registerView
     * runs again.
     */
    public override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    public override fun onDestroy() {
        super.onDestroy()

        adManager!!.release()

        mController.onDestroy()
    }

    /**
     * When login is enabled, the empty-state choice is redone after the new layout, because the
     * list height can change with the configuration.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        mController.onConfigChanged(newConfig)

        if (mController.isLoginEnabled()) {
            DensityUtil.runAfterLayout(recyclerView) {
                updateEmptyStateLater()
            }
        }
    }

    /**
     * Pairs with the restore in onInitCreated.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // 첫번째로 표시된 아이템 인덱스
        if (binding != null) {
            // If the list is empty, findFirstVisibleItemPosition gives RecyclerView.NO_POSITION
            // (-1), so the restored value causes no scroll.
            val layoutManager = getBinding().recyclerView.getLayoutManager()
            outState.putInt(
                "TII",
                (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            )
        }
        // 원래 스크롤 위치
        outState.putInt("ESSCI", mController.getScrollPosition())
    }

    fun getRecyclerView(): FavoriteRecyclerView? {
        return recyclerView
    }

    /**
     * Picks the empty view by list height. A list 350 dp tall shows the small view, and one 500 dp
     * tall shows the default view.
     */
    private fun updateEmptyState() {
        if (recyclerView!!.getHeight() <= DensityUtil.dp(400.0)) {
            // small
            smallEmptyWrap!!.setVisibility(View.VISIBLE)
            emptyWrap!!.setVisibility(View.GONE)
        } else {
            // default
            smallEmptyWrap!!.setVisibility(View.GONE)
            emptyWrap!!.setVisibility(View.VISIBLE)
        }
    }

    private fun hideEmptyViews() {
        emptyWrap!!.setVisibility(View.GONE)
        smallEmptyWrap!!.setVisibility(View.GONE)
    }

    /**
     * Throws when called before registerView or after onDestroyView.
     */
    private fun getBinding(): FragmentHomeBinding {
        return binding!!
    }

    /**
     * 저장된 횟수가 1, 5, 10, 20일 때만 안내 뷰를 지연 표시하고, 그 외에는 숨긴다.
     */
    fun updateLaunchCountNotice() {
        val launchCount = AppPreferences.getLaunchCount()
        if (launchCount != 1 && launchCount != 5 && launchCount != 10 && launchCount != 20) {
            getBinding().launchCountNotice.hide()
        } else {
            getBinding().launchCountNotice.showDelayed(2000L)
        }
    }

    /**
     * Counts favorites by type for the screen-view event. For example, [BUSSTOP, BUSSTOP_ARRIVAL,
     * another type, an item with null data] gives an all count of 3, with bus, stop and bus-stop
     * counts of 1 each. A null or empty list sends all zeros.
     */
    private fun sendFavoriteStatsAnalytics() {
        val map: MutableMap<String?, String?> =
            HashMap<String?, String?>()

        val favoriteItems = FavoriteRepository.getFavorites(true)
        if (favoriteItems != null && !favoriteItems.isEmpty()) {
            var totalBusCount = 0
            var busStopBusCount = 0
            var busCount = 0

            val size = favoriteItems.size
            for (i in 0..<size) {
                val item = favoriteItems.get(i)
                // Items without data are counted in no bucket and not in the all count either.
                if (item.data == null) {
                    continue
                }

                if (item.data.type == FavoriteItemType.BUSSTOP_ARRIVAL) {
                    busStopBusCount++
                } else if (item.data.type == FavoriteItemType.BUSSTOP) {
                    totalBusCount++
                } else {
                    busCount++
                }
            }

            map.put("favorite_all_count", (totalBusCount + busStopBusCount + busCount).toString())
            map.put("favorite_bus_count", busCount.toString())
            map.put("favorite_stop_count", totalBusCount.toString())
            map.put("favorite_bus_stop_count", busStopBusCount.toString())
        } else {
            map.put("favorite_bus_count", "0")
            map.put("favorite_stop_count", "0")
            map.put("favorite_bus_stop_count", "0")
            map.put("favorite_all_count", "0")
        }

        AnalyticsTracker.trackScreen("main", "home", "홈화면_진입", null, map)
    }

    /**
     * Asks FavoriteSyncManager for an immediate sync only once per fragment instance, however many
     * times the fragment resumes.
     */
    private fun requestFavoriteSync() {
        if (favoriteSyncRequested) {
            return
        }

        favoriteSyncRequested = true
        FavoriteSyncManager.getInstance().requestSyncNow(false)
    }

    /**
     * Shows the menu badge when the last launch version is below the latest notice version. Image
     * level 1 with the new-item state description is used for a badge, and level 0 with a cleared
     * description otherwise. The drawer badge is kept in step.
     */
    fun updateMenuIcon() {
        val isNewItem =
            AppPreferences.getLastLaunchVersion() < LatestVersionInfo.getLatestNoticeVersion()

        val activity = getActivity() as MainActivity?
        if (activity == null || activity.isFinishing) {
            return
        }

        val drawerFragment = activity.getDrawerFragment()
        if (isNewItem) {
            menuButton!!.setImageLevel(1)
            menuButton?.setupAccessibility(NewItemStateAccessibility)

            drawerFragment.showNoticeBadge()
        } else {
            menuButton!!.setImageLevel(0)
            menuButton?.setupAccessibility(ClearStateAccessibility)

            drawerFragment.hideNoticeBadge()
        }
    }

    /**
     * The large banner takes priority. When a large banner ID exists, this method returns after
     * the large-banner branch even if nothing was shown, so the small banner is not considered.
     */
    private fun loadBanners() {
        val lastNoticeVersion = AppPreferences.getLargeBottomBannerId()
        val lastBannerClosedCount = AppPreferences.getLargeBottomBannerCount()
        val largeBannerId = LatestVersionInfo.getLargeBottomBannerId()

        val currentTime = System.currentTimeMillis()
        // An ID of -1 or below means there is no large banner.
        if (largeBannerId > -1) {
            val largeBannerStartTime = LatestVersionInfo.getLargeBottomBannerStartTime()
            val largeBannerFinishTime = LatestVersionInfo.getLargeBottomBannerFinishTime()

            // The large banner shows only when the last closed large banner ID is at most its ID, it was
            // closed fewer than 5 times, and now is within start..finish, both ends inclusive.
            if (lastNoticeVersion <= largeBannerId && lastBannerClosedCount < 5 && largeBannerStartTime <= currentTime && currentTime <= largeBannerFinishTime) {
                // KakaoMap 앱 설치 여부에 따른 노출 대상 확인
                val latestLargeBannerUserTarget = LatestVersionInfo.getLargeBottomBannerNoticeMaps()

                // A target value of "kmap_not_installed" or "kmap_installed" limits showing by
                // whether PackageUtils reports the map package installed. The comparison ignores
                // case. Any other non-empty value applies no limit.
                if (!TextUtils.isEmpty(latestLargeBannerUserTarget)) {
                    val isKakaoMapInstalled = PackageUtils.isInstalled("net.daum.android.map")
                    // 대상이 설치 여부와 맞지 않으면 표시하지 않음
                    if (latestLargeBannerUserTarget.lowercase(Locale.getDefault())
                            .equals("kmap_not_installed") && isKakaoMapInstalled
                    ) return
                    else if (latestLargeBannerUserTarget.lowercase(Locale.getDefault())
                            .equals("kmap_installed") && !isKakaoMapInstalled
                    ) return
                }
                val imageUrl = LatestVersionInfo.getLargeBottomBannerImageUrl()
                val landingUrl = LatestVersionInfo.getLargeBottomBannerLandingUrl()

                // The banner becomes visible only in the image loader's callback. It stays hidden
                // if either URL is empty.
                if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(landingUrl)) {
                    ImageLoader.load(
                        imageUrl,
                        mLargeBottomBannerWrap!!.findViewById<View>(R.id.large_banner_img) as ImageView
                    ) {
                        showLargeBanner()
                    }
                }
            }

            return
        }

        // Unlike the large banner, this banner has no close counter. A close hides it for good
        // through the stored ID check below.
        val bannerId = LatestVersionInfo.getBottomBannerId()
        val bottomBannerStartTime = LatestVersionInfo.getBottomBannerStartTime()
        val bottomBannerFinishTime = LatestVersionInfo.getBottomBannerFinishTime()

        if (bottomBannerStartTime <= currentTime && currentTime <= bottomBannerFinishTime) {
            val latestBannerUserTarget = LatestVersionInfo.getBottomBannerNoticeMaps()
            if (!TextUtils.isEmpty(latestBannerUserTarget)) {
                val isKakaoMapInstalled = PackageUtils.isInstalled("net.daum.android.map")
                // 대상이 설치 여부와 맞지 않으면 표시하지 않음
                if (latestBannerUserTarget.lowercase(Locale.getDefault())
                        .equals("kmap_not_installed") && isKakaoMapInstalled
                ) return
                else if (latestBannerUserTarget.lowercase(Locale.getDefault())
                        .equals("kmap_installed") && !isKakaoMapInstalled
                ) return
            }
            // The name is misleading: this holds the last closed small banner ID stored by the
            // close button, not a count.
            val count = AppPreferences.getBottomBannerId()

            // The banner shows only while the last closed banner ID is below this ID. For example,
            // closed 3 with ID 4 shows, and closed 3 with ID 3 does not.
            if (count >= bannerId) {
                return
            }

            val imageUrl = LatestVersionInfo.getBottomBannerImageUrl()
            val landingUrl = LatestVersionInfo.getBottomBannerLandingUrl()

            if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(landingUrl)) {
                ImageLoader.load(
                    imageUrl,
                    bottomBannerWrap!!.findViewById<View>(R.id.banner_img) as ImageView
                ) {
                    showBanner()
                }
            }
        }
    }

    private fun showBanner() {
        bottomBannerWrap!!.setVisibility(View.VISIBLE)
    }

    private fun showLargeBanner() {
        mLargeBottomBannerWrap!!.setVisibility(View.VISIBLE)
    }

    /**
     * Sends an app-open or app-refresh event with the position and favorite stop details. It sends
     * nothing until an advertising ID is stored and a position is known.
     */
    fun sendAppOpenEvent(
        currentPosition: LatLng?,
        favoriteUpdateTimestamp: Long,
        items: MutableList<out ListItem>?,
        homeItem: FavoriteItem?,
        nearestBusStop: BusStop?
    ) {
        val loginValue = if (UserSession.instance.isLoggedIn()) 1 else 0

        var stopsBuilder = StringBuilder()

        val adId = AppPreferences.getAdId()
        // A missing ad ID starts a fetch and drops this event. A later call can send it once the
        // ID is stored.
        if (TextUtils.isEmpty(adId)) {
            // adID 정보 가져오기
            GlobalApplication.getInstance().fetchAdvertisingId()
            return
        }

        if (currentPosition == null) {
            return
        }

        if (items != null) {
            // Collects the IDs of stop items in list order, joined by ", ". For example, stops "A"
            // then "B" give "A, B". Other item types are ignored.
            for (item in items) {
                // 4531: 정류장 아이템, 4532: 도착 정보 정류장 아이템
                if (item.viewType() == BusStopItem.VIEW_TYPE) {
                    if (stopsBuilder.length > 0) {
                        stopsBuilder.append(", ")
                    }

                    stopsBuilder.append((item as BusStopItem).busStop().id)
                } else if (item.viewType() == ArrivalBusStopItem.VIEW_TYPE) {
                    if (stopsBuilder.length > 0) {
                        stopsBuilder.append(", ")
                    }

                    stopsBuilder.append((item as ArrivalBusStopItem).busStop().id)
                }
            }
        }

        var homeStopId: String? = null

        if (homeItem != null && homeItem.data != null && homeItem.data.busStop != null) {
            homeStopId = homeItem.data.busStop.id
        }

        var stoppedId: String? = null

        val hasFavoriteStops = stopsBuilder.length > 0
        if (hasFavoriteStops) {
            stoppedId = stopsBuilder.toString()
        }

        val eventName: String
        // Only the first event that reaches this point in this fragment instance is reported as
        // app open. Calls that returned early do not use it up.
        if (appOpenReported) {
            eventName = "kakaobus_app_refresh"
        } else {
            eventName = "kakaobus_app_open"
            appOpenReported = true
        }

        val params: MutableMap<String?, Any?> = HashMap<String?, Any?>()
        params.put("login", loginValue)
        // OS에서 위치정보 관련 권한이 허용됐는지 여부
        params.put(
            "os_location_information_agreement",
            if (GlobalApplication.getInstance().hasPermission("android.permission.ACCESS_FINE_LOCATION")) 1 else 0
        )
        params.put("last_updated_at", favoriteUpdateTimestamp)
        // The values for the nearby, home and favorite stops are null when unknown: no nearest
        // stop, no home stop data, or no stop items.
        params.put("nearby_bus_stop_id", if (nearestBusStop == null) null else nearestBusStop.id)
        params.put("home_bus_stop_id", homeStopId)
        params.put("favorite_bus_stop_id", stoppedId)

        AnalyticsTracker.trackAppOpen(eventName, currentPosition.getLatitude(), currentPosition.getLongitude(), params)
    }

    /**
     * Shows the drawer side banner or its divider. When the map-install target does not match, it
     * returns before either one, leaving the drawer as it was.
     */
    private fun updateDrawerMenu() {
        val kakaoMapSmallBannerId = LatestVersionInfo.getKakaoMapSmallBannerId()
        val kakaoMapSideImgUrl = LatestVersionInfo.getKakaoMapSideImgUrl()
        val kakaoMapSideLandingUrl = LatestVersionInfo.getKakaoMapSideLandingUrl()
        val kakaoMapRedirectUrl = LatestVersionInfo.getKakaoMapRedirectUrl()
        val userTarget = LatestVersionInfo.getKakaoMapNoticeMaps()
        val kakaoMapStartTime = LatestVersionInfo.getKakaoMapStartTime()
        val kakaoMapFinishTime = LatestVersionInfo.getKakaoMapFinishTime()

        val currentTime = System.currentTimeMillis()

        val activity = getActivity() as MainActivity?
        if (activity == null || activity.isFinishing) {
            return
        }

        if (!TextUtils.isEmpty(userTarget)) {
            // 앱 설치 여부에 따른 체크
            val isKakaoMapInstalled = PackageUtils.isInstalled("net.daum.android.map")
            if (userTarget.lowercase(Locale.getDefault())
                    .equals("kmap_not_installed") && isKakaoMapInstalled
            ) return
            else if (userTarget.lowercase(Locale.getDefault())
                    .equals("kmap_installed") && !isKakaoMapInstalled
            ) return
        }

        val drawerFragment = activity.getDrawerFragment()

        // The time window excludes both ends, unlike the bottom banners' inclusive checks. A
        // missing ID, image or redirect URL also falls back to the divider.
        if (kakaoMapSmallBannerId > -1 && !TextUtils.isEmpty(kakaoMapSideImgUrl)
            && !TextUtils.isEmpty(kakaoMapRedirectUrl) && kakaoMapStartTime < currentTime
            && currentTime < kakaoMapFinishTime
        ) {
            drawerFragment.showSideBanner(kakaoMapSideImgUrl, LatestVersionInfo.getSideBannerBgColor())
        } else {
            // 배너 조건이 맞지 않으면 구분선을 보여준다.
            drawerFragment.showAppDivider()
        }
    }

    /**
     * Moves the toolbar up by the scroll delta and clamps it between minus its height and 0. For
     * example, with height 150, translation -20 and dy 30, it goes to -50. A following dy of -100
     * gives 50, which is clamped to 0. Any running snap animation is cleared first.
     */
    private fun adjustToolbarOffset(offsetY: Int, currenttOffsetY: Int) {
        var currentOffset: Int = ViewHelper.getTranslationY(toolbar).toInt()
        val toolBarLimit = -toolbar!!.getHeight()

        toolbar!!.clearAnimation()

        currentOffset -= (offsetY - currenttOffsetY)
        if (currentOffset < toolBarLimit) {
            currentOffset = toolBarLimit
        } else if (currentOffset > 0) {
            currentOffset = 0
        }

        ViewHelper.setTranslationY(toolbar, currentOffset.toFloat())
    }

    /**
     * TranslateAnimation only moves the drawing, so the offset is applied as a real translation
     * when the animation ends.
     */
    private fun animateToolbar(toolbarMoveOffset: Int) {
        val anim: Animation = TranslateAnimation(0f, 0f, 0f, toolbarMoveOffset.toFloat())
        anim.setDuration(200)
        anim.setInterpolator(DecelerateInterpolator())

        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // The animation can finish after onDestroyView, so it stops here rather than let
                // getBinding throw.
                if (binding == null) {
                    return
                }

                val toolbarRoot: LinearLayout = getBinding().toolbar.root
                // The offset is applied only while an animation is still attached to the toolbar
                // root, and that animation is cleared first so it stops drawing its own shift.
                if (toolbarRoot.getAnimation() != null) {
                    toolbarRoot.clearAnimation()
                    ViewHelper.setTranslationY(toolbarRoot, ViewHelper.getTranslationY(toolbarRoot) + toolbarMoveOffset)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })

        getBinding().toolbar.root.startAnimation(anim)
    }

    /**
     * Uses the same type classification as sendFavoriteStatsAnalytics but the event keys Total,
     * Line, Stop and Stop+Bus. For example, two BUSSTOP items give a Total of 2 and a Stop of 2.
     */
    private fun sendFavoriteCountAnalytics() {
        val parameters: MutableMap<String?, String?> =
            HashMap<String?, String?>()

        val favoriteItems = FavoriteRepository.getFavorites(true)
        if (favoriteItems != null && !favoriteItems.isEmpty()) {
            var totalBusCount = 0
            var busStopBusCount = 0
            var busCount = 0

            val size = favoriteItems.size
            for (i in 0..<size) {
                val item = favoriteItems.get(i)
                if (item.data == null) {
                    continue
                }

                if (item.data.type == FavoriteItemType.BUSSTOP_ARRIVAL) {
                    busStopBusCount++
                } else if (item.data.type == FavoriteItemType.BUSSTOP) {
                    totalBusCount++
                } else {
                    busCount++
                }
            }

            parameters.put("Total", (totalBusCount + busStopBusCount + busCount).toString())
            parameters.put("Line", busCount.toString())
            parameters.put("Stop", totalBusCount.toString())
            parameters.put("Stop+Bus", busStopBusCount.toString())
        } else {
            parameters.put("Total", "0")
            parameters.put("Line", "0")
            parameters.put("Stop", "0")
            parameters.put("Stop+Bus", "0")
        }

        AnalyticsLogger.logEventWithParams("KBE-Favorite-Count", parameters)
    }

    // 위경도를 WTM 좌표로 변환한 뒤 지역 정보를 조회한다.
    private fun moveToLocation(coord: LatLng) {
        // The converter takes longitude first, then latitude. The `!!` below throws if the
        // conversion returns null.
        val mapPoint: Coordinate? = CoordConverter.toWTMFromLatLng(coord.getLongitude(), coord.getLatitude())

        // 시티코드 검색 후 저장
        val cb: RegionDetectCallback = RegionDetectCallback()
        // RegionDetectCallback handles the response: it stores the region code and posts an event
        // when the code changes.
        RegionApi(cb, mapPoint!!.getX(), mapPoint.getY()).execute()
    }

    /**
     * Sets the ad refresh interval again on a screen impression, until the first location fix
     * clears the flag (as in onResume).
     */
    fun updateAutoRefresh() {
        if (allowUpdateAutoRefresh) {
            adManager?.setRefreshInterval(15000)
        }
    }

    override fun onLocationChanged(location: LatLng) {
        // 위치를 받은 이후에는 자동 갱신 주기를 다시 설정하지 않는다.
        allowUpdateAutoRefresh = false
        moveToLocation(location)
    }

    /**
     * Clears the stored pending flag when locating fails, as onLocationPermissionDenied does when
     * permission is refused.
     */
    override fun onLocationError(error: LocationError) {
        AppPreferences.setLocationRequestPending(false)
    }

    override fun onMenuReset() {
    }

    override fun onMenuClosed() {
    }

    override fun onMenuOpened() {
    }

    override fun onMenuRefresh() {
    }

    override fun onLocationPermissionDenied() {
        AppPreferences.setLocationRequestPending(false)
    }

    override fun onEvent(event: OptionalTermsOutdatedEvent) {
        // mController is lateinit and set in onInitCreated. Without this check, an event arriving
        // earlier would throw UninitializedPropertyAccessException.
        if (this::mController.isInitialized) {
            mController.requestUpdate()
        }
    }

    override fun onEvent(event: CheckCompletedEvent) {
        if (requireActivity().isFinishing()) {
            return
        }

        // runOnUiThread runs the refresh at once when already on the main thread and posts it
        // otherwise, because the refresh touches views.
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                // 최신 버전 공지가 있는 경우, 확인 및 디스플레이
                refreshOnCheckCompleted()
            }
        })
    }

    /**
     * Performs the same three refreshes as onResume's elapsed-time block, but without the time
     * check.
     */
    private fun refreshOnCheckCompleted() {
        updateMenuIcon() // 왼쪽 상단 메뉴 아이콘 영역
        loadBanners()
        updateDrawerMenu()
    }

    /**
     * Reloads the list after a favorites sync finishes, using the same requestUpdate(0L) call as
     * the FAB refresh.
     */
    override fun onEvent(event: FavoriteSyncCompletedEvent) {
        mController.requestUpdate(0L)
    }

    companion object {
        const val TAG = "KBS-Home"

        const val FAVORITE_KEY = "FAVORITE"

        @JvmStatic
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }
}
