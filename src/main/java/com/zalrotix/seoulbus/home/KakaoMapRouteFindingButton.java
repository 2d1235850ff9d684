/*
 * A KakaoMapButtonBase button whose bindContent fills the shared icon and title views with the
 * direction icon and the route-finding text.
 */
package com.zalrotix.seoulbus.home;

import android.content.Context;
import android.util.AttributeSet;

import mapbutton.KakaoMapButtonBase;

import com.zalrotix.seoulbus.R;

public final class KakaoMapRouteFindingButton extends KakaoMapButtonBase {

    public KakaoMapRouteFindingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void bindContent() {
        getBinding().iconView.setImageResource(R.drawable.ico_direction);
        getBinding().titleView.setText(getContext().getString(R.string.route_finding_on_kakaomap));
    }
}
