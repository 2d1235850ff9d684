/*
 * View binding for the search screen. bind wraps an inflated root and keeps only the ad view found
 * by id.
 */
package databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.utils.CompositeNativeAdView;

/** View binding of layout activity_search (hand-written stand-in for the generated class). */
public final class SearchLayoutBinding implements ViewBinding {
    private final View rootView;
    public final CompositeNativeAdView adView;

    private SearchLayoutBinding(View rootView) {
        this.rootView = rootView;
        adView = rootView.findViewById(R.id.ad_view);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static SearchLayoutBinding bind(View rootView) {
        return new SearchLayoutBinding(rootView);
    }
}
