/*
 * View binding for the composite native ad layout. inflate builds the view tree and adds it to the
 * parent only on request. The private constructor then resolves the media view and the ad info
 * icon by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewbinding.ViewBinding;

import com.kakao.adfit.ads.media.MediaAdView;
import com.zalrotix.seoulbus.R;

/** View binding of layout composite_native_ad (hand-written stand-in for the generated class). */
public final class CompositeNativeAdBinding implements ViewBinding {
    private final View rootView;
    public final MediaAdView mavAdfitContainer;
    public final ImageView adInfoIcon;

    private CompositeNativeAdBinding(View rootView) {
        this.rootView = rootView;
        mavAdfitContainer = rootView.findViewById(R.id.mav_adfit_container);
        adInfoIcon = rootView.findViewById(R.id.ad_info_icon);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static CompositeNativeAdBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach false still gives the root layout params from the parent
        // without adding it. When attachToParent is true, parent must be non-null or addView
        // throws.
        View root = inflater.inflate(R.layout.composite_native_ad, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new CompositeNativeAdBinding(root);
    }
}
