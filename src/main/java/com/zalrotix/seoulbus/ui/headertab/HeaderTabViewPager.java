/*
 * Builds a screen where a header and a horizontal tab strip sit over a ViewPager, and the header
 * slides up as the current page scrolls. onFinishInflate takes the first inflated child as the
 * header and builds the pager, the header container, the tab strip and a shadow. addTab then
 * appends a tab and its page, wrapping pages that are not ListenableScrollable in a
 * ScrollHostView. The scrollViews and tabViews lists share page indexes. Page scroll events and
 * page switches drive moveHeader and scrollTabStrip. addTab works only after inflation, because
 * the lists and the pager are created in onFinishInflate.
 */
package com.zalrotix.seoulbus.ui.headertab;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalrotix.seoulbus.R;

import java.util.ArrayList;
import java.util.List;

public class HeaderTabViewPager extends RelativeLayout {
    /**
     * Vertical container holding the header and the tab strip. moveHeader shifts it by changing
     * its top margin.
     */
    LinearLayout headerLayout;
    private View headerView;
    private TabScrollView tabScrollView;
    private LinearLayout tabStrip;
    ViewPager viewPager;
    /**
     * Pages in tab order, one per tab. Index i here matches index i in tabViews and the pager
     * position i.
     */
    List<ListenableScrollable> scrollViews;
    /**
     * Tab views in the order they were added. The pager listener marks the one at the current
     * position as selected.
     */
    List<View> tabViews;
    /**
     * Optional outside listener. Every pager event is forwarded to it after the internal handling.
     */
    ViewPager.OnPageChangeListener pageChangeListener;

    public HeaderTabViewPager(Context context) {
        super(context);
    }

    public HeaderTabViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderTabViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // The pager is added first, so the header container added after it is drawn on top of the
        // pages.
        viewPager = new ViewPager(getContext());
        addView(viewPager, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        headerLayout = new LinearLayout(getContext());
        // The fixed id lets the shadow's BELOW rule refer to the header container.
        headerLayout.setId(19089799);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        addView(headerLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The first inflated child becomes the header shown above the tabs
        headerView = getChildAt(0);
        removeView(headerView);
        headerLayout.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tabScrollView = new TabScrollView(getContext());
        tabScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tabScrollView.setFadingEdgeLength(0);
        tabScrollView.setHorizontalScrollBarEnabled(false);
        // Tab scrolling is driven only by scrollTabStrip, not by the user dragging the strip.
        tabScrollView.setScrollEnabled(false);

        tabStrip = new LinearLayout(getContext());
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        tabStrip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tabScrollView.addView(tabStrip);

        headerLayout.addView(tabScrollView);

        scrollViews = new ArrayList<ListenableScrollable>();
        tabViews = new ArrayList<View>();

        View shadowView =  new View(getContext());
        RelativeLayout.LayoutParams shadowLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shadowLp.addRule(RelativeLayout.BELOW, HeaderTabViewPager.this.headerLayout.getId());
        shadowView.setLayoutParams(shadowLp);
        shadowView.setBackgroundResource(R.drawable.ab_solid_shadow_holo_smaller);
        addView(shadowView);

        // This must run after the lists exist, because the adapter's getCount reads scrollViews.
        initPager();
    }

    private void initPager() {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return HeaderTabViewPager.this.scrollViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is its own key, since instantiateItem returns the page view itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ListenableScrollable scrollView = HeaderTabViewPager.this.scrollViews.get(position);
                container.addView((View) scrollView);
                return scrollView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Animates the header to the new page's own scroll offset, so a page scrolled down
                // keeps the header hidden and an unscrolled page shows it.
                moveHeader(scrollViews.get(position).getListenableScrollY(), true);
                for (int i = 0; i < tabViews.size(); i++) {
                    tabViews.get(i).setSelected(i == position);
                }
                scrollTabStrip(position, 0f);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                scrollTabStrip(position, positionOffset);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures the header container so its height can be applied as top padding
        // to each page.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // Each tab takes 67% of this view's width, so about one and a half tabs fit on screen.
            // For example, a 1080 px width gives 723 px per tab.
            tabStrip.getChildAt(i).getLayoutParams().width = (int) (getMeasuredWidth() * 0.67);
        }
        for (ListenableScrollable scrollView : scrollViews) {
            // Padding each page by the header's height lets page content start below the overlaid
            // header.
            scrollView.setTopPadding(HeaderTabViewPager.this.headerLayout.getMeasuredHeight());
        }
        // The second measure pass applies the new tab widths and paddings.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-aligns the strip after layout, because tab widths and the strip width are only known
        // after measuring.
        scrollTabStrip(viewPager.getCurrentItem(), 0f);
    }

