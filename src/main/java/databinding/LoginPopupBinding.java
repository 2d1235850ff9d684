/*
 * View binding for the login popup. bind wraps an existing root and looks up its close button and
 * two login buttons by id.
 */
package databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

import com.zalrotix.seoulbus.R;

/** View binding of the login popup's root popup_root (hand-written stand-in for the generated class). */
public final class LoginPopupBinding implements ViewBinding {
    private final View rootView;
    /**
     * All three buttons are plain View fields, so callers can set listeners or visibility on them
     * without a cast.
     */
    public final View closeButton;
    public final View kakaoTalkLoginButton;
    public final View kakaoAccountLoginButton;

    private LoginPopupBinding(View rootView) {
        this.rootView = rootView;
        closeButton = rootView.findViewById(R.id.close_button);
        kakaoTalkLoginButton = rootView.findViewById(R.id.kakao_talk_login_button);
        kakaoAccountLoginButton = rootView.findViewById(R.id.kakao_account_login_button);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static LoginPopupBinding bind(View rootView) {
        return new LoginPopupBinding(rootView);
    }
}
