package banner;

import android.view.View;

import androidx.fragment.app.Fragment;

/** Banner sheet at the bottom of the main screen; hide() slides it down and removes it. */
public class BottomBannerFragment extends Fragment {

    public static final String TAG = "BottomBannerFragment";

    public void hide(boolean animate) {
        View view = getView();
        if (view == null || !animate) {
            remove();
            return;
        }
        view.animate().translationY(view.getHeight()).setDuration(200).withEndAction(this::remove);
    }

    private void remove() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
