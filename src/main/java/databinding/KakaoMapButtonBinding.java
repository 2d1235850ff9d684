/*
 * View binding for the map button layout. inflate creates the view and adds it to the parent only
 * when asked. The constructor then finds its icon and title views by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.zalrotix.seoulbus.R;

/** View binding of layout kakao_map_button (hand-written stand-in for the generated class). */
public final class KakaoMapButtonBinding implements ViewBinding {
    private final View rootView;
    public final ImageView iconView;
    public final TextView titleView;

    private KakaoMapButtonBinding(View rootView) {
        this.rootView = rootView;
        iconView = rootView.findViewById(R.id.icon_view);
        titleView = rootView.findViewById(R.id.title_view);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static KakaoMapButtonBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The returned binding's root is the inflated view, never the parent. If attachToParent is
        // true, parent must be non-null.
        View root = inflater.inflate(R.layout.kakao_map_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new KakaoMapButtonBinding(root);
    }
}
