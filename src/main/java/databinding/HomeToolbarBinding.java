/*
 * View binding for the home toolbar layout. bind casts the given view to LinearLayout and resolves
 * the menu button, the search text and the edit wrapper by id.
 */
package databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.zalrotix.seoulbus.R;

/** View binding of layout home_toolbar (hand-written stand-in for the generated class). */
public final class HomeToolbarBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView menuButton;
    public final TextView dummySearch;
    public final ViewGroup editWrap;

    private HomeToolbarBinding(LinearLayout rootView) {
        this.rootView = rootView;
        menuButton = rootView.findViewById(R.id.menu_button);
        dummySearch = rootView.findViewById(R.id.dummy_search);
        editWrap = rootView.findViewById(R.id.edit_wrap);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static HomeToolbarBinding bind(View rootView) {
        // Throws ClassCastException if the view is not a LinearLayout, because the root field and
        // getRoot are typed as one.
        return new HomeToolbarBinding((LinearLayout) rootView);
    }
}