    // Scrolls the tab strip proportionally to the pager position
    private void scrollTabStrip(int position, float positionOffset) {
        int deltaX = tabStrip.getWidth() - tabScrollView.getWidth();
        // The guard avoids dividing by zero when the pager has one page or none.
        if (viewPager.getAdapter().getCount() > 1) {
            // Strip 1446 px in a 1080 px view gives deltaX 366. With 3 pages, position 1 and
            // offset 0.5, the strip scrolls to 366*1.5/2 = 274.
            tabScrollView.scrollTo((int) (deltaX * (position + positionOffset) / (viewPager.getAdapter().getCount() - 1)), 0);
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    public void addTab(final View tabView, View pageView) {
        tabView.setOnClickListener(new OnClickListener() {
            // Captured when the tab is created, this equals the page count before the new page is
            // added, which is this tab's own page index.
            int position = viewPager.getAdapter().getCount();

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(position, true);
            }
        });
        // Only the first tab starts selected, which matches the pager's initial position 0.
        tabView.setSelected(tabViews.isEmpty());
        tabStrip.addView(tabView);
        tabViews.add(tabView);
        OnScrollChangedListener scrollChangedListener = new OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t) {
                // Only the page currently shown moves the header. Scroll events from other pages
                // are ignored.
                if (tabViews.get(HeaderTabViewPager.this.viewPager.getCurrentItem()) == tabView) {
                    moveHeader(t, false);
                }
            }
        };
        if (pageView instanceof ListenableScrollable) {
            ((ListenableScrollable) pageView).setOnScrollChangedListener(scrollChangedListener);
            scrollViews.add((ListenableScrollable) pageView);
        } else {
            // Pages that cannot report their scroll are wrapped, so every entry in scrollViews
            // supports the scroll listener and top padding.
            ScrollHostView scrollHostView = new ScrollHostView(getContext());
            scrollHostView.setContentView(pageView);
            scrollHostView.setOnScrollChangedListener(scrollChangedListener);
            scrollViews.add(scrollHostView);
        }
        // Setting the same adapter again makes the pager re-read getCount and rebuild its pages,
        // so the new page appears.
        viewPager.setAdapter(viewPager.getAdapter());
    }

    public void setTabVisibility(int visibility) {
        tabScrollView.setVisibility(visibility);
    }

    // Shifts the header up by the page's scroll offset, at most by the header's height
    private void moveHeader(int scrollY, boolean animated) {
        int headerY;
        // With a 300 px header, scrollY 120 gives topMargin -120, and scrollY 500 is clamped to
        // -300, fully hidden.
        if (scrollY >= this.headerView.getHeight()) {
            headerY = -this.headerView.getHeight();
        } else {
            headerY = -scrollY;
        }
        MarginLayoutParams lp;
        if (animated) {
            // The animation is kept in the header container's tag, so repeated page selections
            // reuse one instance.
            HeaderSlideAnimation animation = (HeaderSlideAnimation) this.headerLayout.getTag();
            if (animation == null) {
                animation = new HeaderSlideAnimation(this.headerLayout);
                this.headerLayout.setTag(animation);
            }
            animation.setTargetMargin(headerY);
            // The start is delayed 200 ms. The runnable reads the animation back from the tag, so
            // it uses the latest target margin set here.
            this.headerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    HeaderTabViewPager.this.headerLayout.startAnimation((HeaderSlideAnimation) HeaderTabViewPager.this.headerLayout.getTag());
                }
            }, 200);
            return;
        }
        lp = (MarginLayoutParams) this.headerLayout.getLayoutParams();
        // The layout is requested only when the margin actually changes. This avoids a layout pass
        // on every scroll event that leaves the header where it is.
        if (lp.topMargin != headerY) {
            lp.topMargin = headerY;
            this.headerLayout.requestLayout();
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // The flag is also passed to the pager, so a page that claims a gesture keeps the pager
        // from intercepting it.
        viewPager.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
