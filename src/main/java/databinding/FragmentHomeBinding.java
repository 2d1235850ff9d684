/*
 * View binding for the home fragment. bind wraps an already inflated root and resolves the ad
 * view, the favourites list and the launch-count notice by id. It also builds a nested
 * HomeToolbarBinding for the included toolbar.
 */
package databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.home.FavoriteRecyclerView;
import com.zalrotix.seoulbus.home.LaunchCountNoticeView;
import com.zalrotix.seoulbus.utils.CompositeNativeAdView;

/** View binding of layout fragment_home (hand-written stand-in for the generated class). */
public final class FragmentHomeBinding implements ViewBinding {
    private final View rootView;
    public final CompositeNativeAdView adView;
    public final HomeToolbarBinding toolbar;
    public final FavoriteRecyclerView recyclerView;
    public final LaunchCountNoticeView launchCountNotice;

    private FragmentHomeBinding(View rootView) {
        this.rootView = rootView;
        adView = rootView.findViewById(R.id.ad_view);
        // The toolbar is an included layout, so its own binding is built from the view with id
        // toolbar. That view must be a LinearLayout, or HomeToolbarBinding.bind throws
        // ClassCastException.
        toolbar = HomeToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        recyclerView = rootView.findViewById(R.id.recycler_view);
        launchCountNotice = rootView.findViewById(R.id.launch_count_notice);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    /**
     * Does no inflation; the caller supplies the inflated fragment_home root.
     */
    public static FragmentHomeBinding bind(View rootView) {
        return new FragmentHomeBinding(rootView);
    }
}
