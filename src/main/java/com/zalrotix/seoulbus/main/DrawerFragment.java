/*
 * Builds the navigation drawer panel and connects it to a host DrawerLayout and activity.
 * registerView looks up the child views, and onInitCreated then attaches click handlers and the
 * seasonal decoration. Menu rows go through selectMenu, which closes the drawer and passes a
 * MenuItem to the host's DrawerCallback. Outbound rows log an event and open another app by URI,
 * and the banner opens a web URL. setDrawerLayout must be called before open, close or
 * isDrawerOpen do anything. The public show/hide methods and updateProfile let the host refresh
 * the banner, badge, region and account rows.
 */
package com.zalrotix.seoulbus.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.AnalyticsTracker;
import com.zalrotix.seoulbus.common.ImageLoader;
import com.zalrotix.seoulbus.common.SeasonManager;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.common.base.BaseFragment;
import com.kakao.tiara.data.Click;

import util.PackageUtils;
import util.ResourceUtils;
import util.ToastUtils;

import prefs.LatestVersionInfo;

public class DrawerFragment extends BaseFragment {

	// region Protected

	@Override
	protected int getContentViewResource() {
		// Layout whose child views registerView looks up by id.
		return R.layout.fragment_navigation_drawer;
	}

	@Override
	protected void initOnCreate(Bundle savedInstanceState) {
	}

	/**
	 * Uses the fields filled by registerView, so registerView must run first or the
	 * setOnClickListener calls throw NullPointerException.
	 */
	@Override
	protected void onInitCreated(Bundle savedInstanceState) {
		// 버튼 클릭 이벤트를 담당하는 함수
		bindClickListeners();
		applyTheme();
	}


	@Override
	protected void registerView(View view) {
		// rootView is kept because it is the drawer child that DrawerLayout opens, closes and
		// queries.
		rootView = view;
		accountInfoWrap = (ViewGroup) view.findViewById(R.id.account_info_wrap);
		scheAlarmItem = (ViewGroup) rootView.findViewById(R.id.sche_alarm);
		regionSettingItem = (ViewGroup) rootView.findViewById(R.id.region_setting);
		favoriteEditItem = (ViewGroup) rootView.findViewById(R.id.edit_favorite);
		noticeItem = (ViewGroup) rootView.findViewById(R.id.notice);
		settingItem = (ViewGroup) rootView.findViewById(R.id.setting);
		kakaoMapsLink = (ViewGroup) rootView.findViewById(R.id.kakao_maps_link);
		kakaoMetroLink = (ViewGroup) rootView.findViewById(R.id.kakao_metro_link);
		kakaoNaviLink = (ViewGroup) rootView.findViewById(R.id.kakao_navi_link);
		kakaoTaxiLink = (ViewGroup) rootView.findViewById(R.id.kakao_t_link);
		kakaoDriverLink = (ViewGroup) rootView.findViewById(R.id.kakao_driver_link);
		srtLink = (ViewGroup) rootView.findViewById(R.id.kakaot_srt_link);
		expressBusLink = (ViewGroup) rootView.findViewById(R.id.kakaot_exp_bus_link);
		sideBanner = (ImageView)rootView.findViewById(R.id.side_banner);
		appDivider = rootView.findViewById(R.id.app_to_app_divider);
		newNoticeBadge = (ImageView)rootView.findViewById(R.id.new_notice_badge);
		christmasDeco = (ImageView)rootView.findViewById(R.id.x_mas_deco);
		newYearDeco = (ImageView)rootView.findViewById(R.id.new_year_deco);
	}

	// endregion

	// region Private Methods

