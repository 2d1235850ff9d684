/*
 * A KakaoMapButtonBase button whose bindContent fills the shared icon and title views with the
 * realtime-bus icon and the Jeju realtime location text.
 */
package com.zalrotix.seoulbus.home;

import android.content.Context;
import android.util.AttributeSet;

import mapbutton.KakaoMapButtonBase;

import com.zalrotix.seoulbus.R;

public final class KakaoMapJejuBusButton extends KakaoMapButtonBase {

    public KakaoMapJejuBusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void bindContent() {
        getBinding().iconView.setImageResource(R.drawable.ico_realtime_bus);
        getBinding().titleView.setText(getContext().getString(R.string.real_time_jeju_location));
    }
}