	/**
	 * Drawer 내에서의 버튼클릭리스너를 묶어 놓은 메소드.
	 *
	 */
	private void bindClickListeners() {
		// One shared listener maps the clicked view's id to a MenuItem; an id with no case does
		// nothing.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.account_info_wrap:
						selectMenu(MenuItem.ACCOUNT_INFO);
						break;
					case R.id.sche_alarm:
						selectMenu(MenuItem.SCHE_ALARM);
						break;
					case R.id.region_setting:
						selectMenu(MenuItem.REGION_SETTING);
						break;
					case R.id.edit_favorite:
						selectMenu(MenuItem.FAVORITE_EDITING);
						break;
					case R.id.notice:
						selectMenu(MenuItem.NOTICE);
						break;
					case R.id.setting:
						selectMenu(MenuItem.SETTING);
						break;
				}
			}
		};
		accountInfoWrap.setOnClickListener(clickListener);
		scheAlarmItem.setOnClickListener(clickListener);
		regionSettingItem.setOnClickListener(clickListener);
		favoriteEditItem.setOnClickListener(clickListener);
		noticeItem.setOnClickListener(clickListener);
		settingItem.setOnClickListener(clickListener);
		// Each outbound row logs an event with its own type tag, then hands PackageUtils.openApp a
		// launch URI and a package name.
		kakaoMapsLink.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AnalyticsLogger.logEvent("KBE-Outlink", "State-Type", "Map");
				PackageUtils.openApp("kakaomap://open?referrer=kakaobus", "net.daum.android.map");
			}
		});
		kakaoMetroLink.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AnalyticsLogger.logEvent("KBE-Outlink", "State-Type", "Metro");
				PackageUtils.openApp("kakaometro://launch?referrer=kakaobus", "net.orizinal.subway");
			}
		});
		kakaoNaviLink.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AnalyticsLogger.logEvent("KBE-Outlink", "State-Type", "Navi");
				PackageUtils.openApp("kakaonavi://startapp?referrer=kakaobus", "com.locnall.KimGiSa");
			}
		});
		kakaoTaxiLink.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AnalyticsLogger.logEvent("KBE-Outlink", "State-Type", "Taxi");
				PackageUtils.openApp("kakaot://launch?referrer=kakaobus", "com.kakao.taxi");
			}
		});
		kakaoDriverLink.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AnalyticsLogger.logEvent("KBE-Outlink", "State-Type", "Driver");
				PackageUtils.openApp("kakaodriver://launch?referrer=kakaobus", "com.kakao.wheel");
			}
		});
		// The train and intercity bus rows open the same package as the taxi row, with different
		// URI paths.
		srtLink.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AnalyticsLogger.logEvent("KBE-Outlink", "State-Type", "Train");
				PackageUtils.openApp("kakaot://korail?ref=kakaobus_to_korail", "com.kakao.taxi");
			}
		});
		expressBusLink.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AnalyticsLogger.logEvent("KBE-Outlink", "State-Type", "IntercityBus");
				PackageUtils.openApp("kakaot://bustago?ref=kakaobus_to_intercitybus", "com.kakao.taxi");
			}
		});

		sideBanner.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The banner values are read at click time, so the tracked click matches the
				// values LatestVersionInfo holds now.
				String clickUrl = LatestVersionInfo.getSideBannerClickUrl();
				String imageUrl = LatestVersionInfo.getSideBannerImageUrl();
				String copyText = LatestVersionInfo.getSideBannerCopy();
				// Tracking runs before the empty-URL check, so a click is recorded even when there
				// is nothing to open.
				AnalyticsTracker.trackClick("banner",
						"side_menu",
						"배너_클릭",
						new Click.Builder()
								.layer1("사이드메뉴_이미지_클릭")
								.clickUrl(clickUrl)
								.image(imageUrl)
								.copy(copyText)
								.build(), null);

				try {
					// TextUtils.isEmpty is true for both null and "", so neither reaches
					// Uri.parse.
					if (TextUtils.isEmpty(clickUrl)) {
						return;
					}

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(clickUrl));
					startActivity(intent);

				} catch (ActivityNotFoundException e) {
					ToastUtils.show(R.string.suggest_install_web_browser);

				} catch (Exception e) {
					ToastUtils.show(R.string.unknown);
				}
			}
		});
	}

	/**
	 * Drawer 에서 특정 항목을 클릭한 후 일어나야할 일들을 처리한다.
	 *
	 * @param item 클릭된 항목.
	 */
	private void selectMenu(MenuItem item) {
		// The null checks let a menu click still reach the callback if only one of the two has
		// been set.
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(rootView);
		}

		if (callback != null) {
			callback.onMenuSelected(item);
		}
	}

	private void applyTheme() {
		// else-if gives the Christmas check precedence, so at most one decoration is made visible
		// here.
		if (SeasonManager.getInstance().isXMasSeason()) {
			christmasDeco.setVisibility(View.VISIBLE);
		} else if (SeasonManager.getInstance().isNewYearSeason()) {
			newYearDeco.setVisibility(View.VISIBLE);
		}
	}

	// endregion

	// region Public Methods

	public interface DrawerCallback {
		/**
		 * Implemented by the host activity; setDrawerLayout picks it up by an instanceof check.
		 */
		void onMenuSelected(MenuItem item);

		void onClosed();

		void onOpened();
	}

	public void openDrawer() {
		// Opens only when the drawer is closed, so repeated calls are harmless.
		if (drawerLayout != null && !drawerLayout.isDrawerOpen(rootView)) {
			drawerLayout.openDrawer(rootView);
		}
	}

	public void setDrawerLayout(DrawerLayout drawerLayout) {
		// If the activity does not implement DrawerCallback, callback keeps its earlier value
		// (null at first) and menu and open/close events are dropped.
		if (getActivity() instanceof DrawerCallback) {
			this.callback = (DrawerCallback)getActivity();
		}
		this.drawerLayout = drawerLayout;
		// Only the opened and closed events are forwarded; slide and state changes are ignored.
		this.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (callback != null) {
					callback.onOpened();
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (callback != null) {
					callback.onClosed();
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {}
		});
	}

	public boolean isDrawerOpen() {
		// Returns false until setDrawerLayout has attached a layout.
		return drawerLayout != null && drawerLayout.isDrawerOpen(rootView);
	}

	public void closeDrawer() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(rootView)) {
			drawerLayout.closeDrawer(rootView);
		}
	}

	public void showSideBanner(String imageUrl, String backgroundColor) {
		// The divider is hidden at once, but the banner becomes visible only from the Runnable
		// passed to ImageLoader.loadWithCallback.
		appDivider.setVisibility(View.GONE);
		try {
			// Color.parseColor throws for null or unrecognised strings; the fallback 0 is fully
			// transparent, while "#FF0000" gives opaque red.
			sideBanner.setBackgroundColor(Color.parseColor(backgroundColor));
		} catch (Exception e) {
			sideBanner.setBackgroundColor(0);
		}
		ImageLoader.loadWithCallback(imageUrl,
				sideBanner,
				new Runnable() {
					@Override
					public void run() {
						sideBanner.setVisibility(View.VISIBLE);
					}
				});
	}

	public void showAppDivider() {
		// Reverses showSideBanner: the divider and banner are shown one at a time.
		appDivider.setVisibility(View.VISIBLE);
		sideBanner.setVisibility(View.GONE);
	}

	public void showNoticeBadge() {
		newNoticeBadge.setVisibility(View.VISIBLE);
	}

	public void hideNoticeBadge() {
		newNoticeBadge.setVisibility(View.GONE);
	}

	public void updateProfile() {
		// Skipped when the fragment is detached or its activity is finishing; runOnUiThread lets
		// callers on other threads update views.
		if (getActivity() != null && !getActivity().isFinishing()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Region 설정정보를 불러오는 코드.
						((TextView)regionSettingItem.findViewById(R.id.current_region)).setText(ResourceUtils
								.getRegionName(ResourceUtils.getRegionCode()));

						TextView userName = (TextView)accountInfoWrap.findViewById(R.id.profile_name);
						ImageView profileThumbnail = (ImageView)accountInfoWrap.findViewById(R.id.profile_thumbnail_image);

						UserSession userSession = UserSession.instance;
						// Logged in: show the name and a thumbnail and disable the row, so tapping
						// it no longer triggers ACCOUNT_INFO. Logged out: show the login prompt
						// and keep the row tappable.
						if (userSession.isLoggedIn()) {

							String name = userSession.getName();
							String thumbnail = userSession.getThumbnailUrl();

							userName.setText(name);
							profileThumbnail.setVisibility(View.VISIBLE);

							// An empty or null thumbnail URL falls back to the bundled profile
							// drawable.
							if (!TextUtils.isEmpty(thumbnail)) {
								ImageLoader.load(thumbnail, profileThumbnail, ImageLoader.placeholder);
							} else {
								ImageLoader.loadResource(R.drawable.profile_sidebar, profileThumbnail, ImageLoader.placeholder);
							}

							accountInfoWrap.setEnabled(false);

						} else {
							ImageLoader.loadResource(R.drawable.profile_sidebar, profileThumbnail, ImageLoader.placeholder);
							userName.setText(R.string.sliding_drawer_please_login);
							accountInfoWrap.setEnabled(true);
						}
					} catch (Exception e) {

					}
				}
			});
		}
	}



	// endregion

	// region Inner Class & Inner Enum

	/**
	 * Drawer 메뉴 항목과 그 라벨.
	 */
	enum MenuItem {
		/**
		 * Each constant carries a label string set by the constructor; the click switch routes six
		 * of the seven constants.
		 */
		ACCOUNT_INFO("계정"),

		NEARBY("주변정류장"),

		SCHE_ALARM("스케줄알람"),

		REGION_SETTING("지역설정"),

		FAVORITE_EDITING("홈편집"),

		NOTICE("공지사항"),

		SETTING("설정");

		private String label;

		private MenuItem(String label) {
			this.label = label;
		}
	}


	/**
	 * Drawer 패널의 Root View 입니다.
	 */
	private View rootView = null;

	/**
	 * The group of views for ACCOUNT_INFO
	 */
	private ViewGroup accountInfoWrap;

	private ViewGroup scheAlarmItem;
	private ViewGroup favoriteEditItem;

	private ViewGroup regionSettingItem;
	private ViewGroup kakaoMapsLink;
	private ViewGroup kakaoMetroLink;
	private ViewGroup kakaoNaviLink;
	private ViewGroup kakaoTaxiLink;
	private ViewGroup kakaoDriverLink;

	private ViewGroup srtLink;
	private ViewGroup expressBusLink;

	private ViewGroup noticeItem;
	private ViewGroup settingItem;

	/**
	 * sideBanner and appDivider share a spot in the drawer: showSideBanner and showAppDivider
	 * switch between them.
	 */
	private ImageView sideBanner;
	private View appDivider;
	private ImageView newNoticeBadge;
	private ImageView christmasDeco;
	private ImageView newYearDeco;

	/**
	 * Stays null until setDrawerLayout; every use checks for null first.
	 */
	private DrawerLayout drawerLayout = null;
	/**
	 * Set only by setDrawerLayout when the activity implements DrawerCallback.
	 */
	private DrawerCallback callback = null;

	// endregion
}
